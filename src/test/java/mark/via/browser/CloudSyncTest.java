/*
 * Tests cloud sync against a local HTTPS server started before each test and closed after it. The
 * proxy properties route every https connection to that server, so any host, such as sync.example
 * below, reaches it. Helpers open CloudSettings, type credentials and press login. They also build
 * a device's bookmarks, night mode, one rule and one script, and read a user's stored backup
 * straight from the server. Most checks wait for a toast, or for the message dialog whose en text
 * matches a string resource.
 */
package mark.via.browser;

import static mark.via.browser.TestUtil.click;
import static mark.via.browser.TestUtil.dialog;
import static mark.via.browser.TestUtil.drain;
import static mark.via.browser.TestUtil.text;
import static mark.via.browser.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import mark.via.browser.database.BlockDatabase;
import mark.via.browser.model.Script;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.ui.setting.CloudSettings;
import mark.via.browser.ui.setting.GeneralSettings;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.FileUtils;
import mark.via.browser.util.WebPageFetcher;

/** Cloud sync against the sync server stand-in (stubs/SyncServer.java). */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getInstance(app);
    /**
     * The sync server's listening socket; closing it inside a test makes the server unreachable.
     */
    private ServerSocket server;

    @Before
    public void startServer() throws Exception {
        // The stand-in is a single-file program in the default package; the app trusts its certificate
        Class<?> stub = Class.forName("SyncServer");
        // Port 0 lets the system choose a free port, read back below through getLocalPort.
        server = (ServerSocket) stub.getMethod("start", int.class).invoke(null, 0);
        // The default socket factory comes from the server's own SSL context, so
        // HttpsURLConnection accepts its certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(((SSLContext) stub.getMethod("context").invoke(null)).getSocketFactory());
        // These JVM-wide properties send every https connection to the local server, whatever host
        // the URL names.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
    }

    @After
    public void stopServer() throws IOException {
        // The properties are cleared so later tests in the same JVM connect directly again.
        server.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static CloudSettings open() {
        return Robolectric.buildActivity(CloudSettings.class).setup().get();
    }

    /**
     * Fields ej and el take the name and password, and eo submits them.
     */
    private static void type(CloudSettings page, String name, String password) {
        ((TextView) page.findViewById(R.id.ej)).setText(name);
        ((TextView) page.findViewById(R.id.el)).setText(password);
        page.findViewById(R.id.eo).performClick();
    }

    private CloudSettings loggedIn(String name, String password) {
        CloudSettings page = open();
        type(page, name, password);
        // Login runs off the main thread, so this waits until the settings report a logged-in
        // user.
        waitFor(settings::isLoggedIn);
        return page;
    }

    private void waitForMessage(int message) {
        // Matches only a showing dialog that has an ez button and whose en text equals the given
        // string.
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.ez) != null
                && app.getString(message).equals(text(dialog(), R.id.en)));
    }

    /** This device's data: a bookmark file, a setting, a rule and a script. */
    private void makeData(String bookmarks, boolean night, String rule, String script) {
        // Overwrites the bookmark file and night mode and clears all rules and scripts; a null
        // rule or script leaves that table empty.
        FileUtils.writeStringToFile(bookmarks, FileUtils.getBookmarksFile(app));
        settings.setNightMode(night);
        BlockDatabase database = new BlockDatabase(app);
        database.deleteAllRules();
        database.clearScripts();
        // Rule "banners" gets the title "banners" and the address "banners.example.com".
        if (rule != null) database.saveRule(rule, rule + ".example.com", false);
        if (script != null) {
            Script stored = new Script();
            stored.setTitle(script);
            // Content is stored encoded: script "zoom" is saved as the encoded form of "zoom()".
            stored.setContent(DataBackup.encode(script + "()"));
            database.saveScript(stored);
        }
        database.close();
    }

    private String backupOnServer(String name, String password) throws Exception {
        // Posts name and psw, URL-encoded, and returns the stored backup; an error status makes
        // getInputStream throw IOException, which accountDialogLogsIn relies on.
        URLConnection request = new URL("https://sync.example/api/syns.php").openConnection();
        request.setDoOutput(true);
        request.getOutputStream().write(("name=" + URLEncoder.encode(name, "UTF-8") + "&psw="
                + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = request.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void loginChecksItsFieldsAndTheServersAnswer() throws IOException {
        CloudSettings page = open();
        type(page, "", "");
        // Both fields empty gives d8; a name without a password gives d6.
        assertEquals(app.getString(R.string.d8), ShadowToast.getTextOfLatestToast());
        type(page, "ann", "");
        assertEquals(app.getString(R.string.d6), ShadowToast.getTextOfLatestToast());
        type(page, "ann", "secret");
        waitFor(settings::isLoggedIn);
        assertEquals(app.getString(R.string.h5), ShadowToast.getTextOfLatestToast());
        assertEquals("ann", ((TextView) page.findViewById(R.id.es)).getText().toString());
        // The eq view shows the first letter of the name: "ann" shows "a".
        assertEquals("a", ((TextView) page.findViewById(R.id.eq)).getText().toString());

        settings.setLoggedIn(false);
        page = open();
        type(page, "ann", "wrong");
        // A wrong password gives the ix toast and leaves the user logged out.
        waitFor(() -> app.getString(R.string.ix).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings.isLoggedIn());
        type(page, "ann", "secret");
        waitFor(settings::isLoggedIn);

        // Server down: said at once, not only at the timeout
        settings.setLoggedIn(false);
        // Closing the socket makes the next login fail to connect, and that failure is shown in
        // the bp dialog.
        server.close();
        page = open();
        type(page, "ann", "secret");
        waitForMessage(R.string.bp);
        assertFalse(settings.isLoggedIn());
    }

    @Test
    public void logOutFromTheInitialOrTheAccountRow() {
        CloudSettings page = loggedIn("bob", "pw");
        // Tapping the initial opens a confirm dialog; confirming logs out and shows the ei login
        // form again.
        page.findViewById(R.id.eq).performClick();
        click(dialog(), R.id.ez);
        assertFalse(settings.isLoggedIn());
        assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.ei).getVisibility());

        page = loggedIn("bob", "pw");
        page.findViewById(R.id.cc).performClick();
        click(dialog(), R.id.ez);
        assertFalse(settings.isLoggedIn());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadSendsTheFourFields() throws Exception {
        makeData("<a href='https://example.com/'>Example</a>", true, "banners", "zoom");
        // A long name stays left of the buttons; a password with form characters still uploads
        CloudSettings page = loggedIn("catherine.of.aragon1", "a+b&c=%");
        shadowOf(Looper.getMainLooper()).idle();
        // Laying out real widths needs the native graphics mode set on this test.
        assertTrue(page.findViewById(R.id.es).getRight() <= page.findViewById(R.id.er).getLeft());
        page.findViewById(R.id.et).performClick();
        waitForMessage(R.string.im);
        // The server keeps the four fields in this order, each exactly as DataBackup produces it
        // from this device's data.
        assertEquals("bookmark=" + DataBackup.getBookmarks(app) + "&settings=" + DataBackup.getSettings(app)
                + "&adrules=" + DataBackup.getAdRules(app) + "&other=" + DataBackup.getOther(app), backupOnServer("catherine.of.aragon1", "a+b&c=%"));
    }

    @Test
    public void downloadRestoresTheBackupOnAFreshState() throws Exception {
        makeData("<a>saved</a>", true, "banners", "zoom");
        CloudSettings page = loggedIn("dan", "pw");
        // Button ce uploads after confirmation and ends in the im message, the same as the et
        // upload above.
        page.findViewById(R.id.ce).performClick();
        click(dialog(), R.id.ez);
        waitForMessage(R.string.im);

        // Local data is wiped, so anything present after the download comes from the backup.
        makeData("", false, null, null);
        page.findViewById(R.id.cd).performClick();
        click(dialog(), R.id.ez);
        waitForMessage(R.string.hq);
        drain();
        // Building another settings screen applies the downloaded data; the file check below shows
        // the pending_import file is gone afterwards.
        Robolectric.buildActivity(GeneralSettings.class).setup();
        assertEquals("<a>saved</a>", new String(Files.readAllBytes(FileUtils.getBookmarksFile(app).toPath()), StandardCharsets.UTF_8));
        assertTrue(settings.isNightMode());
        assertTrue("the account stays", settings.isLoggedIn());
        BlockDatabase database = new BlockDatabase(app);
        assertEquals("banners.example.com", database.getAllRules().get(0).getUrl());
        assertEquals("zoom()", DataBackup.decode(database.getScripts().get(0).getContent()));
        database.close();
        assertFalse("applied once", new File(app.getFilesDir(), "pending_import").exists());
    }

    @Test
    public void accountDialogLogsIn() throws Exception {
        CloudSettings page = open();
        // Left empty: the server makes no account, and the page stays, logged out
        page.findViewById(R.id.cc).performClick();
        ((ViewGroup) dialog().findViewById(R.id.f4)).getChildAt(0).performClick();
        waitFor(() -> app.getString(R.string.bl).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings.isLoggedIn() || page.isFinishing());
        // The server refuses a request for the empty name, so no account was made.
        assertThrows(IOException.class, () -> backupOnServer("", ""));

        page.findViewById(R.id.cc).performClick();
        ((TextView) dialog().findViewById(R.id.f2)).setText("eve");
        ((TextView) dialog().findViewById(R.id.f3)).setText("pw");
        ((ViewGroup) dialog().findViewById(R.id.f4)).getChildAt(0).performClick();
        waitFor(settings::isLoggedIn);
        assertEquals("eve", ((TextView) page.findViewById(R.id.es)).getText().toString());
    }

    @Test
    public void wrongPasswordUploadIsRefused() {
        CloudSettings page = loggedIn("fay", "pw");
        // Only the stored password changes, so the server refuses the upload and bl is shown.
        settings.setPassword("other");
        page.findViewById(R.id.et).performClick();
        waitForMessage(R.string.bl);
    }

    @Test
    public void emptyBackupSaysSo() {
        CloudSettings page = loggedIn("gus", "pw");
        // With nothing yet uploaded for this user, button er ends in the bl message.
        page.findViewById(R.id.er).performClick();
        waitForMessage(R.string.bl);
    }

    @Test
    public void fetcherKeepsLinesAndGivesEachLoadItsOwnTimeoutWithOrWithoutTheDialog() throws Exception {
        List<String> pages = new ArrayList<>();
        WebPageFetcher fetcher = new WebPageFetcher(open());
        fetcher.setCallback(pages::add);
        try (ServerSocket web = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 seconds, so a fetcher that never connects fails the test
            // instead of hanging it.
            web.setSoTimeout(10000);
            String address = "http://127.0.0.1:" + web.getLocalPort() + "/";
            fetcher.load(address);
            // Content-Length 7 covers "one\ntwo" exactly, three letters, a newline and three
            // letters, and the callback gets the newline unchanged.
            web.accept().getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: 7\r\n\r\none\ntwo".getBytes(StandardCharsets.UTF_8));
            waitFor(() -> !pages.isEmpty());
            assertEquals(List.of("one\ntwo"), pages);

            // No answer: every load of the same fetcher waits its five seconds
            for (int load = 0; load < 2; load++) {
                fetcher.load(address);
                // The connection is accepted but never answered, so only the fetcher's timeout can
                // end the load.
                web.accept();
                Dialog waiting = dialog();
                // Four simulated seconds leave the dialog up; one more brings bp, so each load
                // gets its own full five seconds.
                idle(4);
                assertTrue(waiting.isShowing());
                idle(1);
                waitForMessage(R.string.bp);
            }
            // Without the dialog the connection is cut after ten seconds
            fetcher.setShowProgress(false);
            fetcher.load(address);
            Socket quiet = web.accept();
            quiet.setSoTimeout(2000);
            // After ten simulated seconds the fetcher must have closed the socket: readAllBytes
            // then returns at end of stream, while an open socket times out after 2 seconds and
            // fails the test.
            idle(10);
            quiet.getInputStream().readAllBytes();
        }
    }

    private static void idle(int seconds) {
        // Advances Robolectric's main-looper clock, running everything due within that time,
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void noPendingImportChangesNothing() {
        makeData("<a>mine</a>", true, "mine", null);
        // With no pending_import file, the check leaves settings and rules as they were.
        DataBackup.checkPendingImport(app);
        assertTrue(settings.isNightMode());
        BlockDatabase database = new BlockDatabase(app);
        assertEquals("mine", database.getAllRules().get(0).getTitle());
        database.close();
    }
}
