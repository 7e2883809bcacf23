/*
 * Lists block rules, each a title and url read from BlockDatabase, and lets the user add, edit,
 * delete, copy and clear them. The in-memory list backs the ArrayAdapter and is always changed
 * first on the UI thread. The matching database write is then queued on BrowserApp's single
 * executor with its own connection, so writes run one at a time in the order they were submitted.
 * After each change the adapter is notified, and updateEmptyView swaps the list for an empty-state
 * panel when no rules remain. The page's own connection is used only to read the initial list.
 */
package mark.via.browser.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mark.via.browser.R;
import mark.via.browser.model.HostRule;
import mark.via.browser.database.BlockDatabase;
import mark.via.browser.ui.browser.BrowserApp;
import mark.via.browser.ui.widget.InputDialog;
import mark.via.browser.ui.widget.MenuPopup;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.ClipboardUtils;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.IntentUtils;
import mark.via.browser.util.ResourceUtil;
import mark.via.browser.util.ThemeUtils;

public class BlockSettings extends Activity {

    private Context context;

    /**
     * The adapter is built on this same list object, so adding to or removing from it changes the
     * rows shown once notifyDataSetChanged runs.
     */
    private List<HostRule> rules;
    private ArrayAdapter<HostRule> adapter;
    /**
     * The page's own connection. onPause closes it, and loadRules or onResume make a new one when
     * it is missing or closed.
     */
    private BlockDatabase database;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.v);

        context = this;

        ((TextView) findViewById(R.id.bc)).setText(ResourceUtil.getString(context, R.string.gp));
        // Must come after setContentView, because it looks up the list view and the empty-state
        // views.
        loadRules();

        ThemeUtils.applyTitleBar(findViewById(R.id.ba));
    }

    /**
     * Both branches use listView, so this may only run after loadRules has assigned it. The empty
     * panel's texts are set again each time the panel is shown.
     */
    private void updateEmptyView() {
        if (rules.isEmpty()) {
            findViewById(R.id.dz).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.e0)).setText(ResourceUtil.getString(context, R.string.d4));
            ((TextView) findViewById(R.id.e1)).setText(ResourceUtil.getString(context, R.string.dk));
            listView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.dz).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void loadRules() {

        // A new connection is made only when none exists or the previous one was closed, for
        // example by onPause.
        if (database == null) {
            database = new BlockDatabase(context);
        } else if (!database.isOpen()) {
            database = new BlockDatabase(context);
        }

        listView = findViewById(R.id.e2);
        // Read on the UI thread, once per loadRules call. Resuming the page does not reload the
        // list.
        rules = database.getAllRules();
        updateEmptyView();

        adapter = new ArrayAdapter<HostRule>(context, R.layout.a1, rules) {
            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                ViewHolder holder;
                // Only new rows are inflated and have their two text views looked up. Recycled
                // rows reuse the holder stored in their tag, which avoids a findViewById call on
                // every bind.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.a1, parent, false);
                    holder = new ViewHolder();
                    holder.titleView = view.findViewById(R.id.eu);
                    holder.subtitleView = view.findViewById(R.id.ev);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                // Reads from the shared list by position, which is the same data the adapter
                // holds.
                HostRule rule = rules.get(position);
                holder.titleView.setText(rule.getTitle());
                holder.subtitleView.setText(rule.getUrl());

                return view;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long rowId) {
                final HostRule rule = rules.get(position);
                // A single tap opens the same edit dialog that the long-press menu offers. It is
                // not cancelable, so it closes only through its buttons, and its second button is
                // given no listener. Confirming passes the tapped position to editRule.
                new InputDialog(context).build().setTitle(getResources().getString(R.string.o)).setCancelable(false)
                        .setFirstInput(getResources().getString(R.string.dv), rule.getTitle())
                        .setSecondInput(getResources().getString(R.string.dt), rule.getUrl())
                        .setPositiveButton(getResources().getString(R.string.a3), new InputDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm(String title, String url, String extra) {
                                editRule(position, title, url);
                            }
                        }).addButton(getResources().getString(R.string.a1), null).show();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {

                final HostRule rule = rules.get(position);

                // The menu offers four actions: edit, show the rule in a message dialog, delete
                // after confirming, and copy share text to the clipboard.
                new MenuPopup(context)
                        .build()
                        .setFocusable(true)
                        .setOutsideTouchable(true)
                        .addItem(getResources().getString(R.string.o), new MenuPopup.OnMenuItemClick() {
                            @Override
                            public void onSelected() {
                                new InputDialog(context).build().setTitle(getResources().getString(R.string.o)).setCancelable(false)
                                        .setFirstInput(getResources().getString(R.string.dv), rule.getTitle())
                                        .setSecondInput(getResources().getString(R.string.dt), rule.getUrl())
                                        .setPositiveButton(getResources().getString(R.string.a3), new InputDialog.OnConfirmListener() {
                                            @Override
                                            public void onConfirm(String title, String url, String extra) {
                                                editRule(position, title, url);
                                            }
                                        }).addButton(getResources().getString(R.string.a1), null).show();
                            }
                        })
                        .addItem(getResources().getString(R.string.a_), new MenuPopup.OnMenuItemClick() {
                            @Override
                            public void onSelected() {
                                AppUtils.showMessageDialog(context, rule.getTitle(), rule.getUrl());
                            }
                        })
                        .addItem(getResources().getString(R.string.k), new MenuPopup.OnMenuItemClick() {
                            @Override
                            public void onSelected() {
                                AppUtils.showConfirmDialog(context, getResources().getString(R.string.k), rule.getTitle() + "\n\n" + rule.getUrl(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Passing empty strings sends the rule down editRule's
                                        // removal branch.
                                        editRule(position, "", "");
                                    }
                                });
                            }
                        })
                        .addItem(getResources().getString(R.string.ag), new MenuPopup.OnMenuItemClick() {
                            @Override
                            public void onSelected() {
                                final String item = DataBackup.buildShareText(context, rule.getTitle(), rule.getUrl());
                                // Nothing is copied when buildShareText returns an empty string.
                                if (!item.isEmpty()) ClipboardUtils.copyText(context, item);
                            }
                        })
                        .showAtAnchor(view);

                // Returning true consumes the long press, so the item click listener does not also
                // fire for it.
                return true;
            }
        });
    }

    // An empty title or url removes the rule
    private void editRule(final int position, final String title, final String url) {
        // The position comes from the row clicked when the dialog was opened. The list is changed
        // here before the background task runs.
        final HostRule rule = rules.get(position);
        // Saved before setTitle so the background task can still find the row under its old title.
        final String oldTitle = rule.getTitle();
        // Either field empty means removal. For example, title "ads" with url "" deletes the rule
        // and leaves the stored title as it was.
        if (title.equalsIgnoreCase("") || url.equalsIgnoreCase("")) {
            rules.remove(rule);
        } else {
            rule.setTitle(title);
            rule.setUrl(url);
        }

        // In the removal branch nothing was set on the rule, so rule.getTitle() inside the task
        // still holds the stored title that deleteRule matches.
        BrowserApp.getSingleExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Its own connection: onPause may close the page's one while this runs.
                BlockDatabase database = new BlockDatabase(context);
                if (title.equalsIgnoreCase("") || url.equalsIgnoreCase("")) {
                    database.deleteRule(rule.getTitle());
                } else {
                    // The third argument is true when editing and false in addRule. It separates
                    // an update from an insert; the row is found by its old title first.
                    database.renameRule(oldTitle, title);
                    database.saveRule(title, url, true);
                }
                database.close();
            }
        });

        // The list is refreshed straight away, without waiting for the queued write to finish.
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * The rule is added last, where the adapter shows it, and its insert is queued behind any
     * earlier writes on the same single executor.
     */
    private void addRule(final String title, final String url) {
        final HostRule rule = new HostRule();
        rule.setTitle(title);
        rule.setUrl(url);
        rules.add(rule);

        BrowserApp.getSingleExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Its own connection: onPause may close the page's one while this runs.
                BlockDatabase database = new BlockDatabase(context);
                database.saveRule(title, url, false);
                database.close();
            }
        });

        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * The list is emptied in memory first and deleteAllRules is queued afterwards. This is reached
     * only after the confirm dialog in onSettingsItemClick.
     */
    private void clearRules() {
        rules.clear();

        BrowserApp.getSingleExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Its own connection: onPause may close the page's one while this runs.
                BlockDatabase database = new BlockDatabase(context);
                database.deleteAllRules();
                database.close();
            }
        });

        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    public void onSettingsItemClick(View v) {
        switch (v.getId()) {
            case R.id.dx:
                AppUtils.showConfirmDialog(context, getResources().getString(R.string.bh), getResources().getString(R.string.bd), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearRules();
                    }
                });
                break;
            case R.id.dy:
                // Opens the add dialog with empty fields. Confirming calls addRule with whatever
                // was entered, and the third button opens the rules page and closes this page.
                new InputDialog(context).build().setTitle(getResources().getString(R.string.aq)).setCancelable(false)
                        .setFirstInput(getResources().getString(R.string.dv), "")
                        .setSecondInput(getResources().getString(R.string.dt), "")
                        .setPositiveButton(getResources().getString(R.string.a3), new InputDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm(String title, String url, String extra) {
                                addRule(title, url);
                            }
                        })
                        .addButton(getResources().getString(R.string.a1), null)
                        .addButton(getResources().getString(R.string.dk), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                IntentUtils.openUrl(context, "http://browser.example/rules.html");
                                finish();
                            }
                        }).show();
                break;
            // The empty-state view opens the same rules page as the add dialog's third button.
            case R.id.e1:
                IntentUtils.openUrl(context, "http://browser.example/rules.html");
                finish();
                break;
        }
    }

    public void onTitleBarBtnClick(View v) {
        switch (v.getId()) {
            case R.id.bb:
                super.onBackPressed();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page's database is closed on pause; each background write opens and closes its own.
        if (database != null && database.isOpen()) database.close();
        AppUtils.onPageEnd(context, "BlockSettings");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes a new connection because onPause closed the previous one. The rule list itself is
        // not reloaded here.
        if (database == null) {
            database = new BlockDatabase(context);
        } else if (!database.isOpen()) {
            database = new BlockDatabase(context);
        }
        // This callback updates only the in-memory list and the view, adding each rule that
        // checkSharedRule confirms.
        DataBackup.checkSharedRule(context, new InputDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String title, String url, String extra) {
                HostRule rule = new HostRule();
                rule.setTitle(title);
                rule.setUrl(url);
                rules.add(rule);

                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        });
        AppUtils.onPageStart(context, "BlockSettings");
    }

    /**
     * Holds the row's two text views so a recycled row can be bound without looking them up again.
     */
    private static class ViewHolder {
        public TextView titleView, subtitleView;
    }
}
