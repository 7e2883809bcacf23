/*
 * Shows one night-mode switch; each toggle saves the setting and recreates this screen so
 * ThemeUtils.applyTheme draws it in the new theme. The browser screen sees the change for itself
 * when it next resumes.
 */
package mark.via.browser.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import mark.via.browser.R;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.ThemeUtils;

/**
 * Settings screen for night mode; the page is drawn again in the chosen theme.
 */
public class SkinSettings extends Activity {
	private Context context;
	private AppSettings settings;

	private CheckBox nightCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		setContentView(R.layout.s);

		context = this;
		settings = AppSettings.getInstance(this);

		nightCheckBox = findViewById(R.id.d3);
		// Set before the listener is attached, so showing the stored value neither saves nor
		// recreates.
		nightCheckBox.setChecked(settings.isNightMode());
		nightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				settings.setNightMode(isChecked);
				// recreate runs onCreate again, and the value just written by apply() is already
				// readable there, so the new theme is used.
				recreate();
			}
		});

		ThemeUtils.applyTitleBar(findViewById(R.id.ba));
	}

	public void onSettingsItemClick(View view) {
		switch (view.getId()) {
		case R.id.d2:
			// Flipping the box runs its listener, so a tap on the row also saves and redraws.
			nightCheckBox.setChecked(!nightCheckBox.isChecked());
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
		AppUtils.onPageEnd(context, "SkinSettings");
	}

	@Override
	protected void onResume() {
		super.onResume();
		DataBackup.checkPendingImport(context);
		AppUtils.onPageStart(context, "SkinSettings");
	}
}
