/*
 * Top-level settings menu: each row id starts one of the settings Activities, and the backup row
 * opens the URL from BackupHelper and then closes this page. The title bar back button, the
 * pending-import check and the analytics start and end calls work as on the other settings pages.
 */
package mark.via.browser.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import mark.via.browser.R;
import mark.via.browser.ui.helper.BackupHelper;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.IntentUtils;
import mark.via.browser.util.ThemeUtils;

public class SettingsCatalog extends Activity {	
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		setContentView(R.layout.p);
		
		context = this;

		ThemeUtils.applyTitleBar(findViewById(R.id.ba));
	}
	
	/**
	 * Ids not listed are ignored; each sub-page starts on top of this one, so pressing back
	 * returns here.
	 */
	public void onSettingsItemClick(View view) {
		switch (view.getId()) {
		case R.id.bx:
			startActivity(new Intent(context, GeneralSettings.class));
			break;
		case R.id.by:
			startActivity(new Intent(context, SkinSettings.class));
			break;
		case R.id.bz:
			startActivity(new Intent(context, PrivacySettings.class));
			break;
		case R.id.c0:
			startActivity(new Intent(context, AdvancedSettings.class));
			break;
        case R.id.c1:
            startActivity(new Intent(context, AddonsSettings.class));
            break;
		case R.id.c2:
			startActivity(new Intent(context, ScriptSettings.class));
			break;
		case R.id.c3:
			IntentUtils.openUrl(context, BackupHelper.getUrl(context));
			// Finished after handing off the URL, so this page does not stay behind it.
			finish();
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
		AppUtils.onPageEnd(context, "SettingsCatalog");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from a sub-page also triggers the check.
		DataBackup.checkPendingImport(context);
		AppUtils.onPageStart(context, "SettingsCatalog");
	}
}
