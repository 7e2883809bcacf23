/*
 * Drives the browser's download path the way a page does: each download call builds a
 * BrowserActivity, takes the tab's WebView, calls its download listener through the shadow and
 * drains queued work. Enqueued downloads land in the DownloadManager shadow, whose recorded
 * requests the tests read, with request(index) first waiting for the list to grow past the index.
 * The manager field is reassigned on every download call, so each assert on it reads the manager
 * of the latest call. Receivers for system notices are looked up in the manifest and called
 * directly.
 */
package mark.via.browser;

import static mark.via.browser.TestUtil.dialog;
import static mark.via.browser.TestUtil.drain;
import static mark.via.browser.TestUtil.text;
import static mark.via.browser.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import mark.via.browser.constants.Constants;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.ui.browser.BrowserActivity;

/** A page's download reaches DownloadManager, and its notices work. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /** DownloadManager as the browser screen gets it, and as DownloadThread does (the app's). */
    private DownloadManager manager;

    /** Mounted storage, used as an app that targets SDK 28 uses it. */
    @Before
    public void mountStorage() {
        // Runs before each test, so every test starts with storage mounted; the unmounted and
        // shared cases set their own state afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Delivers a notice to the receiver that the manifest names for it. */
    private void notice(String action) throws Exception {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match; none or two fails here, before a new instance of the
        // matched class is made by name and handed the intent.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    /** The page's download, as the tab's WebView hands it on. */
    private Activity download(String url, String disposition, String mimetype) {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // The first child of the R.id.g1 group is taken as the current tab's WebView; its shadow
        // holds the download listener the app set on it.
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(R.id.g1)).getChildAt(0);
        // A null mimetype takes the application's manager and any other value the activity's,
        // matching the two getters named above.
        manager = (DownloadManager) (mimetype == null ? app : activity).getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "TestAgent", disposition, mimetype, 10);
        // Runs the work the listener queued, so toasts, dialogs and started activities exist by
        // the time the call returns.
        drain();
        return activity;
    }

    /**
     * The index is zero-based: request(1) waits until two requests exist, then returns the second.
     */
    private ShadowDownloadManager.ShadowRequest request(int index) {
        // The cached pool may run drain's marker before the enqueue that came first
        waitFor(() -> shadowOf(manager).getRequestCount() > index);
        return shadowOf(shadowOf(manager).getRequest(index));
    }

    /**
     * A viewer registered for this exact URL and type makes the download open in that app with
     * nothing enqueued; an attachment disposition on the same URL enqueues anyway.
     */
    @Test
    public void aTypeAnotherAppShowsOpensThere() {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.View";
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://example.com/a.pdf"), "application/pdf");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, viewer);
        Activity activity = download("https://example.com/a.pdf", null, "application/pdf");
        assertEquals("https://example.com/a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, shadowOf(manager).getRequestCount());

        download("https://example.com/a.pdf", "attachment; filename=\"a.pdf\"", "application/pdf");
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    /**
     * Checks the defaults: title from the last path segment, description the full URL, the cookie
     * passed on in the headers, the file under Download and the R.string.cz toast.
     */
    @Test
    public void downloadEnqueuesARequestInTheDownloadFolder() {
        CookieManager.getInstance().setCookie("https://example.com/", "session=42");
        download("https://example.com/files/report.zip", null, "application/zip");
        ShadowDownloadManager.ShadowRequest request = request(0);
        assertEquals("https://example.com/files/report.zip", request.getUri().toString());
        assertEquals("report.zip", request.getTitle().toString());
        assertEquals("https://example.com/files/report.zip", request.getDescription().toString());
        assertTrue(request.getRequestHeaders().toString(), request.getRequestHeaders().toString().contains("session=42"));
        // The destination is EXTERNAL_STORAGE_PATH, then "Download/", then the file name, for
        // example .../Download/report.zip.
        assertEquals(Uri.fromFile(new java.io.File(Constants.EXTERNAL_STORAGE_PATH, "Download/report.zip")), request.getDestination());
        assertEquals(app.getString(R.string.cz), ShadowToast.getTextOfLatestToast());

        // The saved path is relative to EXTERNAL_STORAGE_PATH, so "Movies" puts film.mp4 at
        // .../Movies/film.mp4.
        AppSettings.getInstance(app).setDownloadPath("Movies");
        download("https://example.com/files/film.mp4", null, "video/mp4");
        assertEquals(Uri.fromFile(new java.io.File(Constants.EXTERNAL_STORAGE_PATH, "Movies/film.mp4")), request(1).getDestination());

        // A folder of the user's own, which is none of the standard public ones
        AppSettings.getInstance(app).setDownloadPath("MyDownloads/Work");
        // Clears the toasts of the earlier downloads, so the check below passes only if this
        // download showed its own.
        ShadowToast.reset();
        // A bare "attachment" disposition names no file, so the name still comes from the URL:
        // plan.odt.
        download("https://example.com/files/plan.odt", "attachment", "application/vnd.oasis.opendocument.text");
        assertEquals(Uri.fromFile(new java.io.File(Constants.EXTERNAL_STORAGE_PATH, "MyDownloads/Work/plan.odt")), request(2).getDestination());
        assertEquals(app.getString(R.string.cz), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With a null mimetype the server is asked first. It answers application/octet-stream and
     * names the file report.pdf, yet the request must carry application/pdf and be saved as
     * report.pdf rather than data.pdf from the URL.
     */
    @Test
    public void withoutATypeTheServerIsAskedFirst() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/get/data.pdf";
            download(url, "attachment; filename=\"report.pdf\"", null);
            // The enqueue follows a round trip to the server, so the test polls for it instead of
            // relying on drain alone.
            waitFor(() -> shadowOf(manager).getRequestCount() == 1);
            assertEquals("application/pdf", request(0).getMimeType().toString());
            assertTrue(request(0).getDestination().toString().endsWith("/Download/report.pdf"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Unmounted storage shows a dialog with R.string.cx and cy, shared storage one with d1, and
     * the shared-storage call enqueues nothing; once storage is mounted again, an ftp URL is
     * refused with the bc toast and no request.
     */
    @Test
    public void unmountedStorageOrARefusedUrlEndsWithANotice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download("https://example.com/a.zip", "attachment", "application/zip");
        assertEquals(app.getString(R.string.cx), text(dialog(), R.id.ex));
        assertEquals(app.getString(R.string.cy), text(dialog(), R.id.en));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        download("https://example.com/a.zip", "attachment", "application/zip");
        assertEquals(app.getString(R.string.d1), text(dialog(), R.id.en));
        assertEquals(0, shadowOf(manager).getRequestCount());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download("ftp://example.com/a.zip", "attachment", "application/zip");
        assertEquals(app.getString(R.string.bc), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(manager).getRequestCount());
    }

    @Test
    public void downloadNoticesShowAToastAndOpenTheList() throws Exception {
        notice(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertEquals(app.getString(R.string.cv), ShadowToast.getTextOfLatestToast());
        notice(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    /**
     * The path characters '[', ']' and '|' become %5b, %5d and %7c in lowercase hex, while the
     * query ?x=[y] is left as it was.
     */
    @Test
    public void bracketsInThePathAreEncoded() {
        download("https://example.com/a[1]|b.zip?x=[y]", null, "application/zip");
        assertEquals("https://example.com/a%5b1%5d%7cb.zip?x=[y]", request(0).getUri().toString());
    }

    /**
     * A URL with no scheme is dropped silently: no request and no toast at all.
     */
    @Test
    public void anUnparsableUrlMakesNoRequest() {
        download("example.com/no-scheme.zip", null, "application/zip");
        assertEquals(0, shadowOf(manager).getRequestCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
