/*
 * Contract through which browser views and their web clients reach the hosting screen. It covers
 * tab creation and switching, navigation, page progress and scroll, fullscreen custom views, file
 * choosing, downloads, toolbar and layout state, and screenshots. Implementers supply the
 * Activity, the content view and the favicon view that the tabs use.
 */
package mark.via.browser.ui.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import mark.via.browser.model.Script;
import mark.via.browser.ui.view.BrowserView;

public interface BrowserCallbacks {
    boolean isFullscreen();

    Activity getActivity();

    View getContentView();

    void setTheme(int theme);

    boolean isIncognito();

    void onPageFinished(String url);

    void onForward();

    void onBack();

    void onRefresh();

    void onReload();

    void onStop();

    void onCloseTab();

    void onNewTab();

    void onTabAdded(BrowserView tab, String url, boolean foreground);

    void onTabChanged(BrowserView tab, int index);

    void onProgressChanged(int newProgress);

    void setPosition(int position, int maxScroll);

    void onClearHistory();

    void onTabIndexChanged(int n);

    String getCurrentUrl();

    /**
     * Receives the WebView new-window message together with whether the window was requested as a
     * dialog.
     */
    void onCreateWindow(boolean isDialog, Message msg);

    void loadUrl(String url);

    void onUrlSubmitted(String url);

    void onDownloadRequested(String url);


    void addRecord(String title, String url);

    ImageView getFavicon();

    void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();

    void onWebViewCreated(WebView webView);

    void onItemSelected(Script script);

    /**
     * Takes the single-URI callback form of WebView file choosing; onShowFileChooser takes the
     * multi-URI form along with its chooser parameters.
     */
    void onOpenFileChooser(ValueCallback<Uri> valueCallback);

    void onShowFileChooser(ValueCallback<Uri[]> filePathCallback,  WebChromeClient.FileChooserParams fileChooserParams);

    void setToolbarVisibility(int visibility);

    void setMenuItem(int id);

    void setLayoutMode(int mode);

    void setUrlAndTitle(String url, String title);

    Bitmap captureScreenshot();

    void onSizeChanged(int w, int h);

    void setScroll(int x, int y);
}
