/*
 * Reacts to three broadcasts: a finished download shows a toast, a tap on a download notification
 * opens the system downloads screen, and a connectivity change asks the browser to refresh.
 */
package mark.via.browser.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import mark.via.browser.R;
import mark.via.browser.ui.browser.BrowserCallbacks;
import mark.via.browser.util.AppUtils;

public class BrowserBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The connectivity branch casts the context to BrowserCallbacks, so that branch works only
        // when the receiver is registered from such a context.
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            AppUtils.showToast(context, context.getResources().getString(R.string.cv));
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent intent_download = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // NEW_TASK is set because a receiver's context need not be an activity. If no activity
            // handles the intent, the error is only logged.
            intent_download.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent_download);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ((BrowserCallbacks) context).onRefresh();
        }
    }

}
