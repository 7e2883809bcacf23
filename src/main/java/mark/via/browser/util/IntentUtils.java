package mark.via.browser.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import mark.via.browser.constants.Constants;
import mark.via.browser.ui.browser.BrowserActivity;

public final class IntentUtils {

    /** "https://user@ads.example.com:8080/a?b" gives "ads.example.com"; never null. */
    public static String extractHost(String url) {
        // Null gives "". No path returns null.
        if (url == null) return "";
        // A scheme is stripped only when "://" is present. For "mailto:x", the ':' step below
        // returns "mailto".
        String host = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
        for (char end : new char[]{'/', '?', '#'}) {
            if (host.indexOf(end) >= 0) host = host.substring(0, host.indexOf(end));
        }
        // When there is no '@', lastIndexOf gives -1, so +1 keeps the whole string.
        host = host.substring(host.lastIndexOf('@') + 1);
        return host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
    }

    /**
     * The registrable domain: "ads.example.com" gives "example.com", "a.example.co.uk" gives
     * "example.co.uk". With keepSubdomains the whole host is returned.
     */
    public static String extractDomain(String url, boolean keepSubdomains) {
        String host = extractHost(url);
        String[] labels = host.split("\\.");
        // IPv4 addresses and hosts of one or two labels come back whole.
        if (keepSubdomains || labels.length <= 2 || host.matches("[0-9.]+")) return host;
        // A two-letter country code after a generic label ("co.uk", "com.cn") takes three labels
        int keep = labels[labels.length - 1].length() == 2
                && labels[labels.length - 2].matches("com|net|org|gov|edu|co|ac") ? 3 : 2;
        // "a.example.co.uk" has 4 labels and keeps 3, starting from index 1.
        StringBuilder domain = new StringBuilder(labels[labels.length - keep]);
        for (int i = labels.length - keep + 1; i < labels.length; i++) domain.append('.').append(labels[i]);
        return domain.toString();
    }

    /** Opens the url in this browser. */
    public static void openUrl(Context context, String url) {
        // The explicit component opens this browser even when other apps handle the URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, BrowserActivity.class));
    }

    /** 0 = no connection, else the connected network's type plus one. */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // TYPE_MOBILE (0) gives 1 and TYPE_WIFI (1) gives 2.
        return info == null || !info.isConnected() ? 0 : info.getType() + 1;
    }

    /** The whole page: at least minHeight tall, else as tall as its content. */
    public static Bitmap captureVisible(WebView webView, int minHeight, float contentHeight, boolean hasAlpha, Bitmap.Config config) {
        // contentHeight is truncated. capturePage passes 0, so the view's own height is used.
        int height = Math.max(minHeight, (int) contentHeight);
        // A view that is not laid out yet gives null.
        if (webView.getWidth() <= 0 || height <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), height, config);
        bitmap.setHasAlpha(hasAlpha);
        webView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** What the WebView shows now. */
    public static Bitmap capturePage(WebView webView) {
        // ARGB_8888 takes 4 bytes per pixel: 1080×1920 is about 8.3 MB.
        return captureVisible(webView, webView.getHeight(), 0, true, Bitmap.Config.ARGB_8888);
    }

    /** Writes a PNG to Pictures/Screenshots under external storage; its path, or null. */
    public static String saveBitmap(Context context, Bitmap bitmap, String title) {
        File dir = new File(Constants.EXTERNAL_STORAGE_PATH, "Pictures/Screenshots");
        // "a/b: c" becomes "a_b_c_<millis>.png". The time keeps repeated titles from sharing a
        // name.
        String name = (title == null || title.isEmpty() ? "page" : title.replaceAll("[\\\\/:*?\"<>|\\s]+", "_"))
                + "_" + System.currentTimeMillis() + ".png";
        File file = new File(dir, name);
        // The folder is created when missing. If it cannot be created, the result is null.
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? file.getAbsolutePath() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
