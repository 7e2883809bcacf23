/*
 * Robolectric tests that build each widget on a plain activity, act on it the way a user would,
 * and check the outcome. They find views by resource id through the TestUtil helpers, and they
 * advance the paused main looper's clock with idle so that delayed posts, timers and animations
 * run.
 */
package mark.via.browser;

import static mark.via.browser.TestUtil.dialog;
import static mark.via.browser.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mark.via.browser.ui.widget.InputDialog2;
import mark.via.browser.ui.widget.MultiChoiceDialog;
import mark.via.browser.ui.widget.ProgressBarAnimator;
import mark.via.browser.ui.widget.SwipeDismissTouchListener;
import mark.via.browser.ui.widget.TimerDialog;
import mark.via.browser.ui.widget.toast.ItemDialog;
import mark.via.browser.util.FileUtils;

/** The widgets and helpers that no screen uses yet work as called. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own created,
     * started and resumed activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle(int millis) {
        // This advances the main looper's clock by millis and runs everything that falls due in
        // that time; idle(0) runs only what is due now, such as a pending layout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void inputDialog2PassesTheTrimmedTextAndCloses() {
        List<String> got = new ArrayList<>();
        // The input starts with spaces on both sides so the test can check that the callback
        // receives it trimmed to "tab one".
        InputDialog2 input = new InputDialog2(activity).build().setTitle("Rename").setInput("Name", "  tab one ")
                .setConfirm("OK", got::add);
        input.showAt(40, 300);
        Dialog shown = dialog();
        // The x given to showAt has to land in the dialog window's layout attributes.
        assertEquals(40, shown.getWindow().getAttributes().x);
        assertEquals("Rename", text(shown, R.id.f7));
        assertEquals("Name", ((TextView) shown.findViewById(R.id.f8)).getHint().toString());
        shown.findViewById(R.id.f9).performClick();
        assertEquals(List.of("tab one"), got);
        assertFalse(shown.isShowing());

        // A whitespace-only input trims to empty, so confirming it must not call back, and got
        // keeps its single entry.
        new InputDialog2(activity).build().setInput("Name", "   ").setConfirm("OK", got::add).showAt(0, 0);
        dialog().findViewById(R.id.f9).performClick();
        assertEquals("empty text is not passed", 1, got.size());
    }

    @Test
    public void multiChoiceDialogPassesALeadingOneThenABitABox() {
        // A one-element array lets the lambda store the result that the test reads afterwards.
        int[] got = new int[1];
        new MultiChoiceDialog(activity).build().setTitle("Clear")
                .setMultiChoice(new String[]{"History", "Cookies", "Cache"}, new boolean[]{false, true}, "OK", (d, which) -> got[0] = which)
                .show();
        ViewGroup boxes = dialog().findViewById(R.id.f_);
        // Three labels give four children, a leading child and then one box per label, so the
        // boxes are at indexes 1 to 3.
        assertEquals(4, boxes.getChildCount());
        assertFalse(((CheckBox) boxes.getChildAt(1)).isChecked());
        assertTrue(((CheckBox) boxes.getChildAt(2)).isChecked());
        assertEquals("Cache", ((CheckBox) boxes.getChildAt(3)).getText().toString());
        ((CheckBox) boxes.getChildAt(1)).setChecked(true);
        dialog().findViewById(R.id.ez).performClick();
        // The value is a leading 1 followed by one bit per box in order, with the last box in the
        // lowest bit: 1, then History 1, Cookies 1 and Cache 0 make 0b1110.
        assertEquals(0b1110, got[0]);

        String[] ten = new String[10];
        Arrays.fill(ten, "Box");
        MultiChoiceDialog tenBoxes = new MultiChoiceDialog(activity).build().setMultiChoice(ten, new boolean[]{true}, "OK", (d, which) -> got[0] = which);
        // The same dialog is shown twice, and each confirm must give the same value, so reshowing
        // must not add bits.
        for (int shown = 0; shown < 2; shown++) {
            tenBoxes.show();
            dialog().findViewById(R.id.ez).performClick();
            // Ten boxes with only the first checked give 1, then 1, then nine zeros, which is
            // 0b11000000000.
            assertEquals(0b11000000000, got[0]);
        }
    }

    @Test
    public void swipeDismissesPastHalfPutsBackShortDragsAndReportsTheEdge() {
        View row = new View(activity);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(row, new FrameLayout.LayoutParams(400, 100));
        activity.setContentView(parent);
        // Running the layout first gives the row its 400 px width, which the half-width rule
        // needs.
        idle(0);
        List<String> calls = new ArrayList<>();
        SwipeDismissTouchListener listener = new SwipeDismissTouchListener(row, "tab", 40, new SwipeDismissTouchListener.DismissCallback() {
            public boolean canSwipe(Object token) { return true; }
            public void onEdgeRelease() { calls.add("edge"); }
            public void onDismissed(View view, Object token) { calls.add("dismissed " + token); }
        });
        // A drag of 90 px is under half of 400, so the row slides back to translation 0 and no
        // callback runs.
        drag(listener, row, 10, 100);
        idle(1000);
        assertEquals(0f, row.getTranslationX(), 0.01f);
        assertEquals(List.of(), calls);
        // A drag of 290 px is past 200, so the row is dismissed with its token "tab".
        drag(listener, row, 10, 300);
        idle(1000);
        assertEquals(List.of("dismissed tab"), calls);
        // Lifted in the edge strip, a swipe is still a swipe
        drag(listener, row, 10, 380);
        idle(1000);
        assertEquals(List.of("dismissed tab", "dismissed tab"), calls);

        long now = SystemClock.uptimeMillis();
        // An UP with no drag before it, at x 390 near the right end of the row, must report only
        // onEdgeRelease.
        listener.onTouch(row, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 390, 50, 0));
        assertEquals(List.of("dismissed tab", "dismissed tab", "edge"), calls);
    }

    @Test
    public void itemDialogsActionSkipsItsDismissListener() {
        List<String> calls = new ArrayList<>();
        new ItemDialog(activity, "Tab closed", "Undo", v -> calls.add("undo"), v -> calls.add("dismissed"));
        idle(0);
        // This clicks the action view that ItemDialog placed in the activity's layout; the
        // following idle lets any dismissal run.
        activity.findViewById(R.id.fd).performClick();
        idle(1000);
        assertEquals(List.of("undo"), calls);
    }

    private static void drag(View.OnTouchListener listener, View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        // All three events use y 50, so only the x movement counts.
        listener.onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 50, 0));
        // slow enough not to count as a fling
        listener.onTouch(view, MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, to, 50, 0));
        // the dragged view gets the touch in its own, moved, coordinates
        MotionEvent up = MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, to, 50, 0);
        // This shifts the UP by the row's current translation: with a translation of t, the UP
        // arrives at to minus t, as the touch system would deliver it.
        up.offsetLocation(-view.getTranslationX(), 0);
        listener.onTouch(view, up);
    }

    @Test
    public void fileUtilsNamesPathsDeletesAndWrites() throws Exception {
        // Only the part from the last dot is returned, dot included, and a name without a dot
        // gives "".
        assertEquals(".gz", FileUtils.getFileExtension(new File("a.tar.gz")));
        assertEquals("", FileUtils.getFileExtension(new File("README")));
        assertEquals("/sdcard/a b.txt", FileUtils.getPathFromUri(activity, Uri.fromFile(new File("/sdcard/a b.txt"))));
        // A content URI whose authority no provider serves gives null rather than a path.
        assertNull(FileUtils.getPathFromUri(activity, Uri.parse("content://nobody/1")));
        assertEquals("/sdcard/a b.txt", FileUtils.resolveUriPath(activity, Uri.fromFile(new File("/sdcard/a b.txt"))));
        // A document id without a type, as a download's, is no image
        ComponentName documents = new ComponentName(activity, "Documents");
        // This registers a provider that answers the documents interface, so the URI built below
        // counts as a document URI.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "documents.example";
        provider.packageName = documents.getPackageName();
        provider.name = documents.getClassName();
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(activity.getPackageManager()).addIntentFilterForProvider(documents, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        assertEquals("", FileUtils.resolveUriPath(activity, DocumentsContract.buildDocumentUri("documents.example", "1234")));

        // The bookmarks file must already exist as a regular file when it is handed out.
        File bookmarks = FileUtils.getBookmarksFile(activity);
        assertTrue(bookmarks.isFile());
        FileUtils.writeStringToFile("<a>é</a>", bookmarks);
        // The é is read back as UTF-8, so the write must encode it as UTF-8.
        assertEquals("<a>é</a>", new String(Files.readAllBytes(bookmarks.toPath()), StandardCharsets.UTF_8));

        // A nested directory holding a file checks that deleteRecursively empties the directories
        // before removing them and reports success.
        File tree = new File(activity.getCacheDir(), "tree/inner");
        tree.mkdirs();
        FileUtils.writeStringToFile("x", new File(tree, "leaf.txt"));
        assertTrue(FileUtils.deleteRecursively(tree.getParentFile()));
        assertFalse(tree.getParentFile().exists());
    }

    @Test
    public void timerDialogTicksAndProgressBarFadesOutAtTheEnd() {
        TimerDialog timer = new TimerDialog(activity).build().setTitleText("Uploading").setMessageText("Please wait");
        timer.show();
        Dialog shown = dialog();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.ex).getVisibility());
        idle(1000);
        String first = text(shown, R.id.en);
        idle(1000);
        // The text shown in R.id.en must change between the first and second second.
        assertFalse("the waiting text changes", first.equals(text(shown, R.id.en)));
        timer.dismiss();
        assertFalse(timer.isShowing());

        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The bar starts GONE to show that setProgress makes it visible again.
        bar.setVisibility(View.GONE);
        ProgressBarAnimator animator = new ProgressBarAnimator(bar);
        animator.setProgress(30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(500);
        assertEquals(30, bar.getProgress());
        animator.setProgress(100);
        // Reaching 100 makes the bar fade out within 500 ms, and it is then GONE with its progress
        // reset to 0.
        idle(500);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
    }
}
