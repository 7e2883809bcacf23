/*
 * Settings screen for how the browser reacts to its gesture buttons and slide menus, plus three
 * on/off operation options, all stored in AppSettings. Tapping any of five buttons opens a
 * RadioPopup over R.array.h with the stored action checked, anchored below that button. Opening
 * slide menu 0 or 1 opens the same picker for the two slide actions. A long press shows an
 * ItemDialog naming the current action, and its button reopens the picker. The option number 0–6
 * is how showOptionPicker and showOptionInfo agree on which setting to read and write.
 */
package mark.via.browser.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import mark.via.browser.R;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.ui.widget.MarkSlidingView;
import mark.via.browser.ui.widget.RadioPopup;
import mark.via.browser.ui.widget.toast.ItemDialog;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.DataBackup;
import mark.via.browser.util.ThemeUtils;

public class OperationSettings extends Activity{

	/**
	 * Both hold this same Activity, set in onCreate; the dialogs below use them interchangeably.
	 */
	private Context context;
	private Activity activity;

	private AppSettings settings;

	/**
	 * Bound in onCreate and toggled by onSettingsItemClick, so they must be set before any row
	 * click arrives.
	 */
	private CheckBox firstCheckBox, secondCheckBox, thirdCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		setContentView(R.layout.t);

		context = this;
		activity = this;
		settings = AppSettings.getInstance(context);

		initClickListeners();
		initFirstCheckBox();
		initThirdCheckBox();
		initSecondCheckBox();

