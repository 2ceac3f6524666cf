/*
 * Hosts the site in one WebView and keeps a `trusted` flag that records whether the page now shown
 * lies on the site. `Client` updates the flag as pages start, `handleNavigation` as links are
 * followed, and `openFromAlert` and `showOffline` set it directly, while `GarudaBridge` reads it
 * through `pageIsOurs`. `onCreate` builds the view tree, configures the WebView, attaches the
 * bridge and both clients, then loads an alert's page, the restored history, or home, in that
 * order of preference. Off-site addresses go to other apps through `openOutside`, and load and TLS
 * failures swap in the bundled offline page. Host callbacks may arrive off the UI thread, so they
 * post their work with `runOnUiThread`.
 */
package com.pelverix.garuda;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The whole app is one WebView, aimed at one address and held to that address.
 *
 * The JavaScript bridge answers only while the page is ours (see pageIsOurs()); addresses
 * off the site are handed to other apps instead of being loaded here.
 */
public final class MainActivity extends Activity implements GarudaBridge.Host {

    /**
     * Opaque ARGB colour (alpha byte FF) painted on the status bar strip.
     */
    private static final int BRAND = 0xFF0A4DA2;

    /* Alert tags accepted from an intent before they are used to stop an alert. */
    private static final Pattern TAG = Pattern.compile("[A-Za-z0-9-]{1,60}");

    /**
     * Only intents with this action count as alert taps in `openFromAlert`. `EXTRA_TAG` names the
     * alert to stop and `EXTRA_URL` the page to open.
     */
    static final String ACTION_OPEN_ALERT = "com.pelverix.garuda.OPEN_ALERT";
    static final String EXTRA_TAG = "com.pelverix.garuda.TAG";
    static final String EXTRA_URL = "com.pelverix.garuda.URL";

    /**
     * Both are set first in `onCreate`, because navigation, the bridge and the offline page all
     * read them.
     */
    private Site site;
    private Prefs prefs;

    private FrameLayout root;
    /**
     * Created in `onCreate` and destroyed in `onDestroy`; every lifecycle callback between them
     * uses it.
     */
    private WebView web;
    private View statusScrim;

    /**
     * Whether the page currently shown is on our site. Read from the bridge's thread, so it
     * is volatile.
     */
    private volatile boolean trusted;

    /** Keeps navigation inside the site and shows the offline page on load failures. */
    private final class Client extends WebViewClient {
        /**
         * Subframe requests always return false, so iframes load without the site check.
         * Main-frame requests go through `handleNavigation`, where true means the WebView skips
         * the load.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return request.isForMainFrame()
                    && handleNavigation(request.getUrl().toString());
        }

        /**
         * This also sees loads that never pass through `shouldOverrideUrlLoading`. Any address
         * `resolve` rejects clears trust, and the offline page's address is one of them.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Trust follows the page that is actually loading.
            trusted = site.isOurs(url);
        }

        /**
         * Writing cookies to storage here keeps a login if the process is killed before `onPause`.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Persist cookies once the page has loaded.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Only a failed main document replaces the page; a missing image or script leaves it
            // as it is.
            if (request.isForMainFrame()) {
                showOffline();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling refuses the certificate and stops the load. Every SSL error, whatever its
            // kind, ends on the offline page.
            handler.cancel();
            showOffline();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView the crash was handled. The dead WebView cannot be
            // reused, so recreating the activity builds a new one through `onDestroy` and
            // `onCreate`.
            runOnUiThread(MainActivity.this::recreate);
            return true;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")   // the site needs it; the bridge checks the page
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // The constructor throws unless the address is https with a host, so a bad constant fails
        // at launch.
        site = new Site(BuildConfig.SITE_URL);
        prefs = Prefs.of(this);
        // Channels are made before anything can post an alert. The token fetch returns at once and
        // stores its result later.
        Alerts.ensureChannels(this);
        Push.fetchToken(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);   // before the page, and offline, appear

        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        /* A colored strip behind the status bar; its height follows the top inset. */
        statusScrim = new View(this);
        // The height starts at 0 and is set only by `applyInsets`.
        statusScrim.setBackgroundColor(BRAND);
        root.addView(statusScrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));

