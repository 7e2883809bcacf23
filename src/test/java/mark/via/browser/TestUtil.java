package mark.via.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mark.via.browser.ui.browser.BrowserApp;
import mark.via.browser.ui.browser.HostBlocker;

/** Waiting for the app's background work, and reading its dialogs and popups. */
final class TestUtil {

    /** Runs the main looper until the condition holds, letting background threads post to it. */
    static void waitFor(BooleanSupplier condition) {
        // The ten-second deadline makes a condition that never holds fail the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs whatever background threads posted since the last pass, so the
            // condition sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The pause gives background threads time to post before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until every task handed to the app's executors so far has run. */
    static void drain() {
        // A latch task is queued behind each executor's earlier tasks. The await result is
        // ignored, so after ten seconds the loop moves on without failing.
        for (Executor executor : new Executor[]{BrowserApp.getSingleExecutor(), BrowserApp.getCachedExecutor()}) {
            CountDownLatch done = new CountDownLatch(1);
            executor.execute(done::countDown);
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Idling last delivers what the drained tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the open InputDialog and presses its first button (OK). */
    static void fill(String first, String second) {
        Dialog input = dialog();
        ((TextView) input.findViewById(R.id.f2)).setText(first);
        ((TextView) input.findViewById(R.id.f3)).setText(second);
        ((android.view.ViewGroup) input.findViewById(R.id.f4)).getChildAt(0).performClick();
    }

    /** The latest popup's items (MenuPopup's container or RadioPopup's group). */
    static View popupItem(int index) {
        // Only the latest popup is read. A content view that is not a ViewGroup throws
        // ClassCastException.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        return ((android.view.ViewGroup) content).getChildAt(index);
    }

    /** HostBlocker is one per process: a new app gets a new one. */
    static void resetHostBlocker() throws Exception {
        // If the static field is renamed, NoSuchFieldException is thrown here.
        Field instance = HostBlocker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
