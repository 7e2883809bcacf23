/*
 * Binds three privacy switches (the cookie, tracking and WebRTC options in AppSettings) to
 * checkboxes. Each checkbox loads its stored value first and then gets a listener that saves every
 * change. Tapping a row flips its checkbox, which goes through that same listener. On KITKAT and
 * later the WebRTC row is hidden and its checkbox is never bound.
 */
package mark.via.browser.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import mark.via.browser.R;
import mark.via.browser.constants.Constants;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.ThemeUtils;

public class PrivacySettings extends Activity {	
	private Context context;
	private AppSettings settings;
	
	private CheckBox cookieCheckBox, trackingCheckBox, webRtcCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		setContentView(R.layout.u);
		
		context = this;
		settings = AppSettings.getInstance(this);
		
		initCookieCheckBox();
		initTrackingCheckBox();
		initWebRtcCheckBox();

		ThemeUtils.applyTitleBar(findViewById(R.id.ba));
	}
	
	private void initCookieCheckBox() {
		cookieCheckBox = findViewById(R.id.ds);
		// Applied before the listener is attached, so loading the stored value does not trigger a
		// save.
		cookieCheckBox.setChecked(settings.isCookieOptionEnabled());
		cookieCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				settings.setCookieOptionEnabled(isChecked);
			}
		});
	}

	private void initTrackingCheckBox() {
		trackingCheckBox = findViewById(R.id.du);
		trackingCheckBox.setChecked(settings.isTrackingOptionEnabled());
		trackingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				settings.setTrackingOptionEnabled(isChecked);
			}
		});
	}

	private void initWebRtcCheckBox() {
		// From KITKAT on, row R.id.dv is hidden and webRtcCheckBox stays unassigned; only older
		// versions bind and load it.
		if (Constants.SDK_VERSION >= Build.VERSION_CODES.KITKAT) {
			findViewById(R.id.dv).setVisibility(View.GONE);
		} else {
			webRtcCheckBox = findViewById(R.id.dw);
			webRtcCheckBox.setChecked(settings.isWebRtcOptionEnabled());
			webRtcCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					settings.setWebRtcOptionEnabled(isChecked);
				}
			});
		}
	}
	
	/**
	 * Flipping the checkbox fires its listener, which stores the new value.
	 */
	public void onSettingsItemClick(View view) {
		switch (view.getId()) {
		case R.id.dr:
			cookieCheckBox.setChecked(!cookieCheckBox.isChecked());
			break;
		case R.id.dt:
			trackingCheckBox.setChecked(!trackingCheckBox.isChecked());
			break;
		case R.id.dv:
			webRtcCheckBox.setChecked(!webRtcCheckBox.isChecked());
			break;
		}
	}

	public void onTitleBarBtnClick(View view) {
		switch (view.getId()) {
		case R.id.bb:
			super.onBackPressed();
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppUtils.onPageEnd(context, "PrivacySettings");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, before the analytics page start.
		DataBackup.checkPendingImport(context);
		AppUtils.onPageStart(context, "PrivacySettings");
	}
}
