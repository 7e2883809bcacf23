/*
 * Runs a one-tab browser: onCreate puts a BrowserView's WebView in the container, wires the
 * address field, the five toolbar buttons and two slides to doAction, listens for connectivity
 * changes and loads the first page. The screen is also the tab's BrowserCallbacks, so page events
 * come back here to update the address field and progress bar, run chosen scripts and return
 * picked files to the page. Callbacks that only make sense with several tabs, windows or history
 * do nothing. onResume rereads settings, rebuilds the screen when night mode changed, and relabels
 * the buttons; the saved url carries the page across that rebuild.
 */
package mark.via.browser.ui.browser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mark.via.browser.R;
import mark.via.browser.constants.Constants;
import mark.via.browser.database.BlockDatabase;
import mark.via.browser.database.Downloader;
import mark.via.browser.model.Script;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.receiver.BrowserBroadcastReceiver;
import mark.via.browser.snapshot.ScreenshotTask;
import mark.via.browser.ui.activity.FileBrowser;
import mark.via.browser.ui.setting.SettingsCatalog;
import mark.via.browser.ui.view.BrowserView;
import mark.via.browser.ui.widget.MarkSlidingView;
import mark.via.browser.ui.widget.MenuPopup;
import mark.via.browser.ui.widget.ProgressBarAnimator;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.IntentUtils;
import mark.via.browser.util.ThemeUtils;

/**
 * The browser screen: an address field, one tab, and a toolbar of five buttons that slides. The
 * buttons and slides do the actions chosen in OperationSettings (R.array.h).
 */
public class BrowserActivity extends Activity implements BrowserCallbacks {
	/**
	 * Request code used by both file chooser forms; onActivityResult ignores results with any
	 * other code.
	 */
	private static final int PICK_FILE = 1;
	/**
	 * Index i in this array is button i for getButtonAction and for the labels set in onResume.
	 */
	private static final int[] BUTTONS = {R.id.g4, R.id.g5, R.id.g6, R.id.g7, R.id.g8};

