/*
 * Drives BrowserActivity under Robolectric and checks what reaches its WebView: start intents, the
 * address field, toolbar actions, menu screenshots and scripts, host blocking, settings, progress,
 * long-press links, connectivity broadcasts and the file chooser. Helpers build the activity and
 * find the WebView as the first child of the g1 container. They read back the last loaded URL, or
 * the client's answer to a request, through Robolectric's shadows. Settings written before an
 * activity is built are read at startup; those written later reach the tab only after a pause and
 * resume.
 */
package mark.via.browser;

import static mark.via.browser.TestUtil.fill;
import static mark.via.browser.TestUtil.popupItem;
import static mark.via.browser.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import mark.via.browser.constants.Constants;
import mark.via.browser.database.BlockDatabase;
import mark.via.browser.database.UrlHandler;
import mark.via.browser.model.Script;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.ui.activity.FileBrowser;
import mark.via.browser.ui.browser.BrowserActivity;
import mark.via.browser.ui.browser.BrowserApp;
import mark.via.browser.ui.browser.HostBlocker;
import mark.via.browser.ui.setting.BlockSettings;
import mark.via.browser.ui.setting.GeneralSettings;
import mark.via.browser.ui.setting.SettingsCatalog;
import mark.via.browser.ui.setting.SkinSettings;
import mark.via.browser.util.DataBackup;

