package mark.via.browser.ui.view;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

import mark.via.browser.constants.Constants;
import mark.via.browser.database.UrlHandler;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.ui.browser.BrowserCallbacks;
import mark.via.browser.ui.browser.DownloadStartListener;
import mark.via.browser.ui.browser.HostBlocker;

/**
 * The tab: one WebView with its clients, reporting to the browser screen through BrowserCallbacks.
 */
public class BrowserView {
    private final BrowserCallbacks callbacks;
    private final WebView webView;
    private final AppSettings settings;

    public BrowserView(BrowserCallbacks callbacks) {
        this.callbacks = callbacks;
        final Activity activity = callbacks.getActivity();
        settings = AppSettings.getInstance(activity);
        webView = new WebView(activity);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.setDownloadListener(new DownloadStartListener(activity));
        final UrlHandler urlHandler = new UrlHandler(activity);
        // A long press on a link loads it: the WebView puts the link's "url" in the message
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result != null && (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
                        || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    webView.requestFocusNodeHref(urlHandler.obtainMessage());
                    return true;
                }
                return false;
            }
        });
        applySettings();
        callbacks.onWebViewCreated(webView);
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        if (settings.isTrackingOptionEnabled()) {
            webView.loadUrl(url, Collections.singletonMap("DNT", "1"));
        } else {
            webView.loadUrl(url);
        }
    }

    /** JavaScript, images, form saving, hardware acceleration and cookies, as the settings say. */
    public void applySettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(settings.isJavaScriptEnabled());
        webSettings.setLoadsImagesAutomatically(settings.isAutoLoadEnabled());
        webSettings.setSaveFormData(settings.isSaveFormEnabled());
        webView.setLayerType(settings.isHardwareAccelerationEnabled() ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        CookieManager.getInstance().setAcceptCookie(settings.isCookieEnabled());
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, settings.isCookieOptionEnabled());
    }

    private class PageClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (HostBlocker.getInstance(view.getContext()).isBlocked(request.getUrl().toString())) {
                return (WebResourceResponse) Constants.EMPTY_RESPONSE;
            }
            return null;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            callbacks.onPageFinished(url);
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            callbacks.onProgressChanged(newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            callbacks.onShowFileChooser(filePathCallback, fileChooserParams);
            return true;
        }
    }
}
