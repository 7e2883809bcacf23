/*
 * Lets the user log in to a cloud account and back up or restore browser data through it. Login
 * sends the name and password as URL-encoded POST data, and the reply goes to handleLoginResult,
 * which sets the logged-in flag and calls refresh. refresh shows one of two layouts, each built
 * from its ViewStub the first time it is needed, depending on account.isLoggedIn(). Uploads send
 * the stored credentials plus bookmarks, settings, ad rules and other data as form fields.
 * Downloads pass the reply body to restoreBackup. The AppSettings instance is the shared state: it
 * holds the name, password and logged-in flag that every request reads.
 */
package mark.via.browser.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import mark.via.browser.R;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.ui.browser.BrowserApp;
import mark.via.browser.ui.widget.InputDialog;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.FormPoster;
import mark.via.browser.util.ThemeUtils;
import mark.via.browser.util.WebPageFetcher;

public class CloudSettings extends Activity {

    /**
     * context and activity both hold this Activity, so the anonymous listeners below can reach it
     * without writing CloudSettings.this.
     */
    private Context context;
    private Activity activity;

    /**
     * Every request reads the name and password from here, so both login paths store them before
     * the request is sent.
     */
    private AppSettings account;
    /**
     * The view fields stay null until refresh first inflates the stub that holds them.
     */
    private EditText nameInput;
    private EditText pswInput;
    private LinearLayout loginLayout;
    private TextView nameView;
    private TextView initialView;
    private RelativeLayout accountLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        // The layout must be set before refresh runs, because refresh looks up the stubs by id.
        setContentView(R.layout.r);
        context = this;
        activity = this;
        account = AppSettings.getInstance(context);
        refresh();
        ThemeUtils.applyTitleBar(findViewById(R.id.ba));
    }

    private void refresh() {
        if (account.isLoggedIn()) {
            // A ViewStub can be inflated only once, so the null check on accountLayout makes this
            // setup and its listeners run just once per Activity.
            if (accountLayout == null) {
                ViewStub viewStub = findViewById(R.id.cb);
                viewStub.inflate();
                accountLayout = findViewById(R.id.ep);
                nameView = findViewById(R.id.es);
                initialView = findViewById(R.id.eq);
                // Tapping the initial asks the user to confirm logging out. Confirming clears the
                // flag, and refresh then shows the login layout.
                initialView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.showConfirmDialog(context, account.getUserName(), getResources().getString(R.string.en),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        account.setLoggedIn(false);
                                        refresh();
                                    }
                                });
                    }
                });
                findViewById(R.id.er).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadBackup();
                    }
                });
                findViewById(R.id.et).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the stored credentials and four backup sections as one form post.
                        // The result dialog appears only from the onSuccess callback.
                        Map<String, String> data = new HashMap<>();
                        data.put("name", account.getUserName());
                        data.put("psw", account.getPassword());
                        data.put("bookmark", DataBackup.getBookmarks(context));
                        data.put("settings", DataBackup.getSettings(context));
                        data.put("adrules", DataBackup.getAdRules(context));
                        data.put("other", DataBackup.getOther(context));
                        FormPoster poster = new FormPoster(context);
                        poster.setCallback(new FormPoster.Callback() {
                            @Override
                            public void onSuccess() {
                                AppUtils.showMessageDialog(activity,
                                        context.getResources().getString(R.string.co),
                                        context.getResources().getString(R.string.im));
                            }
                        });
                        poster.post("https://sync.example/api/update_v2.php", data);
                    }
                });
            }
            // Done on every refresh, not just on inflation, because a different name may have
            // logged in since. The initial is the first character of the name, so "alice" shows
            // "a".
            nameView.setText(account.getUserName());
            initialView.setText(account.getUserName().substring(0, 1));
            accountLayout.setVisibility(View.VISIBLE);
            // The login layout is hidden only if it was ever inflated; a stub that was never
            // inflated shows nothing.
            if (loginLayout != null)
                loginLayout.setVisibility(View.GONE);
        } else {
            if (loginLayout == null) {
                ViewStub viewStub = findViewById(R.id.ca);
                viewStub.inflate();
                loginLayout = findViewById(R.id.ei);
                nameInput = findViewById(R.id.ej);
                pswInput = findViewById(R.id.el);
                findViewById(R.id.eo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads both fields when the button is clicked, so the values are whatever
                        // the user has typed at that moment.
                        login(nameInput.getText().toString(), pswInput.getText().toString());
                    }
                });
            }
            // Fills in the last stored name, so after a logout the user only needs to type the
            // password.
            nameInput.setText(account.getUserName());
            loginLayout.setVisibility(View.VISIBLE);
            if (accountLayout != null)
                accountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the action from the clicked view's id. Ids not listed here do nothing.
     */
    public void onSettingsItemClick(View view) {
        switch (view.getId()) {
            case R.id.cc: {
                showAccountDialog();
                break;
            }
            // Download needs a login. When logged out, the account dialog opens instead, and break
            // skips the confirm dialog.
            case R.id.cd: {
                if (!account.isLoggedIn()) {
                    showAccountDialog();
                    break;
                }
                AppUtils.showConfirmDialog(context, context.getString(R.string.is),
                        context.getString(R.string.hp), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadBackup();
                            }
                        });
                break;
            }
            // Same upload as the account layout's button, but first asks for confirmation and
            // needs a login.
            case R.id.ce: {
                if (!account.isLoggedIn()) {
                    showAccountDialog();
                    break;
                }
                AppUtils.showConfirmDialog(context, context.getString(R.string.it),
                        context.getString(R.string.il), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Map<String, String> data = new HashMap<>();
                                data.put("name", account.getUserName());
                                data.put("psw", account.getPassword());
                                data.put("bookmark", DataBackup.getBookmarks(context));
                                data.put("settings", DataBackup.getSettings(context));
                                data.put("adrules", DataBackup.getAdRules(context));
                                data.put("other", DataBackup.getOther(context));
                                FormPoster poster = new FormPoster(context);
                                poster.setCallback(new FormPoster.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        AppUtils.showMessageDialog(activity,
                                                context.getResources().getString(R.string.co),
                                                context.getResources().getString(R.string.im));
                                    }
                                });
                                poster.post("https://sync.example/api/update_v2.php", data);
                            }
                        });
                break;
            }
        }
    }

    /**
     * Handles only the back button. Other ids fall through and do nothing.
     */
    public void onTitleBarBtnClick(View view) {
        switch (view.getId()) {
            case R.id.bb:
                super.onBackPressed();
                break;
        }
    }

    /**
     * When logged out, opens a dialog that cannot be cancelled, filled in with the stored name and
     * password. Confirming stores the new values and calls fetchAccount. When logged in, shows the
     * same logout confirmation as tapping the initial.
     */
    private void showAccountDialog() {
        if (!account.isLoggedIn()) {
            new InputDialog(activity).build().setTitle(activity.getString(R.string.ir))
                    .setMessage(activity.getString(R.string.ho)).setCancelable(false)
                    .setFirstInput(activity.getString(R.string.dw), account.getUserName())
                    .setSecondInput(activity.getString(R.string.ds), account.getPassword()).setSecondInputPassword(true)
                    .setPositiveButton(activity.getString(R.string.a3), new InputDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm(String name, String psw, String extra) {
                            account.setUserName(name);
                            account.setPassword(psw);
                            fetchAccount();
                        }
                    }).show();
        } else {
            AppUtils.showConfirmDialog(context, account.getUserName(), getResources().getString(R.string.en),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            account.setLoggedIn(false);
                            refresh();
                        }
                    });
        }
    }

    private void fetchAccount() {
        WebPageFetcher fetcher = new WebPageFetcher(context);
        // Uri.encode escapes each value, so a name such as "a&b" is sent as "a%26b" and cannot
        // split the form fields.
        fetcher.setPostData("name=" + Uri.encode(account.getUserName()) + "&psw=" + Uri.encode(account.getPassword()));
        fetcher.setCallback(new WebPageFetcher.PageCallback() {
            @Override
            public void onPageLoaded(String result) {
                handleLoginResult(result);
            }
        });
        fetcher.load("https://sync.example/api/user.php");
    }

    /**
     * Checks the name first, then the password, and shows a toast for the first one that is empty.
     * The request is sent only when both are filled in. The credentials are stored before sending,
     * so they are kept even if the server rejects them.
     */
    private void login(String name, String psw) {
        if (TextUtils.isEmpty(name)) {
            AppUtils.showToast(context, R.string.d8);
        } else if (TextUtils.isEmpty(psw)) {
            AppUtils.showToast(context, R.string.d6);
        } else {
            account.setUserName(name);
            account.setPassword(psw);
            WebPageFetcher fetcher = new WebPageFetcher(context);
            fetcher.setPostData("name=" + Uri.encode(name) + "&psw=" + Uri.encode(psw));
            // This path shows progress while the request runs; fetchAccount does not.
            fetcher.setShowProgress(true);
            fetcher.setCallback(new WebPageFetcher.PageCallback() {
                @Override
                public void onPageLoaded(String result) {
                    handleLoginResult(result);
                }
            });
            fetcher.load("https://sync.example/api/user.php");
        }
    }

    /**
     * Uses the stored credentials. The whole reply body is treated as the backup and passed to
     * restoreBackup.
     */
    private void downloadBackup() {
        WebPageFetcher fetcher = new WebPageFetcher(context);
        fetcher.setPostData("name=" + Uri.encode(account.getUserName()) + "&psw=" + Uri.encode(account.getPassword()));
        fetcher.setCallback(new WebPageFetcher.PageCallback() {
            @Override
            public void onPageLoaded(final String result) {
                restoreBackup(result);
            }
        });
        fetcher.load("https://sync.example/api/syns.php");
    }

    private void restoreBackup(final String backup) {
        // An empty reply shows a message and restores nothing. A non-empty reply shows its dialog
        // straight away, then hands DataBackup.restore to BrowserApp's executor rather than
        // running it inline.
        if (!backup.isEmpty()) {
            AppUtils.showMessageDialog(activity, getResources().getString(R.string.co),
                    getResources().getString(R.string.hq));
            BrowserApp.getSingleExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    DataBackup.restore(context, backup);
                }
            });
        } else {
            AppUtils.showMessageDialog(activity, getResources().getString(R.string.co),
                    getResources().getString(R.string.bl));
        }
    }

    // The server answers with a status code: "0" and "2" mean logged in, "1" a wrong password.
    private void handleLoginResult(String result) {
        // equalsIgnoreCase works the same as equals for these digit codes. Code "2" logs in like
        // "0" but also shows a toast. Anything other than "0", "1" or "2", including an empty
        // reply, shakes the login layout and clears the flag. Every branch ends in refresh, so the
        // layout shown always matches the new flag.
        if (result.equalsIgnoreCase("0")) {
            account.setLoggedIn(true);
        } else if (result.equalsIgnoreCase("1")) {
            ThemeUtils.shake(pswInput);
            AppUtils.showToast(context, R.string.ix);
            account.setLoggedIn(false);
        } else if (result.equalsIgnoreCase("2")) {
            AppUtils.showToast(context, R.string.h5);
            account.setLoggedIn(true);
        } else {
            ThemeUtils.shake(loginLayout);
            AppUtils.showToast(context, R.string.bl);
            account.setLoggedIn(false);
        }
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same "CloudSettings" name as onPageStart in onResume, so the two calls form a
        // pair.
        AppUtils.onPageEnd(context, "CloudSettings");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, before page tracking
        // starts.
        DataBackup.checkPendingImport(context);
        AppUtils.onPageStart(context, "CloudSettings");
    }
}