/** The browser screen, its tab, toolbar, ad blocking and file picking. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * The app's shared settings instance; tests write to it before building an activity so the
     * values are in place when it reads them.
     */
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Runs before every test, so no test depends on host-blocker state left behind by another.
        TestUtil.resetHostBlocker();
    }

    /**
     * setup runs create, start and resume, and visible attaches the window, so views are laid out
     * and clickable.
     */
    private static BrowserActivity start(Intent intent) {
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().visible().get();
    }

    private static WebView webView(Activity activity) {
        // The cast assumes the WebView is the container's first child; any other first child makes
        // every helper below throw.
        return (WebView) ((android.view.ViewGroup) activity.findViewById(R.id.g1)).getChildAt(0);
    }

    private static String loaded(Activity activity) {
        // This is the URL last handed to loadUrl or its variants, as recorded by the shadow, not a
        // page an engine fetched.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * Every method except getUrl answers with a fixed value, and isForMainFrame is false, so the
     * client sees a plain subresource GET.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Blocking is recognised by identity with the shared EMPTY_RESPONSE object; any other answer,
     * null included, counts as not blocked.
     */
    private static boolean blockedInTab(Activity activity, String url) {
        WebView webView = webView(activity);
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url)) == Constants.EMPTY_RESPONSE;
    }

    @Test
    public void startsAtHomeOrTheUrlItWasOpenedWith() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BrowserApp);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("mark.via.browser");
        assertEquals(BrowserActivity.class.getName(), launch.getComponent().getClassName());
        BrowserActivity activity = start(launch);
        // The launcher intent carries no data, so the tab opens on the default home page.
        assertEquals(Constants.DEFAULT_HOME_URL, loaded(activity));

        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"))).setup();
        assertEquals("https://example.com/a", loaded(controller.get()));
        // A second VIEW intent to the already-running activity loads in that same activity rather
        // than starting a new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/b")));
        assertEquals("https://example.com/b", loaded(controller.get()));
    }

    @Test
    public void addressFieldLoadsUrlsSearchesWordsAndShowsTheFinishedPage() {
        BrowserActivity activity = start(new Intent());
        EditText field = activity.findViewById(R.id.g0);
        field.setText("example.com/page");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com/page", loaded(activity));
        field.setText("red apples");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Text with a space is treated as a search: "red apples" is appended to the search URL as
        // "red%20apples".
        assertEquals(Constants.GOOGLE_SEARCH_URL + "red%20apples", loaded(activity));

        WebView webView = webView(activity);
        // A finished page writes its URL back into the address field.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.org/done");
        assertEquals("https://example.org/done", field.getText().toString());
    }

    @Test
    public void toolbarButtonsAndSlidesDoTheirStoredActions() {
        // Stored action codes; the asserts below tie first-button code 5 to opening
        // SettingsCatalog, and second-slide code 2 to going back to the home page.
        settings.setFirstButtonAction(5);
        settings.setSecondSlideAction(2);
        BrowserActivity activity = start(new Intent());
        TextView first = activity.findViewById(R.id.g4);
        assertEquals("Settings", first.getText().toString());
        assertEquals("Forward", ((TextView) activity.findViewById(R.id.g5)).getText().toString());
        first.performClick();
        assertEquals(SettingsCatalog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A page other than home is loaded first, so the slide's return to home is a visible
        // change.
        webView(activity).loadUrl("https://example.com/elsewhere");
        View bar = activity.findViewById(R.id.g3);
        long now = SystemClock.uptimeMillis();
        // Down at x=300, then a move to x=100 50 ms later: a 200-pixel leftward drag with only 2
        // pixels of vertical change.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 12, 0));
        assertEquals(Constants.DEFAULT_HOME_URL, loaded(activity));
    }

    @Test
    public void menuTakesScreenshotsAndRunsScripts() throws Exception {
        // Whole-document drawing, which full-page screenshots need, is asked for before the WebView is made
        List<String> asked = new ArrayList<>();
        // Records the name of every method called on the WebView statics and returns null for each
        // call.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> {
                    asked.add(method.getName());
                    return null;
                });
        // Installs a factory provider whose getStatics returns the recorder above; every other
        // method returns null.
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null));
        try {
            start(new Intent());
        } finally {
            // Restoring the field in finally means later tests get Robolectric's usual provider
            // even if the activity fails to start.
            ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", null);
        }
        // Exactly one call, and only this one, may happen while the activity starts.
        assertEquals(List.of("enableSlowWholeDocumentDraw"), asked);

        Script script = new Script();
        script.setTitle("Hello");
        // Scripts are stored encoded; the assert below expects the decoded text to be what gets
        // evaluated.
        script.setContent(DataBackup.encode("alert('hi')"));
        BlockDatabase database = new BlockDatabase(RuntimeEnvironment.getApplication());
        database.saveScript(script);
        // Closed before the activity is built, so the activity's own database access sees the
        // saved script.
        database.close();
        BrowserActivity activity = start(new Intent());
        // Robolectric's WebView has no engine to lay it out: give it the size it would have
        for (String edge : new String[]{"mRight", "mBottom"}) {
            // Setting the right and bottom fields makes the view report 300 by 300 as long as its
            // left and top are still 0.
            Field field = View.class.getDeclaredField(edge);
            field.setAccessible(true);
            field.setInt(webView(activity), 300);
        }
        activity.findViewById(R.id.g8).performClick();
        // As the assert shows, menu item 3 leads to the script list and its item 0 runs the saved
        // script.
        popupItem(3).performClick();
        popupItem(0).performClick();
        assertEquals("alert('hi')", shadowOf(webView(activity)).getLastEvaluatedJavascript());

        // Items 1 and 2 are the two screenshot entries; each saves a file and reports it in a
        // toast.
        for (int item = 1; item <= 2; item++) {
            activity.findViewById(R.id.g8).performClick();
            popupItem(item).performClick();
            // The earlier toast is kept so the wait ends only when a new one appears, because
            // saving finishes off the main thread.
            final String before = ShadowToast.getTextOfLatestToast();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(before));
            String toast = ShadowToast.getTextOfLatestToast();
            assertTrue(toast, toast.startsWith(activity.getString(R.string.i9)) && toast.contains(": /"));
            // Whatever follows the i9 prefix in the toast is taken as a path, and that file must
            // exist.
            assertTrue(new File(toast.substring(activity.getString(R.string.i9).length())).isFile());
        }
    }

    @Test
    public void adBlockingAnswersBlockedRequestsEmptyUntilTurnedOff() throws Exception {
        // A user hosts list in Downloads with one loopback entry, read alongside the bundled list.
        File userList = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hosts.txt");
        userList.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(userList)) {
            writer.write("127.0.0.1 user.example.net\n");
        }
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = controller.get();
        // Lets pending work finish so the block lists are in place before the first check.
        TestUtil.drain();
        assertTrue(blockedInTab(activity, "https://ads.example.com/banner.png"));
        assertFalse(blockedInTab(activity, "https://news.example.com/"));

        // The user's own rules act once the browser is back in front
        controller.pause();
        BlockSettings rules = Robolectric.buildActivity(BlockSettings.class).setup().get();
        // Button dy adds a rule; fill enters a title and an address. "Banners.mine.example" still
        // blocks the lower-case host below.
        rules.findViewById(R.id.dy).performClick();
        fill("Mine", "Banners.mine.example");
        rules.findViewById(R.id.dy).performClick();
        fill("Script", "cdn.mine.example/ads.js");
        TestUtil.drain();
        controller.resume();
        assertTrue(blockedInTab(activity, "https://banners.mine.example/top.jpg"));
        assertTrue(blockedInTab(activity, "https://cdn.mine.example/ads.js"));
        assertFalse(blockedInTab(activity, "https://news.example.com/"));
        controller.pause();
        ((ListView) rules.findViewById(R.id.e2)).performItemClick(null, 0, 0);
        fill("Mine", "");
        TestUtil.drain();
        controller.resume();
        assertFalse(blockedInTab(activity, "https://banners.mine.example/top.jpg"));

        // Button c4 in general settings turns ad blocking off; the open tab picks this up on its
        // next resume.
        Robolectric.buildActivity(GeneralSettings.class).setup().get().findViewById(R.id.c4).performClick();
        controller.pause().resume();
        assertFalse(blockedInTab(activity, "https://ads.example.com/banner.png"));
        // With blocking off, bundled entries and the user's own rules both stop applying.
        assertFalse(blockedInTab(activity, "https://cdn.mine.example/ads.js"));
    }

    @Test
    public void hostBlockerRules() throws Exception {
        File userList = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hosts.txt");
        userList.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(userList)) {
            writer.write("0.0.0.0 user.example.net # mine\n");
        }
        HostBlocker blocker = HostBlocker.getInstance(RuntimeEnvironment.getApplication());
        TestUtil.drain();
        assertTrue("bundled list", blocker.isBlocked("http://ads.example.com/x.js"));
        assertTrue("user list", blocker.isBlocked("http://user.example.net/"));
        assertTrue("ad url pattern", blocker.isBlocked("http://shop.example.com/ads/1.png"));
        // A URL matching an allow pattern is let through even though it also contains the ad path.
        assertFalse("allow pattern wins", blocker.isBlocked("http://shop.example.com/adblock/ads/1.png"));

        settings.setAdBlockEnabled(false);
        // An existing blocker keeps its state until refresh is called; the changed setting alone
        // does not reach it.
        blocker.refresh();
        assertFalse(blocker.isBlocked("http://user.example.net/"));
        // Some hosts remain blocked even with ad blocking off, as this youku.com check shows.
        assertTrue("known hosts stay blocked", blocker.isBlocked("http://youku.com/"));
    }

    @Test
    public void settingsActOnTheTab() {
        settings.setJavaScriptEnabled(false);
        settings.setAutoLoadEnabled(false);
        settings.setSaveFormEnabled(false);
        settings.setHardwareAccelerationEnabled(false);
        settings.setCookieEnabled(false);
        settings.setTrackingOptionEnabled(true);
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        WebView webView = webView(controller.get());
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getLoadsImagesAutomatically());
        assertFalse(webView.getSettings().getSaveFormData());
        // Turning hardware acceleration off puts the WebView on a software layer.
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
        assertFalse(CookieManager.getInstance().acceptCookie());
        // The tracking option adds a DNT header with value "1" to page loads.
        assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("DNT"));

        settings.setJavaScriptEnabled(true);
        settings.setCookieEnabled(true);
        // Settings changed while the activity is running reach the WebView only after a pause and
        // resume.
        controller.pause().resume();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());

        // Night mode turned on or off in Skin: back in front, the screen is drawn again, on its page
        controller.get().loadUrl("http://kept.example/page");
        // Button d2 toggles night mode, so the first pass turns it on and the second turns it off.
        for (boolean night : new boolean[]{true, false}) {
            controller.pause();
            Robolectric.buildActivity(SkinSettings.class).setup().get().findViewById(R.id.d2).performClick();
            assertEquals(night, settings.isNightMode());
            controller.resume();
            // Runs the redraw queued on resume before the toolbar colour is read: a8 at night, a7
            // by day.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(RuntimeEnvironment.getApplication().getColor(night ? R.color.a8 : R.color.a7),
                    ((ColorDrawable) controller.get().findViewById(R.id.g3).getBackground()).getColor());
            assertEquals("http://kept.example/page", loaded(controller.get()));
        }
    }

    @Test
    public void progressLongPressAndConnectivityReachTheScreen() {
        BrowserActivity activity = start(new Intent());
        WebView webView = webView(activity);
        ProgressBar bar = activity.findViewById(R.id.g2);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        // The bar is hidden at 100 percent, but not necessarily at once, so the test waits instead
        // of checking straight away.
        waitFor(() -> bar.getVisibility() == View.GONE);

        // The WebView fills the message with the link and sends it; Robolectric has no engine to do so
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/link"));
        // A long press on a link is reported as handled.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        // A message built from the activity's UrlHandler, with the link under "url", has the same
        // effect as the engine's reply.
        Message message = new UrlHandler(activity).obtainMessage();
        message.getData().putString("url", "https://example.com/link");
        message.sendToTarget();
        waitFor(() -> "https://example.com/link".equals(loaded(activity)));

        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A receiver for connectivity changes must be registered; the broadcast itself only has to
        // be delivered without error.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).isEmpty());
        activity.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileInputGetsThePickedFileOrNothing() {
        BrowserActivity activity = start(new Intent());
        WebView webView = webView(activity);
        // One-element arrays let the lambda record both whether it ran and what it got.
        final Uri[][] picked = new Uri[1][];
        final boolean[] called = new boolean[1];
        ValueCallback<Uri[]> callback = value -> { called[0] = true; picked[0] = value; };
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // A file input opens FileBrowser for a result instead of a system picker.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowser.class.getName(), chooser.getComponent().getClassName());
        Uri file = Uri.fromFile(new File("/sdcard/a.txt"));
        // An OK result's data URI reaches the page as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);

        called[0] = false;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // A cancelled pick still answers the callback, with null, since the WebView expects an
        // answer every time a chooser is shown.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(called[0]);
        assertNull(picked[0]);
    }
}
