/*
 * Runs one page request at a time per instance, with GET, or POST when post data is set, and
 * passes the text to a PageCallback or shows a message. load marks the run as loading, resets the
 * tick count, then either shows the dialog, starts the timer and starts the worker, or at once
 * queues code 113. The worker and the timer both send to messageHandler. Whichever message is
 * handled first clears loading, which also stops the timer from rescheduling. Set postData,
 * showProgress and callback before load, because the worker and the handler read them while the
 * run is going.
 */
package mark.via.browser.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import mark.via.browser.R;
import mark.via.browser.constants.Constants;
import mark.via.browser.ui.browser.BrowserApp;
import mark.via.browser.ui.widget.TimerDialog;

/**
 * Downloads one page on a background executor and reports the result on the main thread through
 * messageHandler, using what codes 111 to 114. A once-per-second timer enforces an overall
 * timeout, with or without the progress dialog.
 */
public class WebPageFetcher {

    private final Context context;
    /**
     * The cast throws ClassCastException in the constructor if the context is not an Activity.
     */
    private final Activity activity;
    /**
     * Written by the worker thread, then trimmed and stripped by the handler on its thread.
     */
    private String html;
    /**
     * Timer ticks since load, one per second.
     */
    private int elapsedSeconds = 0;
    private int timeoutSeconds;
    private PageCallback callback;
    private TimerDialog dialog;
    private boolean showProgress;
    /**
     * Kept in a field so the timer can disconnect a request that is taking too long.
     */
    private HttpURLConnection connection;
    /**
     * Null means GET, any other value means POST with this body.
     */
    private String postData;
    /**
     * True from load until the handler takes its first message; it also tells the timer to keep
     * ticking.
     */
    private boolean loading;

    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the first result of a load counts: a page or failure after the timeout is dropped.
            if (!loading) return;
            loading = false;
            if (showProgress) {
                dialog.dismiss();
            }
            switch (msg.what) {
                // page loaded
                case 111:
                    if (callback != null) {
                        // Every meta tag is stripped before the callback sees the page, also one
                        // that spans lines.
                        html = html.trim();
                        html = html.replaceAll("(?s)<meta.*?>", "");
                        html = html.trim();
                        callback.onPageLoaded(html);
                    } else if (showProgress) {
                        // With no callback, a loaded page is only reported in a dialog, and with
                        // showProgress off nothing is shown.
                        AppUtils.showMessageDialog(activity, context.getResources().getString(R.string.co), context.getResources().getString(R.string.i7));
                    }
                    break;
                // response code other than 200
                case 112:
                    if (showProgress) {
                        AppUtils.showMessageDialog(activity, context.getResources().getString(R.string.co), context.getResources().getString(R.string.bl));
                    }
                    break;
                // no network or timed out
                case 113:
                    if (showProgress) {
                        AppUtils.showMessageDialog(activity, context.getResources().getString(R.string.co), context.getResources().getString(R.string.bp));
                    }
                    break;
                case 114:
                    // Unlike the other codes, this shows a toast whether or not showProgress is
                    // set.
                    AppUtils.showToast(context, R.string.f1);
                    break;
            }
        }

    };

    /**
     * The dialog is built here even if showProgress is later turned off.
     */
    public WebPageFetcher(Context context) {
        this.context = context;
        this.activity = (Activity) context;
        this.showProgress = true;
        initDialog();
        this.timeoutSeconds = 5;
    }

    /**
     * Without a dialog the timeout is 10 seconds instead of 5.
     */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        if (this.showProgress) {
            this.timeoutSeconds = 5;
        } else {
            this.timeoutSeconds = 10;
        }
    }

    private void initDialog() {
        dialog = new TimerDialog(context);
        dialog.build();
        dialog.setTitleText(context.getString(R.string.i_));
        // Not cancelable, so only the handler's dismiss closes it.
        dialog.setCancelable(false);
    }

    /** Sends the data as a form body (POST), so that it is not in the address. */
    public void setPostData(String postData) {
        this.postData = postData;
    }

    public void setCallback(PageCallback callback) {
        this.callback = callback;
    }

    /**
     * loading must be set first, or the handler would drop the 113 sent on the no-network path.
     * removeCallbacks stops a timer left from an earlier load, so only one timer runs at a time.
     */
    public void load(String address) {
        loading = true;
        elapsedSeconds = 0;
        timerHandler.removeCallbacks(timeoutRunnable);
        // A network type of 0 skips the request and the dialog and reports 113.
        if (IntentUtils.getNetworkType(context) != 0) {
            if (showProgress) {
                dialog.show();
            }
            // With a 5-second timeout the fifth tick, about five seconds after load, ends the run.
            timerHandler.postDelayed(timeoutRunnable, 1000);
            fetchPage(address);
        } else {
            Message msg = new Message();
            msg.what = 113;
            msg.obj = "";
            messageHandler.sendMessage(msg);
        }
    }

    private void fetchPage(final String address) {
        BrowserApp.getSingleExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(address);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(postData == null ? "GET" : "POST");
                    // This bounds each read only; connect time and total time rely on the timer.
                    connection.setReadTimeout(3000);
                    if (postData != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // The body goes out before getResponseCode, which completes the request
                        // and reads the status.
                        connection.getOutputStream().write(postData.getBytes(Constants.UTF8_CHARSET));
                    }
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), Constants.UTF8_CHARSET));
                        String line;
                        StringBuilder response = new StringBuilder();
                        // readLine drops line terminators and a '\n' is added after each line, so
                        // "a\r\nb" becomes "a\nb\n".
                        while ((line = br.readLine()) != null) {
                            response.append(line).append('\n');
                        }
                        br.close();
                        html = new String(response.toString().getBytes(Constants.UTF8_CHARSET), Constants.UTF8_NAME);
                        Message msg = new Message();
                        msg.what = 111;
                        msg.obj = html;
                        messageHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 112;
                        msg.obj = "";
                        messageHandler.sendMessage(msg);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Message msg = new Message();
                    msg.what = 113;
                    msg.obj = "";
                    messageHandler.sendMessage(msg);
                } finally {
                    // Runs on success and failure alike, so the connection is released either way.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Bound to the constructing thread's looper, like messageHandler, so ticks run there.
     */
    private final Handler timerHandler = new Handler();

    /**
     * Trace with timeoutSeconds 5: ticks 1 to 4 reschedule, and tick 5 reaches 5 and gives up. If
     * loading is already false, a tick does nothing and the chain ends.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (loading) {
                elapsedSeconds++;
                if (elapsedSeconds < timeoutSeconds) {
                    timerHandler.postDelayed(this, 1000);
                } else {
                    // Disconnecting ends the worker's pending I/O. Whichever of this 113 and the
                    // worker's own message is handled first is used, and the later one is dropped.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    Message msg = new Message();
                    msg.what = 113;
                    msg.obj = "";
                    messageHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Called on the handler's thread with the trimmed text after meta tags are removed.
     */
    public interface PageCallback {
        void onPageLoaded(String html);
    }

}
