/*
 * Captures a WebView as a bitmap, saves it, and reports where it was saved. onPreExecute shows a
 * non-cancelable progress dialog and reads the toolbar height, the scaled content height and the
 * page title on the UI thread. doInBackground captures and saves the bitmap using those values.
 * onPostExecute dismisses the dialog and shows a toast with either the path or a failure message.
 */
package mark.via.browser.snapshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.webkit.WebView;

import mark.via.browser.R;
import mark.via.browser.ui.widget.TimerDialog;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.IntentUtils;
import mark.via.browser.util.ThemeUtils;

public class ScreenshotTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private TimerDialog progressDialog;
    private final WebView webView;
    private final boolean fullPage;
    private int toolbarHeight;
    private float scaledHeight;
    private String pageTitle;
    private String savedPath;

    public ScreenshotTask(Context context, WebView webView, boolean fullPage) {
        this.context = context;
        this.progressDialog = new TimerDialog(context);
        this.webView = webView;
        this.fullPage = fullPage;
        this.toolbarHeight = 0;
        this.scaledHeight = 0;
        this.pageTitle = null;
        this.savedPath = null;
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = new TimerDialog(context);
        progressDialog.build();
        progressDialog.setTitleText(context.getString(R.string.ad));
        progressDialog.setMessageText(context.getString(R.string.i_));
        progressDialog.setCancelable(false);
        progressDialog.show();
        this.toolbarHeight = ThemeUtils.getToolbarHeight(context);
        // Content height is multiplied by the display scale, so 1500 × 2.0 gives 3000. These
        // WebView reads happen here because WebView must be used from the UI thread.
        this.scaledHeight = webView.getContentHeight() * ThemeUtils.getScale(context);
        this.pageTitle = webView.getTitle();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Bitmap bmp;
            // When fullPage is true, captureVisible gets the toolbar height, the scaled height and
            // an RGB_565 config; otherwise capturePage gets only the WebView.
            if (fullPage) {
                bmp = IntentUtils.captureVisible(webView, toolbarHeight, scaledHeight,
                        false, Bitmap.Config.RGB_565);
            } else {
                bmp = IntentUtils.capturePage(webView);
            }
            if (bmp != null) {
                savedPath = IntentUtils.saveBitmap(context, bmp, pageTitle);
            } else {
                savedPath = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            savedPath = null;
        }

        // A null bitmap, a thrown exception and an empty path all count as failure.
        return savedPath != null && !savedPath.isEmpty();

    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            AppUtils.showToast(context, context.getString(R.string.i9) + savedPath);
        } else {
            AppUtils.showToast(context, context.getString(R.string.i8));
        }
    }
}
