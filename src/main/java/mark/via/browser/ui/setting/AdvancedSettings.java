/*
 * Binds five browser preferences in AppSettings to check boxes. Each box is seeded from its stored
 * value in onCreate and writes any new value back through its change listener. Clicking a whole
 * row only inverts the matching box, which fires that listener, so the listeners are the one place
 * where settings are written. onCreate must look up every box before a row click can arrive,
 * because onSettingsItemClick uses the fields directly. Pause and resume report page end and start
 * under the class name, and resume also checks for a pending data import.
 */
package mark.via.browser.ui.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import mark.via.browser.R;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.ThemeUtils;

public class AdvancedSettings extends Activity {
    private Context context;
    private AppSettings settings;

    private CheckBox hardwareCheckBox;
    private CheckBox saveFormCheckBox;
    private CheckBox javaScriptCheckBox;
    private CheckBox autoLoadCheckBox;
    private CheckBox cookieCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);

        setContentView(R.layout.o);
        context = this;
        settings = AppSettings.getInstance(context);

        initHardwareBox();
        initSaveFormBox();
        initJavaScriptBox();
        initAutoLoadBox();
        initCookieBox();

        ThemeUtils.applyTitleBar(findViewById(R.id.ba));
    }

    private void initHardwareBox() {
        hardwareCheckBox = findViewById(R.id.bo);
        // The stored value is applied before the listener is attached, so seeding does not write
        // the same value back. Every init method below keeps this order.
        hardwareCheckBox.setChecked(settings.isHardwareAccelerationEnabled());
        hardwareCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setHardwareAccelerationEnabled(isChecked);
            }
        });
    }

    private void initSaveFormBox() {
        saveFormCheckBox = findViewById(R.id.bq);
        saveFormCheckBox.setChecked(settings.isSaveFormEnabled());
        saveFormCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setSaveFormEnabled(isChecked);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initJavaScriptBox() {
        javaScriptCheckBox = findViewById(R.id.bs);
        javaScriptCheckBox.setChecked(settings.isJavaScriptEnabled());
        javaScriptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setJavaScriptEnabled(isChecked);
            }
        });
    }

    private void initAutoLoadBox() {
        autoLoadCheckBox = findViewById(R.id.bu);
        autoLoadCheckBox.setChecked(settings.isAutoLoadEnabled());
        autoLoadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setAutoLoadEnabled(isChecked);
            }
        });
    }

    private void initCookieBox() {
        cookieCheckBox = findViewById(R.id.bw);
        cookieCheckBox.setChecked(settings.isCookieEnabled());
        cookieCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                settings.setCookieEnabled(isChecked);
                // The notice appears only when cookies are switched on and only above API 19
                // (KitKat). Switching them off, or any change on API 19 and below, just stores the
                // value. A row click reaches this too, since it goes through setChecked.
                if (isChecked) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        AppUtils.showMessageDialog(
                                context,
                                context.getString(R.string.g3),
                                context.getString(R.string.g4));
                    }
                }
            }
        });
    }

    public void onSettingsItemClick(View v) {
        switch (v.getId()) {
            // Each case only inverts its box. setChecked then triggers that box's listener, which
            // does the write and, for cookies, may show the notice. For example, clicking the
            // cookie row while its box is unchecked stores true and shows the dialog on newer
            // devices.
            case R.id.bn:
                hardwareCheckBox.setChecked(!hardwareCheckBox.isChecked());
                break;
            case R.id.bp:
                saveFormCheckBox.setChecked(!saveFormCheckBox.isChecked());
                break;

            case R.id.br:
                javaScriptCheckBox.setChecked(!javaScriptCheckBox.isChecked());
                break;

            case R.id.bt:
                autoLoadCheckBox.setChecked(!autoLoadCheckBox.isChecked());
                break;

            case R.id.bv:
                cookieCheckBox.setChecked(!cookieCheckBox.isChecked());
                break;
        }
    }

    public void onTitleBarBtnClick(View v) {
        switch (v.getId()) {
            // Leaves the page exactly as the system back key would.
            case R.id.bb:
                super.onBackPressed();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.onPageEnd(context, "AdvancedSettings");
    }

    @Override
    protected void onResume() {
        // The boxes are not re-read here. They keep the values set in onCreate and by their
        // listeners.
        super.onResume();
        DataBackup.checkPendingImport(context);
        AppUtils.onPageStart(context, "AdvancedSettings");
    }

}