		ThemeUtils.applyTitleBar(findViewById(R.id.ba));
	}

	private void initFirstCheckBox() {
		firstCheckBox = findViewById(R.id.dm);
		// The stored value is applied before the listener is attached, so restoring the initial
		// state does not write it back; after that every change, from a direct tap or from
		// onSettingsItemClick, is saved by the listener.
		firstCheckBox.setChecked(settings.isFirstOperationOption());
		firstCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean isChecked) {
				settings.setFirstOperationOption(isChecked);
			}
		});
	}

	private void initThirdCheckBox() {
		thirdCheckBox = findViewById(R.id.do_rr0);
		thirdCheckBox.setChecked(settings.isThirdOperationOption());
		thirdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean isChecked) {
				settings.setThirdOperationOption(isChecked);
			}
		});
	}

	private void initSecondCheckBox() {
		secondCheckBox = findViewById(R.id.dq);
		secondCheckBox.setChecked(settings.isSecondOperationOption());
		secondCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean isChecked) {
				settings.setSecondOperationOption(isChecked);
			}
		});
	}

	/**
	 * Opens the action picker for option 0–4 (the five buttons) or 5–6 (the two slide menus), with
	 * current as the pre-checked entry of R.array.h. The anchor switch covers only 1–4, so 0, 5
	 * and 6 keep the default R.id.ak.
	 */
	private void showOptionPicker(final int option, final int current) {
		// Options without a button of their own (the slide menus) anchor to the first button
		View anchor = findViewById(R.id.ak);
		switch (option) {
		case 1:
			anchor = findViewById(R.id.al);
			break;
		case 2:
			anchor = findViewById(R.id.am);
			break;
		case 3:
			anchor = findViewById(R.id.ap);
			break;
		case 4:
			anchor = findViewById(R.id.aq);
			break;
		}
		new RadioPopup(context).build().setItemsRes(
				R.array.h, current, new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int which) {
						// The value RadioPopup passes as which is written as-is to the setter for
						// this option, at once and with no confirm step; an option outside 0–6
						// saves nothing.
						switch (option) {
						case 0:
							settings.setFirstButtonAction(which);
							break;
						case 1:
							settings.setSecondButtonAction(which);
							break;
						case 2:
							settings.setThirdButtonAction(which);
							break;
						case 3:
							settings.setFourthButtonAction(which);
							break;
						case 4:
							settings.setFifthButtonAction(which);
							break;
						case 5:
							settings.setFirstSlideAction(which);
							break;
						case 6:
							settings.setSecondSlideAction(which);
							break;
						}
					}
				}).showBelow(anchor);
	}

	/**
	 * Reads the stored action only for options 0–4; any other option leaves current at 0. The
	 * value indexes R.array.h to build the dialog text, so it must lie within that array: option 2
	 * with a stored third-button action of 3 shows the array's fourth entry. The dialog's button
	 * calls showOptionPicker with the same option and value.
	 */
	private void showOptionInfo(final int option) {
		int current = 0;
		switch (option) {
		case 0:
			current = settings.getFirstButtonAction();
			break;
		case 1:
			current = settings.getSecondButtonAction();
			break;
		case 2:
			current = settings.getThirdButtonAction();
			break;
		case 3:
			current = settings.getFourthButtonAction();
			break;
		case 4:
			current = settings.getFifthButtonAction();
			break;
		}
		// Copied into a final local because the anonymous listener can only capture final
		// variables.
		final int selected = current;

		new ItemDialog(activity, activity.getResources().getStringArray(R.array.h)[current], activity
				.getResources().getString(R.string.x),
				new View.OnClickListener() {
					public void onClick(View v) {
						showOptionPicker(option, selected);
					}
				}, null);
	}

	/**
	 * Flipping a checkbox fires its change listener, which saves the new value, so a row tap and a
	 * direct checkbox tap share one save path. Other ids are ignored.
	 */
	public void onSettingsItemClick(View view) {
		switch (view.getId()) {
		case R.id.dl:
			firstCheckBox.setChecked(!firstCheckBox.isChecked());
			break;
		case R.id.dn:
			thirdCheckBox.setChecked(!thirdCheckBox.isChecked());
			break;
		case R.id.dp:
			secondCheckBox.setChecked(!secondCheckBox.isChecked());
			break;
		}
	}

	private void initClickListeners() {
		// One listener serves all five buttons; the view id picks the option number 0–4 and the
		// stored action, read fresh on each tap.
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int i = view.getId();
				if (i == R.id.ak) {
					showOptionPicker(0, settings.getFirstButtonAction());
				} else if (i == R.id.al) {
					showOptionPicker(1, settings.getSecondButtonAction());
				} else if (i == R.id.am) {
					showOptionPicker(2, settings.getThirdButtonAction());
				} else if (i == R.id.ap) {
					showOptionPicker(3, settings.getFourthButtonAction());
				} else if (i == R.id.aq) {
					showOptionPicker(4, settings.getFifthButtonAction());
				}
			}
		};
		final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				int i = view.getId();
				if (i == R.id.ak) {
					showOptionInfo(0);
				} else if (i == R.id.al) {
					showOptionInfo(1);
				} else if (i == R.id.am) {
					showOptionInfo(2);
				} else if (i == R.id.ap) {
					showOptionInfo(3);
				} else if (i == R.id.aq) {
					showOptionInfo(4);
				}
				// Returning true consumes the long press so the plain click listener does not also
				// open the picker.
				return true;
			}
		};

		for (View view : new View[] { findViewById(R.id.ak),
				findViewById(R.id.al),
				findViewById(R.id.am),
				findViewById(R.id.ap),
				findViewById(R.id.aq) }) {
			// A button id missing from the layout yields null and is skipped instead of failing.
			if (view != null){
				view.setClickable(true);
				view.setOnClickListener(clickListener);
				view.setOnLongClickListener(longClickListener);
			}
		}

		MarkSlidingView slidingView = findViewById(R.id.aj);
		// Menu position 0 maps to option 5 and position 1 to option 6; other positions do nothing.
		slidingView.setOnMenuOpenListener(new MarkSlidingView.MenuOpenListener() {
			@Override
			public void onMenuOpen(int pos) {
				if (pos == 0) {
					showOptionPicker(5, settings.getFirstSlideAction());
				} else if (pos == 1) {
					showOptionPicker(6, settings.getSecondSlideAction());
				}
			}
		});
	}

	/**
	 * Only the title bar's back button is handled; it uses the superclass back behaviour.
	 */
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
		// Paired with onPageStart in onResume under the same page name.
		AppUtils.onPageEnd(context, "OperationSettings");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a pending import is handled when the user comes back to this
		// page, not just on first show.
		DataBackup.checkPendingImport(context);
		AppUtils.onPageStart(context, "OperationSettings");
	}
}
