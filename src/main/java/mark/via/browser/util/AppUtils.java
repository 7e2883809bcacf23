/*
 * Static helpers used across the app: a locale test, short toasts, OK and OK/cancel dialogs built
 * on ConfirmDialog, package lookup, the store page, text sharing and a dot counter. The dialogs
 * need an Activity context, because ConfirmDialog casts it.
 */
package mark.via.browser.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

import mark.via.browser.R;
import mark.via.browser.ui.widget.ConfirmDialog;

/**
 * App-wide helpers: locale, toasts, message and confirm dialogs, other apps. No analytics service
 * is part of this build: init, onPageStart and onPageEnd only write a log line.
 */
public final class AppUtils {
    private static final String TAG = "AppUtils";
    /**
     * Shared by every call to getTickText, and it holds 1, 2 or 3 after the first call.
     */
    private static int tick = 0;

    public static boolean isChinese() {
        // The test compares only the language code, so every Chinese locale matches, whatever its
        // region.
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
    }

    public static void init() {
        Log.i(TAG, "app started");
    }

    public static void onPageStart(Context context, String name) {
        Log.d(TAG, "page start: " + name);
    }

    public static void onPageEnd(Context context, String name) {
        Log.d(TAG, "page end: " + name);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showMessageDialog(Context context, String title, String message) {
        // The OK button has no listener, so it only closes the dialog.
        new ConfirmDialog(context).build().setTitle(title).setMessage(message)
                .setPositiveButton(context.getString(R.string.a3), null).show();
    }

    /** The listener runs on OK; cancel only closes the dialog. */
    public static void showConfirmDialog(Context context, String title, String message, View.OnClickListener listener) {
        new ConfirmDialog(context).build().setTitle(title).setMessage(message)
                .setPositiveButton(context.getString(R.string.a3), listener)
                .setNegativeButton(context.getString(R.string.a1), null).show();
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openAppStore(Activity activity, String pkg) {
        try {
            // When no app handles market links, the exception is caught and logged, and nothing
            // opens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void shareText(Context context, String text, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /** A waiting indicator that changes with each call: one, two, then three dots. */
    public static String getTickText() {
        // The tick moves 0→1, 1→2, 2→3 and then 3→1. This gives ".", "..", "..." and then "."
        // again.
        tick = tick % 3 + 1;
        return "...".substring(0, tick);
    }
}
