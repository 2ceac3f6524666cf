/*
 * Drives the app as Android would, with one test per job. Each test starts from a fresh
 * MainActivity, launched by the launcher intent in launchApp. It then acts through the WebView's
 * clients, the GarudaNative bridge object, or FCM intents handed to GarudaMessagingService.
 * Results are read from what Robolectric records: the WebView's URL and loads, started activities,
 * toasts, dialogs, posted notifications and Prefs. The launch, deliver, web, mainFrame and
 * notifications helpers come from Start, so the interactive host and these tests reach the app the
 * same way.
 */
package com.pelverix.garuda;

import static com.pelverix.garuda.Start.deliver;
import static com.pelverix.garuda.Start.launch;
import static com.pelverix.garuda.Start.mainFrame;
import static com.pelverix.garuda.Start.notifications;
import static com.pelverix.garuda.Start.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of shared/JOBS.md, through MainActivity, the service and the bridge. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The site's home address from the build's SITE_URL; page URLs in the tests are compared
     * against it.
     */
    private final String home = new Site(BuildConfig.SITE_URL).home();
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private WebView web;

    @Before
    public void launchApp() {
        // setup() takes the activity through create, start and resume, as a launcher tap would.
        app = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        activity = app.get();
        web = web(activity);
        // Runs work the activity posted to the main looper while starting, such as the token
        // lookup, so the first assertions see its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the object the activity registered as GarudaNative directly, as page JavaScript would,
     * and returns its string answer.
     */
    private String call(String action, String arg) {
        return ((GarudaBridge) shadowOf(web).getJavascriptInterface("GarudaNative"))
                .call(action, arg);
    }

    /**
     * True means the app took the navigation itself, by sending it out or refusing it; false means
     * the WebView goes on to load it.
     */
    private boolean follow(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, mainFrame(url));
    }

    /**
     * Pairs alternate key and value: message("tag", "t1", "title", "One") gives extras tag=t1 and
     * title=One. An odd count throws at pairs[i + 1].
     */
    private static Intent message(String... pairs) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        return intent;
    }

    private static StatusBarNotification[] posted() {
        return notifications().getActiveNotifications();
    }

    @Test
    public void launchLoadsHomeTrustedWithChannelsTokenAndStatusStrip() {
        assertEquals(home, web.getUrl());
        assertTrue(activity.pageIsOurs());
        assertNotNull(notifications().getNotificationChannel(Alerts.CH_RING));
        assertNotNull(Prefs.of(activity).token());
        ViewGroup root = (ViewGroup) web.getParent();
        // Feeds system-bar insets of 63 px on top and 48 px at the bottom to the root. The page
        // view must take them as margins, and the root's second child, the strip, must take the
        // top inset as its height.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 48)).build());
        assertEquals(63, ((FrameLayout.LayoutParams) web.getLayoutParams()).topMargin);
        assertEquals(48, ((FrameLayout.LayoutParams) web.getLayoutParams()).bottomMargin);
        assertEquals(63, root.getChildAt(1).getLayoutParams().height);
    }

    @Test
    public void navigationKeepsTheSiteInsideAndSendsTheRestOut() {
        assertFalse(follow(home + "/x"));
        assertTrue(follow("https://other.example/"));
        // getNextStartedActivity removes what it returns, so each later check reads the next
        // activity started after this one.
        assertEquals("https://other.example/",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The payment checkout stays in the WebView but is not ours, so the page loses trust.
        assertFalse(follow("https://checkout.razorpay.com/pay"));
        assertFalse(activity.pageIsOurs());
        assertFalse(follow("https://other.example/"));   // once off the site, it stays in
        // Coming back to our own address stays in the WebView, but trust only returns once that
        // page starts.
        assertFalse(follow(home + "/paid"));
        assertFalse(activity.pageIsOurs());   // the off-site page still shows until it starts
        assertTrue(follow("data:text/html,hi"));
        assertFalse(follow("about:blank"));
        // Plain http to our own host counts as outside and opens in a browser with ACTION_VIEW.
        assertTrue(follow("http://www.vendor.example/garuda/me"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // The rebuilt intent keeps the action and package from the intent: URL but carries no
        // component.
        assertTrue(follow("intent://scan/#Intent;scheme=zxing;action=a.B;package=com.x;"
                + "component=com.pelverix.garuda/.MainActivity;end"));
        Intent rebuilt = shadowOf(activity).getNextStartedActivity();
        assertEquals("a.B", rebuilt.getAction());
        assertEquals("com.x", rebuilt.getPackage());
        assertNull(rebuilt.getComponent());
        // An intent: URL that starts nothing is still handled, and ends in the no_app toast.
        assertTrue(follow("intent:#Intent;x;end"));
        assertEquals(activity.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorShowsOfflinePageLinkingHome() {
        // A main-frame load error must replace the page with HTML whose link has the __SITE__
        // placeholder filled in with home, and must drop trust.
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(home), null);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("href=\"" + home + "\""));
        assertFalse(page.contains("__SITE__"));
        assertFalse(activity.pageIsOurs());
    }

    @Test
    public void rendererCrashRecreatesTheActivity() {
        // Returning true tells the WebView the crash was handled; after the posted work runs, the
        // controller's activity holds a different WebView.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(web, web(app.get()));
    }

    @Test
    public void pageDialogsAnswerTheirResult() {
        // A JsResult with a no-op receiver; Robolectric's shadow records whether it was confirmed
        // or cancelled.
        JsResult confirm = new JsResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsConfirm(web, home, "sure?", confirm);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirm.getResult());
        JsResult alert = new JsResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsAlert(web, home, "hi", alert);
        // A page's alert() waits on its JsResult, so dismissing the dialog without a button must
        // still cancel that result.
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alert).wasCancelled());
    }

    @Test
    public void backGoesBackInHistoryThenCloses() {
        // Two entries, home and then home/x: the first back returns to home, and the second, with
        // no history left, finishes the activity.
        shadowOf(web).pushEntryToHistory(home);
        shadowOf(web).pushEntryToHistory(home + "/x");
        Start.back(activity);
        assertEquals(home, web.getUrl());
        assertFalse(activity.isFinishing());
        Start.back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoReportsThePhoneOnlyToOurPage() throws Exception {
        JSONObject info = new JSONObject(call("info", ""));
        assertEquals("android", info.getString("platform"));
        assertEquals("1.0.22", info.getString("appVersion"));
        assertEquals(Prefs.of(activity).installId(), info.getString("installId"));
        assertEquals(Prefs.of(activity).token(), info.getString("token"));
        assertEquals("ok", info.getString("health"));
        follow("https://checkout.razorpay.com/pay");
        // Once the page is off the site, info answers an empty object instead of the phone's
        // details.
        assertEquals("{}", call("info", ""));
    }

    @Test
    public void allowAsksForNotificationsAndRemembersIt() {
        call("allow", "");
        shadowOf(Looper.getMainLooper()).idle();
        // The app asks for the notification permission with request code 4601 and records in Prefs
        // that it asked.
        assertEquals(4601, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Prefs.of(activity).askedForNotifications());
    }

    @Test
    public void stopCancelsOneTagOrAll() {
        deliver(message("tag", "t1", "title", "One"));
        deliver(message("tag", "t2", "title", "Two"));
        // A tag not among those posted, here one with a space, cancels nothing. A posted tag
        // cancels only that alert, and an empty argument cancels all of them.
        call("stop", "bad tag");
        assertEquals(2, posted().length);
        call("stop", "t1");
        assertEquals("t2", posted()[0].getTag());
        assertEquals(1, posted().length);
        call("stop", "");
        assertEquals(0, posted().length);
    }

    @Test
    public void pauseHidesAlertsAndTokenUntilResumed() throws Exception {
        // "1" pauses and "0" resumes. While paused, a delivered message posts nothing and info
        // gives a null token.
        call("pause", "1");
        deliver(message("tag", "t1", "title", "One"));
        assertEquals(0, posted().length);
        assertTrue(new JSONObject(call("info", "")).isNull("token"));
        call("pause", "0");
        deliver(message("tag", "t1", "title", "One"));
        assertEquals(1, posted().length);
    }

    @Test
    public void batteryAndSettingsOpenTheirPages() {
        call("battery", "");
        // The battery page is opened for this package as a package: URI.
        assertEquals("package:com.pelverix.garuda",
                shadowOf(activity).getNextStartedActivity().getDataString());
        call("settings", "");
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(Alerts.CH_RING, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // With notifications off for the whole app, the channel page would be of no use, so
        // settings opens the app's notification page instead.
        shadowOf(notifications()).setNotificationsEnabled(false);
        call("settings", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void newTokenIsStored() {
        // The new-token event carries the token in the extra named "token".
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t-2"));
        assertEquals("t-2", Prefs.of(activity).token());
    }

    @Test
    public void ringingAlertHasAQuietTwinExceptForTests() {
        // A ringing scan alert posts two notifications: the one with ID_RING, and a quiet twin on
        // CH_QUIET.
        deliver(message("kind", "scan", "mode", "ring", "ring", "45", "tag", "t1",
                "title", "Gate"));
        // Starts as the first notification, and the loop below replaces it with the one whose id
        // is ID_RING.
        Notification ring = notifications().getActiveNotifications()[0].getNotification();
        assertEquals(2, posted().length);
        for (StatusBarNotification s : posted()) {
            if (s.getId() == Alerts.ID_RING) ring = s.getNotification();
            else assertEquals(Alerts.CH_QUIET, s.getNotification().getChannelId());
        }
        assertTrue((ring.flags & Notification.FLAG_INSISTENT) != 0);
        // The ring extra of 45 seconds becomes a timeout of 45 × 1000 = 45000 ms.
        assertEquals(45000, ring.getTimeoutAfter());
        call("stop", "");
        // A kind of test rings on CH_RING alone, with no quiet twin.
        deliver(message("kind", "test", "mode", "ring", "tag", "t2"));
        assertEquals(Alerts.CH_RING, posted()[0].getNotification().getChannelId());
        assertEquals(1, posted().length);
        // An "at" of 1 ms is long past the freshness window, so the ring request is posted as a
        // normal alert with ID_NORMAL instead.
        deliver(message("mode", "ring", "at", "1", "tag", "t3"));
        assertEquals(Alerts.CH_NORMAL, shadowOf(notifications())
                .getNotification("t3", Alerts.ID_NORMAL).getChannelId());
    }

    @Test
    public void tappedAlertStopsItAndOpensItsPage() {
        deliver(message("tag", "t1", "url", "/garuda/me/a"));
        // The intent saved in the notification's PendingIntent is what a tap would hand to the
        // app.
        Intent tap = shadowOf(posted()[0].getNotification().contentIntent).getSavedIntent();
        // Tapping while the activity runs arrives through onNewIntent. It must load the alert's
        // page, whose "/garuda/me/a" maps to home + "/a", and clear the alert.
        app.newIntent(tap);
        assertEquals(home + "/a", web.getUrl());
        assertEquals(0, posted().length);
        // An off-site url in the message falls back to home. A cold launch with the tap intent
        // also opens home.
        deliver(message("tag", "t2", "url", "https://other.example/"));
        tap = shadowOf(posted()[0].getNotification().contentIntent).getSavedIntent();
        assertEquals(home, web(launch(tap).get()).getUrl());
    }

    @Test
    public void comingToTheFrontStopsRingsOnly() {
        deliver(message("mode", "ring", "tag", "t1"));
        // Coming back to the front cancels the ringing notification, but leaves its quiet twin
        // posted.
        app.pause().stop().start().resume();
        assertEquals(1, posted().length);
        assertEquals(Alerts.ID_QUIET, posted()[0].getId());
    }

    @Test
    public void recreationRestoresHistory() {
        shadowOf(web).pushEntryToHistory(home);
        shadowOf(web).pushEntryToHistory(home + "/x");
        // After recreation, the history's top entry, home/x, must be both current and actually
        // loaded again.
        app.recreate();
        assertEquals(home + "/x", web(app.get()).getUrl());
        assertEquals(home + "/x", shadowOf(web(app.get())).getLastLoadedUrl());
    }

    @Test
    public void phoneStateFollowsPermissionAndHealthInOrder() {
        Prefs prefs = Prefs.of(activity);
        NotificationManager manager = notifications();
        assertEquals("granted", PhoneState.permission(activity, prefs));
        // With both problems set at once, health reports blocked alerts ahead of battery limits;
        // battery_limited only shows once notifications are back on.
        shadowOf(activity.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals("alerts_blocked", PhoneState.health(activity));
        // With notifications off, permission reads ask until Prefs records that the app asked, and
        // then reads denied.
        assertEquals("ask", PhoneState.permission(activity, prefs));
        prefs.setAskedForNotifications();
        assertEquals("denied", PhoneState.permission(activity, prefs));
        shadowOf(manager).setNotificationsEnabled(true);
        assertEquals("battery_limited", PhoneState.health(activity));
    }
}