        // Insets are returned unconsumed. This listener is the only place the page margins and
        // strip height change.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            applyInsets(insets);
            return insets;
        });
        setContentView(root);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with the refused file and content schemes in `handleNavigation`, local storage
        // is out of the page's reach.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // No http content inside an https page.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // With multiple windows off, links that ask for a new window load in this same WebView.
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        /* The suffix lets the site tell the app from an ordinary browser. */
        settings.setUserAgentString(settings.getUserAgentString()
                + " GarudaApp/" + BuildConfig.VERSION_NAME + " (android)");

        // Remote inspection is off.
        WebView.setWebContentsDebuggingEnabled(false);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // First-party cookies keep the site's session; cookies set by other hosts are refused.
        cookies.setAcceptThirdPartyCookies(web, false);

        // Exposed to every page's scripts as `GarudaNative`. The bridge gets this activity as its
        // Host and asks `pageIsOurs` before answering.
        web.addJavascriptInterface(new GarudaBridge(this, this, prefs), "GarudaNative");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without this the system consumes the back gesture before onBackPressed is asked.
            backCallback = this::goBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }

        // An alert intent wins; otherwise the saved history is restored. Home loads only when
        // nothing was restored, with trust set first because `loadUrl` skips
        // `shouldOverrideUrlLoading`. After a restore, trust stays false until the restored page
        // starts.
        if (!openFromAlert(getIntent())) {
            if (saved == null || web.restoreState(saved) == null) {
                trusted = true;
                web.loadUrl(site.home());
            }
        }
        // Asks for a fresh inset pass, so margins are set even if the first dispatch came before
        // the listener was attached.
        root.requestApplyInsets();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps `getIntent` current. Intents that are not alert taps change
        // nothing on screen.
        setIntent(intent);
        openFromAlert(intent);
    }

    /**
     * A tapped alert opens the page it carries. The URL is passed through resolve() like
     * every other address, so only a page on our site is opened; anything else falls back
     * to the home page.
     */
    private boolean openFromAlert(Intent intent) {
        // False lets `onCreate` fall through to restoring or loading home.
        if (intent == null || !ACTION_OPEN_ALERT.equals(intent.getAction())) return false;
        String tag = intent.getStringExtra(EXTRA_TAG);
        // A null or malformed tag only skips stopping the alert; the page is still opened.
        if (tag != null && TAG.matcher(tag).matches()) {
            Alerts.stop(this, tag);
        }
        // `EXTRA_URL` such as "/garuda/me/x" resolves against the origin. An off-site or missing
        // address yields null and home is loaded. Either way the page is on the site, so trust is
        // set.
        String where = site.resolve(intent.getStringExtra(EXTRA_URL));
        trusted = true;
        web.loadUrl(where == null ? site.home() : where);
        return true;
    }

    @Override protected void onResume() {
        super.onResume();
        // Resumes the WebView's timers and scripts, which `onPause` suspended.
        web.onResume();
        // A ringing alert stops as soon as the app is in front.
        Alerts.stopRings(this);   // the user is looking at the app now
    }

    @Override
    protected void onPause() {
        // Cookies are flushed before the WebView pauses; `super` runs last.
        CookieManager.getInstance().flush();
        web.onPause();
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stores the back/forward list that `restoreState` in `onCreate` reads.
        web.saveState(out);
    }

    @Override protected void onDestroy() {
        // The back callback exists only on API 33 and later, and only after `onCreate` registered
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        // The WebView is removed from the view tree first, then destroyed.
        root.removeView(web);   // detach before destroying
        web.destroy();
        super.onDestroy();
    }

    /** Back goes back in the page's history, or closes the app. */
    @Override public void onBackPressed() { goBack(); }

    /**
     * Null before API 33; there `onBackPressed` handles back instead.
     */
    private OnBackInvokedCallback backCallback;

    /**
     * Shared by `onBackPressed` and the API 33 callback. Closing the activity happens only when
     * the page history is empty.
     */
    private void goBack() {
        if (web.canGoBack()) web.goBack();
        else finish();
    }

    /**
     * Keeps the page clear of system bars, display cutouts and the keyboard, and sizes the
     * status bar strip to the top inset.
     */
    @SuppressWarnings("deprecation")
    private void applyInsets(WindowInsets insets) {
        int left, top, right, bottom;
        // On API 30+ the bottom is the larger of the nav bar and keyboard. For example, a 48 px
        // bar and an 800 px keyboard give 800, so the page ends above the keyboard. Older
        // platforms take the combined system window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
            left = bars.left;   top = bars.top;
            right = bars.right; bottom = Math.max(bars.bottom, keyboard.bottom);
        } else {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
        }
        FrameLayout.LayoutParams page = (FrameLayout.LayoutParams) web.getLayoutParams();
        // The listener runs on every inset dispatch. Layout params are replaced only when a margin
        // really changed, which avoids a relayout each time.
        if (page.leftMargin != left || page.topMargin != top
                || page.rightMargin != right || page.bottomMargin != bottom) {
            page.setMargins(left, top, right, bottom);
            web.setLayoutParams(page);
        }
        ViewGroup.LayoutParams scrim = statusScrim.getLayoutParams();
        // The strip is exactly as tall as the top margin it fills. For example, a 63 px status bar
        // gives a 63 px strip above the page.
        if (scrim.height != top) {
            scrim.height = top;
            statusScrim.setLayoutParams(scrim);
        }
    }

    // ── GarudaBridge.Host ──────────────────────────────────────────────────────────────────

    @Override public boolean pageIsOurs() { return trusted; }

    /**
     * Below API 33, or when already granted, there is no prompt to show, so Settings opens only if
     * notifications are off. Otherwise the asked flag is stored before the request;
     * `PhoneState.permission` uses it to tell "ask" from "denied".
     */
    @Override public void askForNotifications() {
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // No runtime prompt to show; send the user to Settings if notifications are off.
                NotificationManager m = getSystemService(NotificationManager.class);
                if (m != null && !m.areNotificationsEnabled()) openNotificationSettings();
                return;
            }
            prefs.setAskedForNotifications();
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    REQUEST_NOTIFICATIONS);
        });
    }

    @Override public void openNotificationSettings() {
        runOnUiThread(() -> {
            NotificationManager m = getSystemService(NotificationManager.class);
            final Intent page;
            // When the app's notifications are on, the ring channel's own page is opened;
            // otherwise the app-level page.
            if (m != null && m.areNotificationsEnabled()) {
                /* Notifications are on, so open the ring channel's own settings page. */
                page = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, Alerts.CH_RING);
            } else {
                page = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }
            page.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            // If no settings screen accepts the intent, the app's details page is tried instead.
            if (!startSettings(page)) openBatterySettings();
        });
    }

    @Override public void openBatterySettings() {
        // Opens the system details page for this package. A failure is ignored.
        runOnUiThread(() -> startSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null))));
    }

    private boolean startSettings(Intent intent) {
        // Returns false instead of throwing, so a caller can try another screen.
        try { startActivity(intent); return true; }
        catch (ActivityNotFoundException | SecurityException e) { return false; }
    }

    // ── Navigation ─────────────────────────────────────────────────────────────────────────

    private static final int REQUEST_NOTIFICATIONS = 4601;

    /**
     * Returns true when the WebView must not load the address itself. Local and script
     * schemes are refused, our own https pages load here, other https pages leave the app
     * when reached from one of ours (except the payment hosts), and any other scheme is
     * handed to another app.
     */
    private boolean handleNavigation(String url) {
        // A missing address loads nothing.
        if (url == null) {
            return true;
        }
        Uri parsed = Uri.parse(url);
        // The scheme is lowercased so "HTTPS" matches. A missing scheme becomes "" and falls to
        // the default case.
        String scheme = parsed.getScheme() == null
                ? "" : parsed.getScheme().toLowerCase(Locale.ROOT);
        switch (scheme) {
            // These schemes are refused outright; nothing is loaded or handed on.
            case "blob":
            case "data":
            case "file":
            case "javascript":
            case "content":
                return true;
            // `about:` addresses such as `about:blank` load here and leave trust unchanged.
            case "about":
                break;
            case "https":
                // Site pages load here; trust returns only when the page starts (`onPageStarted`).
                if (site.isOurs(url)) {
                    return false;
                }
                // From a site page, another https host opens outside, except the payment hosts. A
                // payment host loads here with trust cleared.
                if (trusted && !isPaymentHost(parsed.getHost())) {
                    openOutside(url);
                    return true;
                }
                // Once off the site, further https hosts keep loading here with trust false, until
                // a site page sets it again.
                trusted = false;
                break;
            // Everything else, http included, is handed to another app.
            default:
                openOutside(url);
                return true;
        }
        return false;
    }

    /** Razorpay checkout stays in the app. Exact host or a subdomain of it. */
    private static boolean isPaymentHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        // The subdomain tests need a dot, so a host that merely ends in the same letters fails
        // both.
        return h.equals("razorpay.com") || h.endsWith(".razorpay.com")
                || h.equals("rzp.io") || h.endsWith(".rzp.io");
    }

    /** Hands an address to whichever browsable app can open it. */
    private void openOutside(String address) {
        try {
            final Intent intent;
            // `intent:` addresses are rebuilt from only their action (default VIEW), data and
            // package.
            if (address.startsWith("intent:")) {
                // The target is chosen by somebody else who could name our own components,
                // so only its action, data and package are carried over.
                Intent parsed = Intent.parseUri(address, Intent.URI_INTENT_SCHEME);
                intent = new Intent(parsed.getAction() != null
                        ? parsed.getAction() : Intent.ACTION_VIEW);
                intent.setData(parsed.getData());
                intent.setPackage(parsed.getPackage());
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            }
            // The BROWSABLE category limits targets to activities that accept links. A parse
            // failure or no matching app shows a short message instead.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException | URISyntaxException | SecurityException e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the bundled offline page. It is loaded without a base URL, so it is never
     * treated as ours.
     */
    private void showOffline() {
        // Trust is cleared before loading, because a document with a null base URL has no site
        // origin.
        trusted = false;
        web.loadDataWithBaseURL(null, offlinePage(), "text/html", "utf-8", null);
    }

    private String offlinePage() {
        // Reads the whole asset in 4 KB chunks and replaces every `__SITE__` with the home
        // address, so the page can link back. A read failure yields a one-line paragraph.
        try (InputStream in = getAssets().open("offline.html")) {
            ByteArrayOutputStream buffered = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) > 0) buffered.write(chunk, 0, read);
            return new String(buffered.toByteArray(), StandardCharsets.UTF_8)
                    .replace("__SITE__", site.home());
        } catch (IOException e) {
            return "<p>" + getString(R.string.no_connection) + "</p>";
        }
    }

    // ── WebChromeClient ────────────────────────────────────────────────────────────────────

    /**
     * The dialogs window.alert and window.confirm become. Every dialog answers its JsResult,
     * and a finishing activity cancels instead of showing one.
     */
    private final class Chrome extends WebChromeClient {

        /**
         * Returning true means this class owns the dialog. Its JsResult must be answered, or the
         * page's script stays blocked. OK confirms; back or touching outside cancels.
         */
        @Override public boolean onJsAlert(WebView view, String url, String message,
                                           JsResult result) {
            if (isFinishing()) { result.cancel(); return true; }
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
                    .setOnCancelListener(d -> result.cancel())
                    .show();
            return true;
        }

        /**
         * OK reports true to the page; Cancel, back or touching outside report false.
         */
        @Override public boolean onJsConfirm(WebView view, String url, String message,
                                             JsResult result) {
            if (isFinishing()) { result.cancel(); return true; }
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
                    .setNegativeButton(android.R.string.cancel, (d, w) -> result.cancel())
                    .setOnCancelListener(d -> result.cancel())
                    .show();
            return true;
        }
    }
}
