/*
 * Shows two add-ons as check boxes and, when a row is clicked, flips that add-on's enabled flag in
 * AppSettings. The boxes cannot be tapped directly, so the row handler is the only way to change
 * them. After each toggle the box is recomputed from the install state and the stored flag rather
 * than simply inverted. If the add-on package is not installed, the click opens a confirm dialog
 * leading to the app store instead of toggling. onResume rebuilds the boxes, so a package
 * installed or removed while the page was in the background shows correctly on return.
 */
package mark.via.browser.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import mark.via.browser.R;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.IntentUtils;
import mark.via.browser.util.ThemeUtils;

public class AddonsSettings extends Activity {

    private Context context;
    private AppSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.n);

        context = this;
        settings = AppSettings.getInstance(context);
        updateCheckBoxes();

        ThemeUtils.applyTitleBar(findViewById(R.id.ba));
    }

    private CheckBox admCheckBox;

    private CheckBox qrCodeCheckBox;

    /**
     * Runs from both onCreate and onResume and looks up the views again each time. A box is
     * checked only when its package is installed and its flag is set, so a set flag for a removed
     * package still shows unchecked. For ADM, either of the two package names is enough.
     */
    private void updateCheckBoxes() {
        admCheckBox = findViewById(R.id.bk);
        admCheckBox.setChecked((AppUtils.isAppInstalled(context, "com.dv.adm.pay") && settings.isAddonEnabled("com.dv.adm.pay"))
                || (settings.isAddonEnabled("com.dv.adm") && AppUtils.isAppInstalled(context, "com.dv.adm")));
        // Taps on the box itself are ignored, so the box and the stored flag cannot drift apart.
        // Only onSettingsItemClick changes them, through the enclosing row.
        admCheckBox.setClickable(false);

        qrCodeCheckBox = findViewById(R.id.bm);
        qrCodeCheckBox.setChecked(AppUtils.isAppInstalled(context, "mark.qrcode") && settings.isAddonEnabled("mark.qrcode"));
        qrCodeCheckBox.setClickable(false);
    }

    /**
     * For an installed package the stored flag is inverted. Otherwise nothing is stored, and the
     * dialog's confirm button opens the store page for that package name. The dialog does not
     * block, so the recheck in onSettingsItemClick runs before the user answers and leaves the box
     * unchanged.
     */
    private void toggleAddon(final String addon) {
        if (!AppUtils.isAppInstalled(context, addon)) {
            AppUtils.showConfirmDialog(context, context.getResources().getString(R.string.co), context.getResources().getString(R.string.ee), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openAppStore((Activity) context, addon);
                }
            });
        } else {
            settings.setAddonEnabled(addon, !settings.isAddonEnabled(addon));
        }
    }

    public void onSettingsItemClick(View v) {
        switch (v.getId()) {

            case R.id.bj: // ADM
            {
                // Used when neither ADM package is installed
                String admPkgName = "yoo".equalsIgnoreCase("google") ? "com.dv.adm" : "com.dv.adm.pay";

                // The first check wins. With both ADM packages installed, the .pay one is toggled
                // and the other's flag keeps its value, though the box still shows checked if that
                // other flag is set.
                if (AppUtils.isAppInstalled(context, "com.dv.adm.pay")){
                    admPkgName = "com.dv.adm.pay";
                } else if (AppUtils.isAppInstalled(context, "com.dv.adm")){
                    admPkgName = "com.dv.adm";
                }

                toggleAddon(admPkgName);

                // Recomputed rather than inverted, so when toggleAddon only showed the install
                // dialog the box stays as it was.
                admCheckBox.setChecked((AppUtils.isAppInstalled(context, "com.dv.adm.pay") && settings.isAddonEnabled("com.dv.adm.pay"))
                        || (settings.isAddonEnabled("com.dv.adm") && AppUtils.isAppInstalled(context, "com.dv.adm")));

                break;
            }
            case R.id.bl:
                toggleAddon("mark.qrcode");
                qrCodeCheckBox.setChecked(AppUtils.isAppInstalled(context, "mark.qrcode") && settings.isAddonEnabled("mark.qrcode"));
                break;
            case R.id.bi:
                IntentUtils.openUrl(context, "http://browser.example/addon/");
                // The page closes once the add-on page has been handed to openUrl.
                finish();
                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.onPageEnd(context, "AddonsSettings");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the boxes so an add-on installed through the store dialog shows up once the
        // user returns here.
        updateCheckBoxes();
        DataBackup.checkPendingImport(context);
        AppUtils.onPageStart(context, "AddonsSettings");
    }

    public void onTitleBarBtnClick(View v) {
        switch (v.getId()) {
            case R.id.bb:
                super.onBackPressed();
                break;
        }
    }
}
