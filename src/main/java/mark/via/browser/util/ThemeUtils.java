/*
 * Applies the day or night theme and title-bar colour from AppSettings, and converts between dp
 * and screen pixels. getDialogWidth sets the width of ConfirmDialog and InputDialog. Night mode is
 * read from settings on each call, so a change takes effect on the next apply.
 */
package mark.via.browser.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import mark.via.browser.R;
import mark.via.browser.preference.AppSettings;

/**
 * Day or night theme, title bar colour and screen measures.
 */
public final class ThemeUtils {

    /** Must run before setContentView. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(AppSettings.getInstance(activity).isNightMode() ? R.style.e : R.style.d);
    }

    public static void applyTitleBar(View titleBar) {
        boolean night = AppSettings.getInstance(titleBar.getContext()).isNightMode();
        titleBar.setBackgroundColor(ResourceUtil.getColor(titleBar.getContext(), night ? R.color.a8 : R.color.a7));
    }

    public static int getToolbarHeight(Context context) {
        return (int) ResourceUtil.getDimension(context, R.dimen.n);
    }

    public static float getScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds the result to the nearest pixel. For example, 5 dp
        // at a density of 2.75 gives 13.75 + 0.5 = 14.25, which becomes 14.
        return (int) (dp * getScale(context) + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The screen width less a 24 dp margin each side, and at most 360 dp. */
    public static int getDialogWidth(Context context) {
        // Example: a 1080 px screen at a density of 3 gives min(1080 − 144, 1080), which is 936
        // px.
        return Math.min(getScreenWidth(context) - dpToPx(context, 48), dpToPx(context, 360));
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // This is the top edge of the window's visible frame, which is the space the status bar
        // takes above it.
        return frame.top;
    }

    public static void shake(View view) {
        TranslateAnimation animation = new TranslateAnimation(0, dpToPx(view.getContext(), 8), 0, 0);
        // Four sine cycles within 400 ms move the view up to 8 dp to each side, and it ends where
        // it started.
        animation.setInterpolator(new CycleInterpolator(4));
        animation.setDuration(400);
        view.startAnimation(animation);
    }
}
