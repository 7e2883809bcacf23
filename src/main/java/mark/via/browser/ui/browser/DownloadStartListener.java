/*
 * Passes each WebView download request straight to Downloader.openOrDownload with its URL, user
 * agent and headers unchanged.
 */
package mark.via.browser.ui.browser;

import android.app.Activity;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import mark.via.browser.database.Downloader;

/**
 * WebView download hook that guesses a file name and hands the download to Downloader.
 */
public class DownloadStartListener implements DownloadListener {
    private final Activity activity;

    public DownloadStartListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // URLUtil builds the name from Content-Disposition when that header is present, and
        // otherwise from the URL, using the MIME type to pick an extension.
        final String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        Downloader.openOrDownload(activity, url, userAgent, contentDisposition, mimetype, fileName);
    }
}
