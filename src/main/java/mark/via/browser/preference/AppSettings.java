/*
 * Wraps the "settings" SharedPreferences file in one getter and setter per option, each reading
 * its key with a fixed default. Every write goes through apply(), so the new value is readable at
 * once and reaches disk later. Callers share one instance from getInstance, and getPreferences
 * hands out the underlying store for access by raw key.
 */
package mark.via.browser.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one settings store, kept in SharedPreferences. The account (user name, password,
 * logged in) lives here too, under keys that start with "user_".
 */
public class AppSettings {
    /**
     * Each account key is this prefix plus a name, such as "user_password".
     */
    public static final String ACCOUNT_PREFIX = "user_";

    /**
     * Shared by all callers; getInstance is synchronized, so two threads cannot each build one.
     */
    private static AppSettings instance;
    private final SharedPreferences prefs;

    private AppSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static synchronized AppSettings getInstance(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // One instance for the process's one preferences file
        if (instance == null || instance.prefs != prefs) {
            instance = new AppSettings(prefs);
        }
        return instance;
    }

    /**
     * Writes made through this store skip the typed setters, so they must use the same key names
     * and value types.
     */
    public SharedPreferences getPreferences() {
        return prefs;
    }

    private boolean get(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private void put(String key, boolean value) {
        // apply() returns before the disk write; a get right after it already sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    private int get(String key, int def) {
        return prefs.getInt(key, def);
    }

    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * There is no String get overload: the string getters call prefs.getString with their own
     * defaults.
     */
    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * BrowserView reads this when it loads the user's rules and keeps an empty rule list while it
     * is false.
     */
    public boolean isAdBlockEnabled() { return get("ad_block", true); }
    public void setAdBlockEnabled(boolean enabled) { put("ad_block", enabled); }

    /**
     * BrowserActivity compares this with the theme it was drawn in and recreates itself on resume
     * when they differ.
     */
    public boolean isNightMode() { return get("night_mode", false); }
    public void setNightMode(boolean night) { put("night_mode", night); }

    /** Relative to external storage. */
    public String getDownloadPath() { return prefs.getString("download_path", "Download"); }
    /**
     * The path is kept relative, with no leading slash, like the default "Download".
     */
    public void setDownloadPath(String path) { put("download_path", path); }

    /** Third-party cookies. */
    public boolean isCookieOptionEnabled() { return get("third_party_cookies", false); }
    /**
     * BrowserView hands this to CookieManager for its WebView each time it applies settings.
     */
    public void setCookieOptionEnabled(boolean enabled) { put("third_party_cookies", enabled); }

    /** Do-not-track. */
    public boolean isTrackingOptionEnabled() { return get("do_not_track", false); }
    /**
     * While true, BrowserView.loadUrl sends a "DNT: 1" header with each load it starts.
     */
    public void setTrackingOptionEnabled(boolean enabled) { put("do_not_track", enabled); }

    public boolean isWebRtcOptionEnabled() { return get("webrtc", false); }
    public void setWebRtcOptionEnabled(boolean enabled) { put("webrtc", enabled); }

    public boolean isHardwareAccelerationEnabled() { return get("hardware_acceleration", true); }
    public void setHardwareAccelerationEnabled(boolean enabled) { put("hardware_acceleration", enabled); }

    public boolean isSaveFormEnabled() { return get("save_form", true); }
    public void setSaveFormEnabled(boolean enabled) { put("save_form", enabled); }

    public boolean isJavaScriptEnabled() { return get("javascript", true); }
    public void setJavaScriptEnabled(boolean enabled) { put("javascript", enabled); }

    /** Images load by themselves. */
    public boolean isAutoLoadEnabled() { return get("auto_load_images", true); }
    public void setAutoLoadEnabled(boolean enabled) { put("auto_load_images", enabled); }

    /** All cookies. */
    public boolean isCookieEnabled() { return get("cookies", true); }
    public void setCookieEnabled(boolean enabled) { put("cookies", enabled); }

    /**
     * One key per add-on package: "addon_" followed by the package name, off until set.
     */
    public boolean isAddonEnabled(String pkg) { return get("addon_" + pkg, false); }
    public void setAddonEnabled(String pkg, boolean enabled) { put("addon_" + pkg, enabled); }

    // Actions are indexes of R.array.h: Back, Forward, Home, Refresh, Menu, Settings
    public int getFirstButtonAction() { return get("button_1", 0); }
    /**
     * The defaults 0 to 4 give the five buttons Back, Forward, Home, Refresh and Menu, in order.
     */
    public void setFirstButtonAction(int action) { put("button_1", action); }
    public int getSecondButtonAction() { return get("button_2", 1); }
    public void setSecondButtonAction(int action) { put("button_2", action); }
    public int getThirdButtonAction() { return get("button_3", 2); }
    public void setThirdButtonAction(int action) { put("button_3", action); }
    public int getFourthButtonAction() { return get("button_4", 3); }
    public void setFourthButtonAction(int action) { put("button_4", action); }
    public int getFifthButtonAction() { return get("button_5", 4); }
    public void setFifthButtonAction(int action) { put("button_5", action); }
    /**
     * Slide 1 is the sliding toolbar's menu position 0 and slide 2 any other position; they
     * default to Back and Forward.
     */
    public int getFirstSlideAction() { return get("slide_1", 0); }
    public void setFirstSlideAction(int action) { put("slide_1", action); }
    public int getSecondSlideAction() { return get("slide_2", 1); }
    public void setSecondSlideAction(int action) { put("slide_2", action); }

    public boolean isFirstOperationOption() { return get("option_1", false); }
    public void setFirstOperationOption(boolean enabled) { put("option_1", enabled); }
    public boolean isSecondOperationOption() { return get("option_2", false); }
    public void setSecondOperationOption(boolean enabled) { put("option_2", enabled); }
    public boolean isThirdOperationOption() { return get("option_3", false); }
    public void setThirdOperationOption(boolean enabled) { put("option_3", enabled); }

    /**
     * Until set, the logged-in flag reads false and the name and password read as empty strings.
     */
    public boolean isLoggedIn() { return get(ACCOUNT_PREFIX + "logged_in", false); }
    public void setLoggedIn(boolean loggedIn) { put(ACCOUNT_PREFIX + "logged_in", loggedIn); }
    public String getUserName() { return prefs.getString(ACCOUNT_PREFIX + "name", ""); }
    public void setUserName(String name) { put(ACCOUNT_PREFIX + "name", name); }
    public String getPassword() { return prefs.getString(ACCOUNT_PREFIX + "password", ""); }
    public void setPassword(String password) { put(ACCOUNT_PREFIX + "password", password); }
}
