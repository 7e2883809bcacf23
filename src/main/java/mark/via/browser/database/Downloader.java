/*
 * Decides whether a web download is handed to another app or saved to storage, then builds and
 * starts the save. openOrDownload first offers non-attachment responses to an external viewer and
 * falls back to downloadFile. downloadFile picks a file name, checks external storage, escapes the
 * name part of the URL and chooses a destination folder. It then adds cookies and notification
 * settings, and passes the request to DownloadThread when the mime type is null, or otherwise to
 * the system DownloadManager on a background executor.
 */
package mark.via.browser.database;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.File;

import mark.via.browser.R;
import mark.via.browser.constants.Constants;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.ui.browser.BrowserApp;
import mark.via.browser.ui.browser.DownloadFileName;
import mark.via.browser.ui.browser.DownloadThread;
import mark.via.browser.util.AppUtils;

public class Downloader {

    /**
     * Only the first 10 characters of the disposition are compared, ignoring case: "Attachment;
     * filename=a.zip" goes straight to download, while null, "inline" or any shorter value first
     * tries a viewer.
     */
    public static void openOrDownload(final Activity activity, final String url,
                                      final String userAgent, final String contentDisposition,
                                      final String mimetype, final String givenName) {

        // if the content disposition says attachment, then don't try
        // and open in the browser.
        if (contentDisposition == null
                || !contentDisposition.regionMatches(true, 0, "attachment", 0, 10)) {
            // query the package manager to make sure there's an Activity that can
            // handle this request
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                // The intent counts as self-resolved only when both package and class match this
                // activity, so another activity in the same package still receives it.
                ComponentName componentName = activity.getComponentName();

                // If we resolved to ourselves, we don't want to attempt to
                // load the url only to try and download it again.
                if (!componentName.getPackageName().equals(resolveInfo.activityInfo.packageName)
                        || !componentName.getClassName().equals(resolveInfo.activityInfo.name)) {
                    // someone (other than us) knows how to handle this mime
                    // type with this scheme, don't download.
                    try {
                        activity.startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException | SecurityException ex) {
                        // Best behavior is to fall back to a download in this
                        // case
                    }
                }
            }
        }
        // Reached for attachments, for types no activity claims, when the intent resolves to this
        // activity, or when startActivity throws.
        downloadFile(activity, url, userAgent, contentDisposition, mimetype, givenName);
    }

    /**
     * Percent-escapes '[', ']' and '|' with their lowercase hex codes, so "a[1]|b" becomes
     * "a%5b1%5d%7cb". The first scan lets the common case return the input unchanged without
     * building a new string.
     */
    private static String encodeBrackets(String s) {
        final char[] chars = s.toCharArray();
        boolean needEncoding = false;
        for (char c : chars) {
            if (c == '[' || c == ']' || c == '|') {
                needEncoding = true;
                break;
            }
        }
        if (!needEncoding) {
            return s;
        }
        StringBuilder sb = new StringBuilder("");
        for (char c : chars) {
            if (c == '[' || c == ']' || c == '|') {
                sb.append('%');
                sb.append(Integer.toHexString(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A non-null givenName overrides the file name guessed from the URL, disposition and mime type.
     */
    private static void downloadFile(final Activity activity, final String url,
                                     final String userAgent, final String contentDisposition,
                                     final String mimetype, final String givenName) {
        // The same filename serves as both the destination file name and the notification title.
        final String filename;
        if (givenName != null) {
            filename = givenName;
        } else {
            filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        }

        // Any state other than MEDIA_MOUNTED aborts with a dialog. MEDIA_SHARED gets its own title
        // and message, and every other state gets the second pair.
        final String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            int title;
            int msg;

            if (state.equals(Environment.MEDIA_SHARED)) {
                title = R.string.d0;
                msg = R.string.d1;
            } else {
                title = R.string.cx;
                msg = R.string.cy;
            }

            AppUtils.showMessageDialog(activity, activity.getString(title), activity.getString(msg));
            return;
        }

        // Only the name returned by DownloadFileName is escaped. If constructing or renaming it
        // throws anything, the method returns without telling the user.
        DownloadFileName name = null;
        try {
            name = new DownloadFileName(url);
            name.setName(encodeBrackets(name.getName()));
        } catch (Exception e) {
            return;
        }
        final String encodedUrl = name.toString();
        final DownloadManager.Request request;
        try {
            // DownloadManager.Request throws IllegalArgumentException for URIs it cannot fetch,
            // such as schemes other than http or https. That case shows a toast and stops.
            request = new DownloadManager.Request(Uri.parse(encodedUrl));
        } catch (IllegalArgumentException e) {
            AppUtils.showToast(activity, activity.getString(R.string.bc));
            return;
        }

        request.setMimeType(mimetype);

        final String path = AppSettings.getInstance(activity).getDownloadPath();
        // The preference path is relative to external storage; the file goes into that folder,
        // whichever it is, as a file Uri.
        final File storage = new File(Constants.EXTERNAL_STORAGE_PATH + "/" + path);
        if (storage.exists()) {
            request.setDestinationUri(Uri.fromFile(new File(storage, filename)));
        } else {
            // Fall back to the public downloads directory if the folder can't be created
            boolean result = false;
            try {
                result = storage.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block also runs when mkdirs throws, and result then stays false. A
                // failed or thrown creation therefore always saves into the public Downloads
                // directory.
                if (result) request.setDestinationUri(Uri.fromFile(new File(storage, filename)));
                else request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            }
        }


        // Media scanning and the completed-notification mode need API 11; older devices get only
        // the running notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
        }

        request.setTitle(filename);
        request.setDescription(url);
        // Cookies are read from the WebView cookie store for this URL, so the download carries the
        // page's session.
        final String cookies = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("cookie", cookies);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request
                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        } else {
            request.setShowRunningNotification(true);
        }

        // With no mime type, DownloadThread receives the cookies and user agent along with the
        // request. An empty URL returns early, before the confirmation toast.
        if (mimetype == null) {
            if (TextUtils.isEmpty(encodedUrl)) {
                return;
            }
            new DownloadThread(activity, request, encodedUrl, cookies, userAgent, filename).start();
        } else {
            final DownloadManager manager =
                    (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The enqueue runs on the shared cached executor rather than the UI thread. Failures
            // there are only logged, so the toast below is shown either way.
            BrowserApp.getCachedExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (manager != null) {
                            manager.enqueue(request);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        AppUtils.showToast(activity, activity.getString(R.string.cz));
    }
}
