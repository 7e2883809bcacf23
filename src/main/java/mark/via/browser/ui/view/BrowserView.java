/*
 * Builds and owns one WebView for the browser screen, sets its page and chrome clients and its
 * download and long-press handlers, and applies the user's settings to it. Each request passes
 * through PageClient, which answers with an empty response when HostBlocker or one of the user's
 * rules matches. Progress, page-finished and file-chooser events go out through BrowserCallbacks.
 * The owner calls applySettings and loadRules again on each resume, and loads go through loadUrl
 * so the do-not-track header is added when it is set.
 */
package mark.via.browser.ui.view;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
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
import java.util.List;
import java.util.Locale;

import mark.via.browser.constants.Constants;
import mark.via.browser.database.BlockDatabase;
import mark.via.browser.database.UrlHandler;
import mark.via.browser.model.HostRule;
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
    /** The user's ad rules while ad blocking is on, read again each time the browser screen resumes. */
    private volatile List<HostRule> rules = Collections.emptyList();

    public BrowserView(BrowserCallbacks callbacks) {
        this.callbacks = callbacks;
        // The context comes from callbacks.getActivity, so the owner must be able to return it
        // during construction.
        final Activity activity = callbacks.getActivity();
        settings = AppSettings.getInstance(activity);
        // The full-page screenshot draws the whole document, which a WebView only does when this is
        // called before the first WebView is made
        WebView.enableSlowWholeDocumentDraw();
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
                // Other long presses return false, so the WebView's own handling goes on.
                return false;
            }
        });
        // Settings are applied before the owner is told the WebView exists.
        applySettings();
        callbacks.onWebViewCreated(webView);
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        if (settings.isTrackingOptionEnabled()) {
            // The header goes only with this top-level load, not with the requests the page makes
            // afterward.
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
        // A software layer is used when hardware acceleration is off.
        webView.setLayerType(settings.isHardwareAccelerationEnabled() ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        CookieManager.getInstance().setAcceptCookie(settings.isCookieEnabled());
        // CookieManager is one per process, so the cookie switch applies to all WebViews, while
        // the third-party switch is set for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, settings.isCookieOptionEnabled());
    }

    public void loadRules() {
        BlockDatabase database = new BlockDatabase(callbacks.getActivity());
        // The list is swapped whole and never changed in place, because shouldInterceptRequest
        // reads it on a thread other than the UI thread, and the volatile field makes the new list
        // visible there.
        rules = settings.isAdBlockEnabled() ? database.getAllRules() : Collections.<HostRule>emptyList();
        // Closed right after reading, because the rule list does not need the open database.
        database.close();
    }

    /** A rule blocks each address (without its scheme) that contains its own. */
    private boolean isRuleBlocked(String url) {
        String address = (url.contains("://") ? url.substring(url.indexOf("://") + 3) : url).toLowerCase(Locale.ROOT);
        for (HostRule rule : rules) {
            if (!TextUtils.isEmpty(rule.getUrl()) && address.contains(rule.getUrl().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private class PageClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // The user's rules are checked only when HostBlocker does not already block the url.
            if (HostBlocker.getInstance(view.getContext()).isBlocked(url) || isRuleBlocked(url)) {
                return (WebResourceResponse) Constants.EMPTY_RESPONSE;
            }
            // Returning null lets the WebView load the request normally.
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
            // Returning true tells the WebView the chooser is handled; the owner answers the
            // callback once a file is picked.
            return true;
        }
    }
}
