/*
 * Opens each settings page as a freshly built activity and acts on its views. It then checks the
 * value in the shared AppSettings instance and, on a second freshly opened page, the view that
 * shows it, which is how remembering is proven. Clicks that leave the page are checked through the
 * next started intent, read in order, one per click. The last test calls the default
 * uncaught-exception handler and reads the crash log it writes.
 */
package mark.via.browser;

import static mark.via.browser.TestUtil.click;
import static mark.via.browser.TestUtil.dialog;
import static mark.via.browser.TestUtil.popupItem;
import static mark.via.browser.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mark.via.browser.constants.Constants;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.ui.activity.FileBrowser;
import mark.via.browser.ui.browser.BrowserActivity;
import mark.via.browser.ui.helper.BackupHelper;
import mark.via.browser.ui.setting.AddonsSettings;
import mark.via.browser.ui.setting.AdvancedSettings;
import mark.via.browser.ui.setting.BlockSettings;
import mark.via.browser.ui.setting.CloudSettings;
import mark.via.browser.ui.setting.GeneralSettings;
import mark.via.browser.ui.setting.OperationSettings;
import mark.via.browser.ui.setting.PrivacySettings;
import mark.via.browser.ui.setting.ScriptSettings;
import mark.via.browser.ui.setting.SettingsCatalog;
import mark.via.browser.ui.setting.SkinSettings;

