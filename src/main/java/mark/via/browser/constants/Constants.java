/*
 * Holds app-wide constants that are all computed once, when the class loads: a UTF-8 charset, an
 * empty response for blocking requests, the SDK level, search and home URLs that depend on the
 * locale, and the external storage path.
 */
package mark.via.browser.constants;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import mark.via.browser.util.AppUtils;

@SuppressWarnings ("WeakerAccess")
public final class Constants {

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public static final String UTF8_NAME = UTF8_CHARSET.name();
    // Empty response used to block a request; WebResourceResponse needs API 11
    @SuppressLint ("NewApi")
    public static final Object EMPTY_RESPONSE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new WebResourceResponse("text/plain", UTF8_NAME, new ByteArrayInputStream("".getBytes(UTF8_CHARSET))) : null;

    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    public static final String GOOGLE_SEARCH_URL = "https://www.google.com" + (Locale.getDefault().getCountry().equalsIgnoreCase("cn") ? ".hk" : "") + "/search?q=";
    public static final String YOUTUBE_DOWNLOADER_URL = "http://youtube.online-downloader.com/" + (AppUtils.isChinese() ? "-Chinese" : "");
    // Both this URL and the downloader URL use AppUtils.isChinese() at class load, so a later
    // language change does not update them.
    public static final String DEFAULT_HOME_URL = AppUtils.isChinese() ? "https://m.baidu.com/?tn=&from=1011440l" : "https://www.google.com/";

    // The absolute path is read once at class load and kept for the life of the class.
    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
}