	private AppSettings settings;
	private BrowserView tab;
	private EditText urlField;
	private View container;
	private MarkSlidingView toolbar;
	private ProgressBarAnimator progressAnimator;
	private final BrowserBroadcastReceiver receiver = new BrowserBroadcastReceiver();
	/** Hands connectivity changes to the receiver with this screen as its BrowserCallbacks. */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiver.onReceive(BrowserActivity.this, intent);
		}
	};
	/**
	 * Pending callbacks from the page's file chooser, one per form; each is answered once in
	 * onActivityResult and then cleared.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	private ValueCallback<Uri> uploadCallback;
	/** The theme this screen was drawn in: night or day. */
	private boolean nightMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		setContentView(R.layout.a2);
		settings = AppSettings.getInstance(this);
		// Recorded so onResume can tell whether the night setting changed after this screen was
		// themed.
		nightMode = settings.isNightMode();

		urlField = findViewById(R.id.g0);
		container = findViewById(R.id.g1);
		toolbar = findViewById(R.id.g3);
		progressAnimator = new ProgressBarAnimator(findViewById(R.id.g2));
		tab = new BrowserView(this);
		((FrameLayout) container).addView(tab.getWebView());

		urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Any editor action submits the text; returning true marks the action as handled.
				onUrlSubmitted(view.getText().toString());
				return true;
			}
		});
		for (int i = 0; i < BUTTONS.length; i++) {
			// Copied into a final local so each listener keeps its own button index.
			final int button = i;
			findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The action is looked up at click time, so a change made in the settings
					// applies without rebuilding the listeners.
					doAction(getButtonAction(button), view);
				}
			});
		}
		toolbar.setOnMenuOpenListener(new MarkSlidingView.MenuOpenListener() {
			@Override
			public void onMenuOpen(int position) {
				// Position 0 takes the first slide's action; any other position takes the
				// second's.
				doAction(position == 0 ? settings.getFirstSlideAction() : settings.getSecondSlideAction(), toolbar);
			}
		});
		ThemeUtils.applyTitleBar(toolbar);

		// Paired with the unregister in onDestroy; a rebuilt screen registers its own receiver
		// again.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// A screen drawn again (night mode changed) goes on with the page it showed
		String saved = savedInstanceState == null ? null : savedInstanceState.getString("url");
		Uri data = getIntent().getData();
		// The saved url from a rebuild comes first, then the intent's data, then the home page.
		loadUrl(saved != null ? saved : data != null ? data.toString() : Constants.DEFAULT_HOME_URL);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// getUrl can be null before any page has loaded, and then onCreate falls back to the
		// intent's data or the home page.
		outState.putString("url", getCurrentUrl());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent returning this newest intent, including in a later rebuild.
		setIntent(intent);
		if (intent.getData() != null) {
			loadUrl(intent.getData().toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The theme is applied only in onCreate, so a changed night setting needs the screen
		// rebuilt; onSaveInstanceState keeps the page across it.
		if (settings.isNightMode() != nightMode) recreate();
		// Settings screens may have changed blocking, page settings or buttons while this screen
		// was hidden, so all are reread on every resume.
		HostBlocker.getInstance(this).refresh();
		tab.applySettings();
		tab.loadRules();
		// Labels come from the same array the actions index, so a stored action outside its range
		// throws here.
		String[] actions = getResources().getStringArray(R.array.h);
		for (int i = 0; i < BUTTONS.length; i++) {
			((TextView) findViewById(BUTTONS[i])).setText(actions[getButtonAction(i)]);
		}
		AppUtils.onPageStart(this, "BrowserActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtils.onPageEnd(this, "BrowserActivity");
	}

	@Override
	protected void onDestroy() {
		// Without this the receiver registered in onCreate would stay registered after the screen
		// is gone.
		unregisterReceiver(connectivityReceiver);
		super.onDestroy();
	}

	private int getButtonAction(int button) {
		switch (button) {
			case 0: return settings.getFirstButtonAction();
			case 1: return settings.getSecondButtonAction();
			case 2: return settings.getThirdButtonAction();
			case 3: return settings.getFourthButtonAction();
			// Index 4, and any index above it, gives the fifth button.
			default: return settings.getFifthButtonAction();
		}
	}

	/** action indexes R.array.h: Back, Forward, Home, Refresh, Menu, Settings. */
	private void doAction(int action, View anchor) {
		// Action values outside 0 to 5 do nothing; Home goes through loadUrl, so the do-not-track
		// header applies to it as well.
		switch (action) {
			case 0: onBack(); break;
			case 1: onForward(); break;
			case 2: loadUrl(Constants.DEFAULT_HOME_URL); break;
			case 3: onReload(); break;
			case 4: showMenu(anchor); break;
			case 5: startActivity(new Intent(this, SettingsCatalog.class)); break;
		}
	}

	private void showMenu(final View anchor) {
		new MenuPopup(this).build().setFocusable(true).setOutsideTouchable(true)
				.addItem(getString(R.string.j0), new MenuPopup.OnMenuItemClick() {
					@Override
					public void onSelected() {
						startActivity(new Intent(BrowserActivity.this, SettingsCatalog.class));
					}
				})
				.addItem(getString(R.string.ad), new MenuPopup.OnMenuItemClick() {
					@Override
					public void onSelected() {
						new ScreenshotTask(BrowserActivity.this, tab.getWebView(), false).execute();
					}
				})
				.addItem(getString(R.string.jz), new MenuPopup.OnMenuItemClick() {
					@Override
					public void onSelected() {
						new ScreenshotTask(BrowserActivity.this, tab.getWebView(), true).execute();
					}
				})
				.addItem(getString(R.string.gx), new MenuPopup.OnMenuItemClick() {
					@Override
					public void onSelected() {
						showScripts(anchor);
					}
				})
				.showAtAnchor(anchor);
	}

	private void showScripts(View anchor) {
		// The list is read and the database closed at once; the returned list does not depend on
		// the open database.
		BlockDatabase database = new BlockDatabase(this);
		List<Script> scripts = database.getScripts();
		database.close();
		// With no scripts a toast is shown instead of an empty popup.
		if (scripts.isEmpty()) {
			AppUtils.showToast(this, R.string.d7);
			return;
		}
		MenuPopup popup = new MenuPopup(this).build().setFocusable(true).setOutsideTouchable(true);
		for (final Script script : scripts) {
			popup.addItem(script.getTitle(), new MenuPopup.OnMenuItemClick() {
				@Override
				public void onSelected() {
					// Each item captured its own script in the loop, so selecting it runs that
					// script.
					onItemSelected(script);
				}
			});
		}
		popup.showAtAnchor(anchor);
	}

	@Override
	public void onBackPressed() {
		// Back walks the page's history first and leaves the screen only when there is none.
		if (tab.getWebView().canGoBack()) {
			tab.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_FILE) return;
		// A cancelled pick or missing data gives null, which is still delivered, since the WebView
		// does not open another chooser until its callback is answered.
		Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
		if (filePathCallback != null) {
			// The multi-file form takes an array: one picked uri becomes a one-element array, and
			// no pick becomes null.
			filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
			// Cleared so a later result cannot answer the same callback twice.
			filePathCallback = null;
		}
		if (uploadCallback != null) {
			uploadCallback.onReceiveValue(uri);
			uploadCallback = null;
		}
	}

	@Override
	public boolean isFullscreen() {
		return false;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public View getContentView() {
		return container;
	}

	@Override
	public boolean isIncognito() {
		return false;
	}

	@Override
	public void onPageFinished(String url) {
		urlField.setText(url);
	}

	@Override
	public void onForward() {
		if (tab.getWebView().canGoForward()) tab.getWebView().goForward();
	}

	@Override
	public void onBack() {
		if (tab.getWebView().canGoBack()) tab.getWebView().goBack();
	}

	/** Connectivity changed: the page learns whether it is online. */
	@Override
	public void onRefresh() {
		// A network type of 0 is treated as offline and any other value as online.
		tab.getWebView().setNetworkAvailable(IntentUtils.getNetworkType(this) != 0);
	}

	@Override
	public void onReload() {
		tab.getWebView().reload();
	}

	// BrowserCallbacks' onStop is the screen's own, made public
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCloseTab() {
		// Closing the only tab closes the screen.
		finish();
	}

	@Override
	public void onNewTab() {
		// A new tab reuses the one tab and shows the home page in it.
		loadUrl(Constants.DEFAULT_HOME_URL);
	}

	@Override
	public void onTabAdded(BrowserView tab, String url, boolean foreground) {
		// Loads into the tab passed in, not into this screen's own tab field.
		tab.loadUrl(url);
	}

	// One tab: there is no other tab to change to, and no tab list to move in
	@Override
	public void onTabChanged(BrowserView tab, int index) {
	}

	@Override
	public void setPosition(int position, int maxScroll) {
	}

	@Override
	public void onTabIndexChanged(int n) {
	}

	@Override
	public void onProgressChanged(int newProgress) {
		progressAnimator.setProgress(newProgress);
	}

	@Override
	public void onClearHistory() {
		tab.getWebView().clearHistory();
	}

	@Override
	public String getCurrentUrl() {
		return tab.getWebView().getUrl();
	}

	// One tab: a page's new window is not opened
	@Override
	public void onCreateWindow(boolean isDialog, Message msg) {
	}

	@Override
	public void loadUrl(String url) {
		// Every load from this screen goes through BrowserView.loadUrl, which adds the
		// do-not-track header when set.
		tab.loadUrl(url);
	}

	/** An address is loaded; words are searched. */
	@Override
	public void onUrlSubmitted(String text) {
		String query = text.trim();
		// Blank or all-space input is ignored.
		if (query.isEmpty()) return;
		if (!query.contains("://")) {
			query = query.contains(" ") || !query.contains(".") ? Constants.GOOGLE_SEARCH_URL + Uri.encode(query) : "http://" + query;
		}
		loadUrl(query);
	}

	@Override
	public void onDownloadRequested(String url) {
		// The tab's user agent is passed, so the download is requested with the same agent the
		// page's requests use.
		Downloader.openOrDownload(this, url, tab.getWebView().getSettings().getUserAgentString(), null, null, null);
	}

	// No history is kept
	@Override
	public void addRecord(String title, String url) {
	}

	@Override
	public ImageView getFavicon() {
		return null;
	}

	// Full-screen views are not shown, so the page is told at once that its view is gone
	@Override
	public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
		callback.onCustomViewHidden();
	}

	@Override
	public void onHideCustomView() {
	}

	@Override
	public void onWebViewCreated(WebView webView) {
	}

	/** Runs the script on the page. */
	@Override
	public void onItemSelected(Script script) {
		// DataBackup.decode turns the stored content back into the script text; the null callback
		// drops the script's result.
		tab.getWebView().evaluateJavascript(DataBackup.decode(script.getContent()), null);
	}

	@Override
	public void onOpenFileChooser(ValueCallback<Uri> valueCallback) {
		// Only one pending chooser is held; a second request before a result replaces the earlier
		// callback.
		uploadCallback = valueCallback;
		startActivityForResult(new Intent(this, FileBrowser.class), PICK_FILE);
	}

	@Override
	public void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		// Both chooser forms share PICK_FILE, and onActivityResult answers whichever callback is
		// set.
		this.filePathCallback = filePathCallback;
		startActivityForResult(new Intent(this, FileBrowser.class), PICK_FILE);
	}

	@Override
	public void setToolbarVisibility(int visibility) {
		toolbar.setVisibility(visibility);
	}

	@Override
	public void setMenuItem(int id) {
	}

	@Override
	public void setLayoutMode(int mode) {
	}

	@Override
	public void setUrlAndTitle(String url, String title) {
		// Only the url is shown, because this screen has no title view.
		urlField.setText(url);
	}

	@Override
	public Bitmap captureScreenshot() {
		return IntentUtils.capturePage(tab.getWebView());
	}

	@Override
	public void onSizeChanged(int w, int h) {
	}

	@Override
	public void setScroll(int x, int y) {
		tab.getWebView().scrollTo(x, y);
	}
}