/** Every settings page opens, changes what it says, and remembers it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getInstance(app);

    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Each call takes the next started intent in order, and it must name a component, so this
     * suits only explicit starts.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean checked(Activity activity, int box) {
        return ((CheckBox) activity.findViewById(box)).isChecked();
    }

    @Test
    public void catalogRowsOpenTheirPages() {
        SettingsCatalog catalog = open(SettingsCatalog.class);
        int[] rows = {R.id.bx, R.id.by, R.id.bz, R.id.c0, R.id.c1, R.id.c2};
        Class<?>[] pages = {GeneralSettings.class, SkinSettings.class, PrivacySettings.class,
                AdvancedSettings.class, AddonsSettings.class, ScriptSettings.class};
        for (int i = 0; i < rows.length; i++) {
            catalog.findViewById(rows[i]).performClick();
            assertEquals(pages[i].getName(), started(catalog));
        }
        // The last row starts BrowserActivity on the backup URL and finishes the catalog.
        catalog.findViewById(R.id.c3).performClick();
        Intent backup = shadowOf(catalog).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), backup.getComponent().getClassName());
        assertEquals(BackupHelper.getUrl(catalog), backup.getDataString());
        assertTrue(catalog.isFinishing());
    }

    @Test
    public void generalSettingsAdBlockingFolderAndPages() {
        GeneralSettings general = open(GeneralSettings.class);
        // The ad-block box R.id.c5 starts checked, and clicking the R.id.c4 row turns the setting
        // off.
        assertTrue(checked(general, R.id.c5));
        general.findViewById(R.id.c4).performClick();
        assertFalse(settings.isAdBlockEnabled());

        new File(Constants.EXTERNAL_STORAGE_PATH, "Movies").mkdirs();
        general.findViewById(R.id.c6).performClick();
        // The pick is started for a result with HideFile set, and that same intent opens the
        // FileBrowser.
        Intent pick = shadowOf(general).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("HideFile", false));
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, pick).setup().get();
        ListView list = browser.findViewById(R.id.bd);
        // From index 1 on, every listed entry must be a folder; the Movies entry is clicked, and
        // R.id.be confirms it.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            File entry = (File) list.getAdapter().getItem(i);
            assertTrue("only folders in HideFile mode", entry.isDirectory());
            if (entry.getName().equals("Movies")) list.performItemClick(null, i, i);
        }
        browser.findViewById(R.id.be).performClick();
        // The browser's result intent goes back to the settings page as a RESULT_OK reply to the
        // pick.
        shadowOf(general).receiveResult(pick, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals("Movies", settings.getDownloadPath());
        // New pages show the saved folder in R.id.c7 and the ad-block box still unchecked.
        assertEquals("Movies", ((TextView) open(GeneralSettings.class).findViewById(R.id.c7)).getText().toString());
        assertFalse(checked(open(GeneralSettings.class), R.id.c5));

        // Rows c8, c9 and c_ open the operation, block and cloud pages, in that order.
        int[] rows = {R.id.c8, R.id.c9, R.id.c_};
        Class<?>[] pages = {OperationSettings.class, BlockSettings.class, CloudSettings.class};
        for (int i = 0; i < rows.length; i++) {
            general.findViewById(rows[i]).performClick();
            assertEquals(pages[i].getName(), started(general));
        }
    }

    /**
     * Night mode set through R.id.d2 is saved and shown on reopening. The catalog's R.id.ba
     * background then has colour a8, and the in-page toast text has colour a6.
     */
    @Test
    public void nightModeColoursTheScreensAndToasts() {
        SkinSettings skin = open(SkinSettings.class);
        skin.findViewById(R.id.d2).performClick();
        assertTrue(settings.isNightMode());
        assertTrue(checked(open(SkinSettings.class), R.id.d3));
        SettingsCatalog catalog = open(SettingsCatalog.class);
        assertEquals(app.getColor(R.color.a8), ((ColorDrawable) catalog.findViewById(R.id.ba).getBackground()).getColor());

        OperationSettings operation = open(OperationSettings.class);
        // The long press shows the R.id.e_ toast view inside the page; idling the main looper runs
        // the posted work before it is read.
        operation.findViewById(R.id.ak).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView toast = operation.findViewById(R.id.e_);
        assertEquals(app.getColor(R.color.a6), toast.getCurrentTextColor());
    }

    /**
     * Clicking the R.id.dr row and setting box R.id.du directly both save, and the R.id.dv row
     * stays hidden. A reopened page shows boxes ds and du checked.
     */
    @Test
    public void privacyBoxesSaveAndTheWebRtcRowIsHidden() {
        PrivacySettings privacy = open(PrivacySettings.class);
        privacy.findViewById(R.id.dr).performClick();
        ((CheckBox) privacy.findViewById(R.id.du)).setChecked(true);
        assertTrue(settings.isCookieOptionEnabled());
        assertTrue(settings.isTrackingOptionEnabled());
        assertEquals(View.GONE, privacy.findViewById(R.id.dv).getVisibility());
        PrivacySettings again = open(PrivacySettings.class);
        assertTrue(checked(again, R.id.ds));
        assertTrue(checked(again, R.id.du));
    }

    /**
     * Each of the five rows flips a setting that reads on before, so all read off afterwards, and
     * a reopened page shows boxes bo and bw unchecked; turning cookies back on shows a dialog with
     * R.string.g4.
     */
    @Test
    public void advancedRowsFlipTheirSettingsAndCookiesOnShowTheNotice() {
        AdvancedSettings advanced = open(AdvancedSettings.class);
        for (int row : new int[]{R.id.bn, R.id.bp, R.id.br, R.id.bt, R.id.bv}) {
            advanced.findViewById(row).performClick();
        }
        assertFalse(settings.isHardwareAccelerationEnabled());
        assertFalse(settings.isSaveFormEnabled());
        assertFalse(settings.isJavaScriptEnabled());
        assertFalse(settings.isAutoLoadEnabled());
        assertFalse(settings.isCookieEnabled());
        AdvancedSettings again = open(AdvancedSettings.class);
        assertFalse(checked(again, R.id.bo));
        assertFalse(checked(again, R.id.bw));
        again.findViewById(R.id.bv).performClick();
        assertTrue(settings.isCookieEnabled());
        assertEquals(app.getString(R.string.g4), text(dialog(), R.id.en));
    }

    /**
     * An installed add-on turns on when clicked and stays on after reopening. One that is not
     * installed keeps its flag off and offers a dialog whose confirm opens its store URL, and
     * R.id.bi opens the addon page.
     */
    @Test
    public void addonsFlipWhenInstalledAndOfferTheStoreWhenNot() {
        PackageInfo qr = new PackageInfo();
        qr.packageName = "mark.qrcode";
        shadowOf(app.getPackageManager()).installPackage(qr);
        AddonsSettings addons = open(AddonsSettings.class);
        addons.findViewById(R.id.bl).performClick();
        assertTrue(settings.isAddonEnabled("mark.qrcode"));
        assertTrue(checked(addons, R.id.bm));
        assertTrue(checked(open(AddonsSettings.class), R.id.bm));

        addons.findViewById(R.id.bj).performClick();
        assertFalse("not installed: the flag stays", settings.isAddonEnabled("com.dv.adm.pay"));
        assertFalse(checked(addons, R.id.bk));
        click(dialog(), R.id.ez);
        assertEquals("market://details?id=com.dv.adm.pay", shadowOf(addons).getNextStartedActivity().getDataString());

        addons.findViewById(R.id.bi).performClick();
        assertEquals("http://browser.example/addon/", shadowOf(addons).getNextStartedActivity().getDataString());
    }

    @Test
    public void operationButtonsSlidesAndOptionsAreSaved() {
        OperationSettings operation = open(OperationSettings.class);
        operation.findViewById(R.id.al).performClick();
        ((RadioGroup) popupItem(0).getParent()).check(5);
        // The popup's RadioGroup is checked by view id, and id 5 becomes the saved action of the
        // second button.
        assertEquals(5, settings.getSecondButtonAction());

        operation.findViewById(R.id.aq).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Menu", ((TextView) operation.findViewById(R.id.e_)).getText().toString());
        operation.findViewById(R.id.fd).performClick();
        ((RadioGroup) popupItem(0).getParent()).check(2);
        assertEquals(2, settings.getFifthButtonAction());

        // A drag on R.id.aj opens a choice for a slide: right from x 50 to 250 sets the first
        // slide action, here 3, and left from 250 to 50 sets the second, here 4.
        View bar = operation.findViewById(R.id.aj);
        long now = SystemClock.uptimeMillis();
        // obtain takes down time, event time, action, x, y and meta state; y moves only from 10 to
        // 12, so each drag is horizontal.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 250, 12, 0));
        ((RadioGroup) popupItem(0).getParent()).check(3);
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, 250, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_MOVE, 50, 12, 0));
        ((RadioGroup) popupItem(0).getParent()).check(4);
        assertEquals(3, settings.getFirstSlideAction());
        assertEquals(4, settings.getSecondSlideAction());

        // Clicking rows dl and dn turns on the first and third options and leaves the second off.
        // A reopened page shows boxes dm and do_rr0 checked and dq not.
        operation.findViewById(R.id.dl).performClick();
        operation.findViewById(R.id.dn).performClick();
        assertTrue(settings.isFirstOperationOption());
        assertTrue(settings.isThirdOperationOption());
        assertFalse(settings.isSecondOperationOption());
        OperationSettings again = open(OperationSettings.class);
        assertTrue(checked(again, R.id.dm));
        assertTrue(checked(again, R.id.do_rr0));
        assertFalse(checked(again, R.id.dq));
    }

    @Test
    public void appStartWritesUncaughtExceptionsToTheCrashLog() throws Exception {
        // The default handler is called directly with a test exception, with no real crash
        // involved.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (RuntimeException handedOn) {
            // the handler that was there before may throw it again
        }
        // crash.log in the app's files folder, read as UTF-8, must hold the exception's class name
        // and message.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("IllegalStateException: boom"));
    }
}
