/*
 * Posts a map of form fields to a URL as a URL-encoded HTTP POST and reports the outcome in
 * dialogs. post shows a non-cancelable progress dialog, starts a one-second ticking timeout and
 * hands the request to a background executor. The request thread and the timeout each send a
 * message with what 111 to messageHandler, which dismisses the dialog and then either calls the
 * callback or shows a message dialog. The dialog's showing state decides which result counts, and
 * the connection field is shared so the timeout can disconnect a request still in flight.
 */
package mark.via.browser.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import mark.via.browser.R;
import mark.via.browser.constants.Constants;
import mark.via.browser.ui.browser.BrowserApp;
import mark.via.browser.ui.widget.TimerDialog;

public class FormPoster {
    private final Context context;
    private final Activity activity;
    /**
     * Optional; when it is null, a successful post shows a message dialog instead.
     */
    private Callback callback;
    private HttpURLConnection connection;
    private TimerDialog timerDialog;
    /**
     * Counts timeout ticks for the current post; post resets it to 0 before scheduling the first
     * tick.
     */
    private int elapsedSeconds = 0;

    // Result codes in msg.obj: "0" = HTTP 200, "1" = other response, "2" = timed out
    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A dismissed dialog means this post already has its result: a late one is dropped.
            if (!timerDialog.isShowing()) return;
            timerDialog.dismiss();
            switch (msg.what) {
                case 111:
                    // msg.obj is one of the String codes "0", "1" or "2" set by sendRequest or
                    // timeoutTask, so the cast and parse hold for messages with what 111.
                    switch (Integer.parseInt((String) msg.obj)) {
                        case 0:
                            if (callback != null) {
                                callback.onSuccess();
                                return;
                            } else {
                                AppUtils.showMessageDialog(activity, context.getResources().getString(R.string.co), context.getResources().getString(R.string.ij));
                                return;
                            }
                        case 2:
                            AppUtils.showMessageDialog(activity, context.getResources().getString(R.string.co), context.getResources().getString(R.string.bp));
                            return;
                        // Covers code "1", a response other than 200.
                        default:
                            AppUtils.showMessageDialog(activity, context.getResources().getString(R.string.co), context.getResources().getString(R.string.bl));
                    }
            }
        }
    };

    private final Handler delayHandler = new Handler();

    // Checks once per second while the dialog is showing; gives up after five ticks
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (timerDialog.isShowing()) {
                elapsedSeconds++;
                // With elapsedSeconds reset to 0, the ticks at about 1s, 2s, 3s and 4s reschedule,
                // and the fifth tick at about 5s reaches 5 and reports a timeout.
                if (elapsedSeconds < 5) {
                    delayHandler.postDelayed(this, 1000);
                } else {
                    // Closes the connection the executor thread may still be using, so the request
                    // does not keep running after the timeout is reported.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    Message message = new Message();
                    message.what = 111;
                    message.obj = "2";
                    messageHandler.sendMessage(message);
                }
            }
        }
    };

    private void initDialog() {
        timerDialog = new TimerDialog(context);
        timerDialog.build();
        timerDialog.setMessageText(context.getString(R.string.i_));
        // Because the dialog cannot be cancelled, it stays up until messageHandler dismisses it on
        // the first result, and that dismissal is what stops the ticking timeout.
        timerDialog.setCancelable(false);
    }

    /**
     * c must be an Activity, because it is cast for showing message dialogs; any other Context
     * throws ClassCastException here.
     */
    public FormPoster(Context c) {
        context = c;
        activity = (Activity) c;
        initDialog();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void post(final String targetUrl, final Map<String, String> params) {
        // When getNetworkType returns 0, nothing is shown or sent and no callback runs.
        if (IntentUtils.getNetworkType(context) != 0) {
            // The dialog must be showing before the timeout is scheduled, because timeoutTask
            // stops ticking as soon as it finds the dialog hidden.
            timerDialog.show();
            elapsedSeconds = 0;
            delayHandler.postDelayed(timeoutTask, 1000);
            sendRequest(targetUrl, params);
        }
    }

    /**
     * Runs the upload on the shared executor; an IOException ends the attempt as a timeout ("2").
     */
    private void sendRequest(final String targetUrl, final Map<String, String> params) {
        BrowserApp.getSingleExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The body is built before the try so its byte count, not its character count, can
                // go into the Content-Length header.
                byte[] data = encodeParams(params).toString().getBytes(Constants.UTF8_CHARSET);
                try {
                    URL url = new URL(targetUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    // Only connecting is limited to 3000 ms; a slow response is bounded by the
                    // five-tick timeout instead.
                    connection.setConnectTimeout(3000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Content-Length", String.valueOf(data.length));
                    connection.getOutputStream().write(data);
                    // Blocks until the server replies; any status other than 200, including other
                    // 2xx codes, is reported as "1".
                    int code = connection.getResponseCode();
                    Message message = new Message();
                    message.what = 111;
                    if (code == HttpURLConnection.HTTP_OK) {
                        message.obj = "0";
                    } else {
                        message.obj = "1";
                    }
                    messageHandler.sendMessage(message);
                } catch (IOException e) {
                    Message message = new Message();
                    message.what = 111;
                    message.obj = "2";
                    messageHandler.sendMessage(message);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Joins the pairs as key=value separated by '&', in the map's iteration order.
     */
    private static StringBuffer encodeParams(Map<String, String> params) {
        StringBuffer sb = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are URL-encoded (UTF-8), so '+', '&', '=' or '%' inside a value
                // stay in it. For example, {a=1, b=x+y} gives "a=1&b=x%2By".
                sb.append(URLEncoder.encode(entry.getKey(), Constants.UTF8_NAME)).append("=")
                        .append(URLEncoder.encode(entry.getValue(), Constants.UTF8_NAME)).append("&");
            }
            // Removes the '&' appended after the last pair.
            sb.deleteCharAt(sb.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb;
    }

    /**
     * Called on the thread that created the FormPoster, and only when the server answers 200.
     */
    public interface Callback {
        void onSuccess();
    }
}
