package mark.via.browser.ui.helper;

import android.content.Context;

/**
 * Holds no state; only static lookups.
 */
public final class BackupHelper {

    /** The backup page on the browser's site. */
    public static String getUrl(Context context) {
        return "http://browser.example/backup.html";
    }
}
