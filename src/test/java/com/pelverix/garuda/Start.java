/*
 * The start: launches MainActivity under Robolectric as the launcher does, then plays the phone's
 * host for the typed commands listed in `HELP`, one line each, printing after each what the
 * screen shows. It only calls what Android would call on the app's own classes.
 */
package com.pelverix.garuda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    /**
     * Printed at start and for any unknown or blank command.
     */
    static final String HELP = "commands: link URL | call ACTION [ARG] | error | ssl | crash"
            + " | alert TEXT | confirm TEXT | ok | cancel | back | recreate"
            + " | fcm KEY=VALUE... | token TOKEN | tap [N] | front | quit";

    public static void main(String[] args) {
        // Runs run() through JUnit, so Robolectric's runner sets up the Android environment first.
        // The exit code is 0 only if run() succeeded.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> app;
    private JsResult answer;
    /** What the screen shows, and the WebView and loads it was last seen with. */
    private String page;
    private WebView seen;
    private String seenUrl;
    private Object seenData;

    @Test
    public void run() throws Exception {
        app = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        System.out.println(HELP);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads stdin until end of input or a line of quit. "call stop t1" splits into the word
        // call and the rest "stop t1".
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                command(words[0], rest);
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
            // Lets work the app posted run before the screen is printed.
            shadowOf(Looper.getMainLooper()).idle();
            show();
        }
    }

    private void command(String name, String rest) throws Exception {
        MainActivity activity = app.get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        switch (name) {
            case "link":
                // When the client does not take the link, the WebView would load it, so it is
                // loaded here.
                if (!client.shouldOverrideUrlLoading(web, mainFrame(rest))) web.loadUrl(rest);
                break;
            case "call":
                String[] call = rest.split("\\s+", 2);
                System.out.println("answer: " + ((GarudaBridge) shadowOf(web)
                        .getJavascriptInterface("GarudaNative"))
                        .call(call[0], call.length > 1 ? call[1] : ""));
                break;
            case "error":
                client.onReceivedError(web, mainFrame(web.getUrl()), null);
                break;
            case "ssl":
                // An untrusted-certificate error for the current address, with no certificate
                // attached.
                client.onReceivedSslError(web, new SslErrorHandler(),
                        new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, web.getUrl()));
                break;
            case "crash":
                client.onRenderProcessGone(web, null);
                break;
            case "alert":
            case "confirm":
                // Kept so that a later ok or cancel can report what the page received.
                answer = new JsResult(r -> { });
                if (name.equals("alert")) {
                    shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), rest, answer);
                } else {
                    shadowOf(web).getWebChromeClient().onJsConfirm(web, web.getUrl(), rest, answer);
                }
                break;
            case "ok":
            case "cancel":
                ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(name.equals("ok")
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
                        .performClick();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("page got: " + (shadowOf(answer).wasCancelled()
                        ? "cancelled" : "ok"));
                break;
            case "back":
                back(activity);
                // A real WebView reports arriving at the page it went back to, so the client is
                // told that page started.
                if (!activity.isFinishing()) {
                    page = web.getUrl();
                    client.onPageStarted(web, page, null);
                }
                break;
            case "recreate":
                app.recreate();
                break;
            case "fcm":
                Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
                // Words without '=' are skipped. Splitting at the first '=' lets values hold more:
                // "url=/a?b=c" gives /a?b=c. Values cannot contain spaces.
                for (String pair : rest.split("\\s+")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) message.putExtra(kv[0], kv[1]);
                }
                deliver(message);
                break;
            case "token":
                deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                        .putExtra("token", rest));
                break;
            case "tap":
                StatusBarNotification[] posted = notifications().getActiveNotifications();
                // N counts from 1 in tray order. A missing or non-numeric index fails as a
                // RuntimeException.
                tap(posted[rest.isEmpty() ? 0 : Integer.parseInt(rest) - 1]);
                break;
            case "front":
                // A finished app comes back by a fresh launcher start; a running one goes through
                // pause, stop, start and resume.
                if (activity.isFinishing()) {
                    app = launch(new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER));
                } else {
                    app.pause().stop().start().resume();
                }
                break;
            default:
                System.out.println(HELP);
        }
    }

    /** A tap sends the notification's own PendingIntent to the app, as the tray does. */
    private void tap(StatusBarNotification posted) {
        Notification notification = posted.getNotification();
        // Auto-cancel notifications are removed by tag and id before the intent goes out, as the
        // tray does.
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notifications().cancel(posted.getTag(), posted.getId());
        }
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // A finished activity is replaced by a new launch with the intent; a live one receives it
        // through onNewIntent.
        if (app.get().isFinishing()) app = launch(intent);
        else app.newIntent(intent);
    }

    /**
     * The WebView's part: a new address that the app told it to load enters its history and
     * starts, while bundled HTML shows as it is.
     */
    private void settle() {
        WebView web = web(app.get());
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        // The != tests compare references, so a load counts as new when the WebView changed or
        // getLastLoadedUrl returns a different String object.
        if (url != null && (web != seen || url != seenUrl)) {
            WebHistoryItem top = web.copyBackForwardList().getCurrentItem();
            // The address is pushed only if it is not already the top entry, as after a back, so
            // history gets no duplicate.
            if (top == null || !url.equals(top.getUrl())) shadow.pushEntryToHistory(url);
            page = url;
            shadow.getWebViewClient().onPageStarted(web, url, null);
            shadow.getWebViewClient().onPageFinished(web, url);
        } else if (shadow.getLastLoadDataWithBaseURL() != seenData) {
            // The anchor becomes a readable link, then other tags and extra whitespace go: '<p>Off
            // <a href="H">retry</a></p>' prints as "Off [link H] retry".
            page = "offline page: " + shadow.getLastLoadDataWithBaseURL().data
                    .replaceAll("<a href=\"([^\"]*)\">", "[link $1] ")
                    .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        }
        // Remembering what was shown keeps the next show() from starting the same load again.
        seen = web;
        seenUrl = url;
        seenData = shadow.getLastLoadDataWithBaseURL();
    }

    private void show() {
        MainActivity activity = app.get();
        if (activity.isFinishing()) {
            System.out.println("app closed");
        } else {
            settle();
            System.out.println("page: " + page + "  trusted: " + activity.pageIsOurs());
        }
        Intent opened;
        // Drains every activity started since the last show; each is removed as it is read.
        while ((opened = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("opened: " + opened);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Clearing the toast keeps the next show() from printing it again.
            ShadowToast.reset();
        }
        for (StatusBarNotification s : notifications().getActiveNotifications()) {
            Notification n = s.getNotification();
            System.out.println("notification " + s.getTag() + "/" + s.getId() + " on "
                    + n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getString(Notification.EXTRA_TEXT)
                    + ((n.flags & Notification.FLAG_INSISTENT) != 0 ? " (ringing "
                    + n.getTimeoutAfter() / 1000 + " s)" : ""));
        }
    }

    // ── The host's part, shared with the tests ─────────────────────────────────────────────

    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The page view: the first child of the activity's root layout. */
    static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Content's first child is the root layout, and its first child is the WebView; the cast
        // fails if the layout is arranged otherwise.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Back on API 33 and later: the system calls the top registered callback. */
    static void back(Activity activity) {
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
    }

    /** FCM starts the app's messaging service with the event's intent. */
    static void deliver(Intent event) {
        // A fresh service per event, with start id 1, is destroyed right after. onStartCommand
        // routes the intent by its action to onMessageReceived or onNewToken.
        Robolectric.buildService(GarudaMessagingService.class, event).create()
                .startCommand(0, 1).destroy();
    }

    static NotificationManager notifications() {
        // The application's manager, which the app posts through, so it lists everything the app
        // has shown.
        return RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
    }

    static WebResourceRequest mainFrame(String url) {
        // Reports a user-gesture, non-redirect, main-frame GET with no headers, as a tapped link
        // would.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
