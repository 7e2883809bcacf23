/*
 * Shows and edits the ad-block switch and the download folder, and opens the button, ad rule and
 * cloud settings screens. Row taps come in through onSettingsItemClick and title bar taps through
 * onTitleBarBtnClick. The folder row starts FileBrowser for a result, and onActivityResult stores
 * the chosen folder. onResume rereads both values so changes made while the screen was hidden show
 * on return.
 */
package mark.via.browser.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import mark.via.browser.R;
import mark.via.browser.constants.Constants;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.ui.activity.FileBrowser;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.ThemeUtils;

/**
 * Settings screen for ad blocking and the download folder, with the rows that open the button,
 * ad rule and cloud sync pages.
 */
public class GeneralSettings extends Activity {
	/**
	 * Request code for the folder pick; onActivityResult acts only on this code.
	 */
	private static final int PICK_FOLDER = 1;

	private Context context;
	private AppSettings settings;

	private CheckBox adBlockCheckBox;
	private TextView downloadPathView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		setContentView(R.layout.m);

		context = this;
		settings = AppSettings.getInstance(this);

		adBlockCheckBox = findViewById(R.id.c5);
		downloadPathView = findViewById(R.id.c7);
		// Filled before the listener is attached, so showing the stored value does not write it
		// back.
		updateViews();
		adBlockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Each toggle is saved at once; the browser screen reloads its rules from it when
				// it next resumes.
				settings.setAdBlockEnabled(isChecked);
			}
		});

		ThemeUtils.applyTitleBar(findViewById(R.id.ba));
	}

	private void updateViews() {
		adBlockCheckBox.setChecked(settings.isAdBlockEnabled());
		downloadPathView.setText(settings.getDownloadPath());
	}

	public void onSettingsItemClick(View view) {
		switch (view.getId()) {
		case R.id.c4:
			// Tapping the row flips the checkbox, and the checkbox listener saves the change.
			adBlockCheckBox.setChecked(!adBlockCheckBox.isChecked());
			break;
		case R.id.c6:
			// The chosen folder comes back in onActivityResult under PICK_FOLDER.
			startActivityForResult(new Intent(context, FileBrowser.class).putExtra("HideFile", true), PICK_FOLDER);
			break;
		case R.id.c8:
			startActivity(new Intent(context, OperationSettings.class));
			break;
		case R.id.c9:
			startActivity(new Intent(context, BlockSettings.class));
			break;
		case R.id.c_:
			startActivity(new Intent(context, CloudSettings.class));
			break;
		}
	}

	/** The folder is stored relative to external storage: "/sdcard/Movies" gives "Movies". */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_FOLDER && resultCode == RESULT_OK && data != null && data.getData() != null) {
			String path = data.getData().getPath();
			// Folders outside external storage, and the storage root itself, are ignored and the
			// old path is kept.
			if (path.startsWith(Constants.EXTERNAL_STORAGE_PATH + "/")) {
				settings.setDownloadPath(path.substring(Constants.EXTERNAL_STORAGE_PATH.length() + 1));
				downloadPathView.setText(settings.getDownloadPath());
			}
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
		AppUtils.onPageEnd(context, "GeneralSettings");
	}

	@Override
	protected void onResume() {
		super.onResume();
		DataBackup.checkPendingImport(context);
		// Shows values that may have changed while this screen was hidden.
		updateViews();
		AppUtils.onPageStart(context, "GeneralSettings");
	}
}
