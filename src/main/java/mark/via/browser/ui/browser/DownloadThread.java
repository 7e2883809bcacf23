/*
 * Runs before a DownloadManager download starts. It opens an HTTP connection to the URL to read
 * its Content-Type and Content-Disposition, uses them to correct the request's MIME type and to
 * choose a file name in public Downloads, and then enqueues the request. The connection is closed
 * before the request is enqueued.
 */
package mark.via.browser.ui.browser;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {
    private final DownloadManager.Request request;
    private final String url;
    private final String cookie;
    private final String userAgent;
    private final String fileName;
    private final Context appContext;

    public DownloadThread(Context context, DownloadManager.Request request, String url, String cookie, String userAgent, String fileName) {
        // Keeps only the application context, so the running thread does not hold on to an
        // activity.
        this.appContext = context.getApplicationContext();
        this.request = request;
        this.url = url;
        this.cookie = cookie;
        this.userAgent = userAgent;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        String mimetype = null;
        String contentDisposition = null;
        try {
            final URL uri = new URL(url);
            connection = (HttpURLConnection) uri.openConnection();
            // Cookie and user agent are sent only when a cookie is given.
            if(cookie != null && !cookie.isEmpty()) {
                connection.addRequestProperty("Cookie", cookie);
                connection.setRequestProperty("User-Agent", userAgent);
            }
            connection.connect();
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                mimetype = connection.getHeaderField("Content-Type");
                if(mimetype != null) {
                    // Drops any parameters, e.g. "text/html; charset=utf-8" becomes "text/html".
                    final int position = mimetype.indexOf(';');
                    if(position != -1) {
                        mimetype = mimetype.substring(0, position);
                    }
                }
                final String disposition = connection.getHeaderField("Content-Disposition");
                if(disposition != null) {
                    contentDisposition = disposition;
                }
            }
        } catch (IllegalArgumentException | IOException ignored) {
        } finally{
            if(connection != null) {
                connection.disconnect();
            }
        }

        // A failed probe or a non-200 response leaves mimetype null, and the request is then
        // enqueued with its destination and type unchanged.
        if(mimetype != null) {
            // Generic types are replaced by one derived from the URL's extension, e.g. a URL
            // ending in .pdf yields application/pdf. An unknown extension leaves the request as it
            // was.
            if(mimetype.equalsIgnoreCase("text/plain") || mimetype.equalsIgnoreCase("application/octet-stream")) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if(mimeTypeFromExtension != null) {
                    request.setMimeType(mimeTypeFromExtension);
                }
            }
            // A name passed to the constructor takes precedence over one guessed from the headers.
            final String guessName = this.fileName == null ? URLUtil.guessFileName(url, contentDisposition, mimetype) : this.fileName;
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessName);
        }

        final DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if(manager != null) {
            try {
                manager.enqueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
