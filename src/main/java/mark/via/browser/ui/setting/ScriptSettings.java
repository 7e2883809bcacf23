/*
 * Lists user scripts from BlockDatabase and lets the user add, edit, view and share, delete, copy
 * and clear them. The scripts list backs the adapter: each change mutates it on the main thread,
 * calls notifyDataSetChanged and updateEmptyState, and hands the matching database write to
 * BrowserApp's executor, which opens and closes its own BlockDatabase. Script content is kept
 * encoded with DataBackup.encode and decoded for display, editing and sharing. The page's own
 * connection loads the list in onCreate, is closed in onPause and reopened in onResume, which also
 * adds a pending imported script to the list.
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
import mark.via.browser.database.BlockDatabase;
import mark.via.browser.model.Script;
import mark.via.browser.ui.browser.BrowserApp;
import mark.via.browser.ui.widget.ConfirmDialog;
import mark.via.browser.ui.widget.InputDialog;
import mark.via.browser.ui.widget.MenuPopup;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.ClipboardUtils;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.IntentUtils;
import mark.via.browser.util.ResourceUtil;
import mark.via.browser.util.ThemeUtils;

public class ScriptSettings extends Activity {
	private Context context;

	private ListView scriptList;
	/**
	 * Shared by the adapter and every edit method; ArrayAdapter reads this same list, so changes
	 * appear after notifyDataSetChanged.
	 */
	private List<Script> scripts;
	private ArrayAdapter<Script> scriptAdapter;

	/**
	 * Page-level connection used to load the list; the background writes open their own instead.
	 */
	private BlockDatabase scriptDatabase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		setContentView(R.layout.v);

		context = this;

		((TextView) findViewById(R.id.bc)).setText(ResourceUtil.getString(context, R.string.gx));

		ThemeUtils.applyTitleBar(findViewById(R.id.ba));

		setupScriptList();
	}

	/**
	 * Switches between the empty placeholder (R.id.dz with its two texts) and the list. It is
	 * called after every change to scripts and needs scriptList already bound.
	 */
	private void updateEmptyState() {
		if (scripts.isEmpty()) {
			findViewById(R.id.dz).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.e0)).setText(ResourceUtil.getString(context, R.string.d7));
			((TextView) findViewById(R.id.e1)).setText(ResourceUtil.getString(context, R.string.dl));
			scriptList.setVisibility(View.GONE);
		} else {
			findViewById(R.id.dz).setVisibility(View.GONE);
			scriptList.setVisibility(View.VISIBLE);
		}
	}

	private void setupScriptList() {
		// The connection is reused only while it is open; a closed or missing one is replaced.
		if (scriptDatabase == null) {
			scriptDatabase = new BlockDatabase(context);
		} else {
			if (!scriptDatabase.isOpen())
				scriptDatabase = new BlockDatabase(context);
		}
		scriptList = findViewById(R.id.e2);
		scripts = scriptDatabase.getScripts();
		// Runs after scriptList is found, because the empty branch hides it.
		updateEmptyState();
		scriptAdapter = new ArrayAdapter<Script>(context, R.layout.a1, scripts) {
			@Override
			public View getView(int position, View oldView, ViewGroup parent) {
				View v = oldView;
				ScriptItemHolder holder;

				// View-holder pattern: a new row inflates the layout and caches its two TextViews
				// in the tag, and a recycled row reads them back instead of inflating again.
				if (oldView == null) {
					v = getLayoutInflater().inflate(R.layout.a1, parent, false);
					holder = new ScriptItemHolder();
					holder.titleView = v.findViewById(R.id.eu);
					holder.detailView = v.findViewById(R.id.ev);
					v.setTag(holder);
				} else {
					holder = (ScriptItemHolder) v.getTag();
				}

				Script script = scripts.get(position);

				holder.titleView.setText(script.getTitle());
                // Stored content is encoded, so it is decoded before display.
                holder.detailView.setText(DataBackup.decode(script.getContent()));

				return v;
			}
		};
		scriptList.setAdapter(scriptAdapter);
		scriptList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// A tap opens the edit dialog filled with the title and decoded content.
				// Confirming passes the row index to updateScript, and clearing either field there
				// removes the script.
				final Script script = scripts.get(position);

				new InputDialog(context).build().setTitle(getResources().getString(R.string.o))
                        .setCancelable(false).setFirstInput(getResources().getString(R.string.gf), script.getTitle())
                        .setSecondInput(getResources().getString(R.string.ge), DataBackup.decode(script.getContent()))
                        .setPositiveButton(getResources().getString(R.string.a3), new InputDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm(String title, String content, String extra) {
                                updateScript(position, title, content);
                            }
                        }).addButton(getResources().getString(R.string.a1), null)
                        .show();
			}
		});
		scriptList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position,
										   long id) {
				final Script script = scripts.get(position);
				// A long press offers four actions in order: the same edit dialog, a view dialog
				// whose second button shares the decoded content, a confirmed delete, and copying
				// a share text to the clipboard.
				new MenuPopup(context).build().setFocusable(true).setOutsideTouchable(true).addItem(
						getResources().getString(R.string.o),
						new MenuPopup.OnMenuItemClick() {
							@Override
							public void onSelected() {
								new InputDialog(context).build().setTitle(getResources().getString(R.string.o))
                                        .setCancelable(false).setFirstInput(getResources().getString(R.string.gf), script.getTitle())
                                        .setSecondInput(getResources().getString(R.string.ge), DataBackup.decode(script.getContent()))
                                        .setPositiveButton(getResources().getString(R.string.a3), new InputDialog.OnConfirmListener() {
                                            @Override
                                            public void onConfirm(String title, String content, String extra) {
                                                updateScript(position, title, content);
                                            }
                                        }).addButton(getResources().getString(R.string.a1), null)
                                        .show();
							}
						}).addItem(getResources().getString(R.string.a_), new MenuPopup.OnMenuItemClick() {
							@Override
							public void onSelected() {
								new ConfirmDialog(context).build().setTitle(script.getTitle())
                                        .setMessage(DataBackup.decode(script.getContent()))
                                        .setPositiveButton(ResourceUtil.getString(context, R.string.a3), null)
                                        .setNegativeButton(ResourceUtil.getString(context, R.string.j), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AppUtils.shareText(context, DataBackup.decode(script.getContent()), ResourceUtil.getString(context, R.string.i4));
                                            }
                                        }).show();
							}
						}).addItem(getResources().getString(R.string.k), new MenuPopup.OnMenuItemClick() {
							@Override
							public void onSelected() {
								AppUtils.showConfirmDialog(context, getResources().getString(R.string.k), script.getTitle() + "\n\n" + DataBackup.decode(script.getContent()), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Empty title and content send updateScript down its
										// removal branch.
										updateScript(position, "", "");
									}
								});
							}
						}).addItem(getResources().getString(R.string.ag), new MenuPopup.OnMenuItemClick() {
							@Override
							public void onSelected() {
								// For type 0 the share text is built from the title and the
								// stored, still encoded, content and is copied only when
								// non-empty. Otherwise the title and id (title "Dark" with id 42
								// gives "Dark (42) ") are formatted into R.string.h0 with the
								// addon page URL, and a title of "*" is first replaced by a
								// resource string.
								if (script.getType() == 0) {
                                    String result = DataBackup.buildShareText(context, script.getTitle(), script.getContent());
                                    if (!result.isEmpty())
                                        ClipboardUtils.copyText(context, result);
								} else {
                                    String title = script.getTitle();
                                    if ("*".equals(title)) {
                                        title = ResourceUtil.getString(context, R.string.b0);
                                    }

                                    String shareContent = (title + " (" + script.getId() + ") ");
                                    shareContent = getResources().getString(R.string.h0, shareContent, "http://browser.example/addon/");
                                    ClipboardUtils.copyText(context, shareContent);
								}
							}
						}).showAtAnchor(view);
				// Consumes the long press so the item click does not also open the edit dialog.
				return true;
			}
		});
	}

	// An empty title or content removes the script instead of updating it
	private void updateScript(final int position, final String title, final String content) {
        // The in-memory script changes first so the list redraws at once; new content is encoded
        // before it is kept.
        final Script script = scripts.get(position);
		if (!"".equalsIgnoreCase(title) && !"".equalsIgnoreCase(content)) {
			script.setTitle(title);
            script.setContent(DataBackup.encode(content));
		} else {
			scripts.remove(script);
		}

		// The database write runs off the main thread after the list has been updated, so the list
		// can show a change before it is stored.
		BrowserApp.getSingleExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Its own connection: onPause may close the page's one while this runs.
                BlockDatabase scriptDatabase = new BlockDatabase(context);
                if (!title.equalsIgnoreCase("") && !content.equalsIgnoreCase(""))
                    scriptDatabase.saveScript(script);
                else
                    scriptDatabase.deleteScript(script.getContent());
                scriptDatabase.close();
            }
        });

		scriptAdapter.notifyDataSetChanged();
		updateEmptyState();
	}

	/**
	 * A null or empty title or content is ignored, and nothing is added or saved. The new Script
	 * is given no id here before it is saved.
	 */
	private void addScript(String title, String content) {
		if (title == null || content == null ||
				"".equals(title) || "".equals(content)) {
			return;
		}

        final Script script = new Script();
        script.setTitle(title);
        script.setContent(DataBackup.encode(content));
		// Appended to the end of the backing list.
		scripts.add(script);

        BrowserApp.getSingleExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Its own connection: onPause may close the page's one while this runs.
                BlockDatabase scriptDatabase = new BlockDatabase(context);
                scriptDatabase.saveScript(script);
                scriptDatabase.close();
            }
        });

		scriptAdapter.notifyDataSetChanged();
		updateEmptyState();
	}

	private void clearScripts() {
		// The list empties at once, and all stored scripts are removed in the background.
		scripts.clear();
		BrowserApp.getSingleExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Its own connection: onPause may close the page's one while this runs.
                BlockDatabase scriptDatabase = new BlockDatabase(context);
                scriptDatabase.clearScripts();
                scriptDatabase.close();
            }
        });

		scriptAdapter.notifyDataSetChanged();
		updateEmptyState();
	}

	/**
	 * Clear asks for confirmation first. Add opens an empty two-field dialog whose third button
	 * opens the addon page. The empty-state link opens the same page and finishes this Activity.
	 */
	public void onSettingsItemClick(View view) {
		switch (view.getId()) {
			case R.id.dx:
				AppUtils.showConfirmDialog(context,
						getResources().getString(R.string.bi),
						getResources().getString(R.string.bd),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								clearScripts();
							}
						});
				break;
			case R.id.dy:
				new InputDialog(context).build().setTitle(getResources().getString(R.string.ar))
                        .setCancelable(false).setFirstInput(getResources().getString(R.string.gf), "")
                        .setSecondInput(getResources().getString(R.string.ge), "")
                        .setPositiveButton(getResources().getString(R.string.a3), new InputDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm(String title, String content, String extra) {
                                addScript(title, content);
                            }
                        }).addButton(getResources().getString(R.string.a1), null)
                        .addButton(getResources().getString(R.string.dl), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                IntentUtils.openUrl(context, "http://browser.example/addon/");
                            }
                        })
                        .show();
				break;
			case R.id.e1:
				IntentUtils.openUrl(context, "http://browser.example/addon/");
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
		// Closed on pause so no connection stays open while hidden; onResume reopens it, and each
		// background task opens and closes its own.
		if (scriptDatabase != null && scriptDatabase.isOpen())
			scriptDatabase.close();
		AppUtils.onPageEnd(context, "ScriptSettings");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Same reopen rule as setupScriptList; onPause closed the connection, so it is replaced
		// here.
		if (scriptDatabase == null) {
			scriptDatabase = new BlockDatabase(context);
		} else {
			if (!scriptDatabase.isOpen())
				scriptDatabase = new BlockDatabase(context);
		}

        // An imported script is only appended to the displayed list, with its content set as
        // received; this callback writes nothing to the database.
        DataBackup.checkPendingScriptImport(context, new InputDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String title, String content, String extra) {
                Script script = new Script();
                script.setTitle(title);
                script.setContent(content);
                scripts.add(script);
                scriptAdapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });

		AppUtils.onPageStart(context, "ScriptSettings");
	}

	/**
	 * Holds a row's title and detail views in the row's tag so getView does not look them up
	 * again.
	 */
	private static class ScriptItemHolder {
		public TextView titleView, detailView;
	}
}
