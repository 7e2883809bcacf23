/*
 * Forwards the "url" string of each received message to the browser activity's loadUrl, running on
 * the handler's thread.
 */
package mark.via.browser.database;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import mark.via.browser.ui.browser.BrowserCallbacks;

public class UrlHandler extends Handler {
    private BrowserCallbacks controller;

    /**
     *
     * @param context should be the browser activity
     */
    public UrlHandler(Context context) {
        // The cast is rethrown with a message naming the context, so a wrong context fails at
        // construction instead of at the first message.
        try {
            controller = (BrowserCallbacks) context;
        } catch (ClassCastException e){
            throw new ClassCastException(context + " must implement " +
                    "BrowserCallbacks");
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        String url = msg.getData().getString("url");

        // Update controller to load URL
        controller.loadUrl(url);
    }
}
