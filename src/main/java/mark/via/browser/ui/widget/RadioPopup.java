/*
 * Shows a list of radio buttons in a PopupWindow and reports the chosen index. build() creates the
 * focusable, outside-touchable popup and must come before setItems. setItems adds one button per
 * label and estimates popupHeight, which the show methods use to open the popup above the point
 * when it lies in the lower half of the screen. Choosing a button calls the listener and dismisses
 * the popup.
 */
package mark.via.browser.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import mark.via.browser.R;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.util.ResourceUtil;
import mark.via.browser.util.ThemeUtils;

public class RadioPopup {

	private final Context context;
	private PopupWindow popup;
	private RadioGroup radioGroup;
	private int popupHeight = 0;

	public RadioPopup(Context context) {
		this.context = context;
	}

	public RadioPopup build() {
		boolean nightMode = AppSettings.getInstance(context).isNightMode();
		View content = LayoutInflater.from(context).inflate(R.layout.a9, ((Activity) context).findViewById(android.R.id.content), false);
		radioGroup = content.findViewById(R.id.fb);
		popup = new PopupWindow(context);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setAnimationStyle(R.style.k);
		popup.setBackgroundDrawable(ResourceUtil.getDrawable(context, nightMode ? R.drawable.b8 : R.drawable.b7));
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setContentView(content);
		return this;
	}

	public RadioPopup setItems(String[] labels, int defaultIndex, RadioGroup.OnCheckedChangeListener listener) {
		int length = labels.length;
		int height = -1;
		for (int i = 0; i < length; i++) {
			RadioButton button = (RadioButton) LayoutInflater.from(context)
							.inflate(R.layout.a7, ((Activity) context).findViewById(android.R.id.content), false);
			button.setText(labels[i]);
			// Each button's id is its index in labels, so checkedId in the listener is that index.
			button.setId(i);
			// The default item only gets a different button drawable and is not checked, so
			// choosing it still fires the listener.
			if (i == defaultIndex) {
				button.setButtonDrawable(ResourceUtil.getDrawable(context, R.drawable.g));
			}
			if (height == -1) {
				button.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				height = button.getMeasuredHeight();
			}
			radioGroup.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Every button is assumed to be as tall as the first. Four labels at 120 px each, plus 10
		// dp (30 px at 3x density), give 510 px.
		popupHeight = (height * length) + ThemeUtils.dpToPx(context, 10.0f);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (listener != null) {
					listener.onCheckedChanged(group, checkedId);
				}
				dismiss();
			}
		});
		return this;
	}

	public RadioPopup setItemsRes(int labelResID, int defaultIndex, RadioGroup.OnCheckedChangeListener listener) {
		return setItems(context.getResources().getStringArray(labelResID), defaultIndex, listener);
	}

	public void showAtLocation(int x, int y) {
		if (!((Activity) context).isFinishing()) {
			ViewGroup viewGroup = ((Activity) context).findViewById(android.R.id.content);
			// In the upper half, the popup's top sits at y. Otherwise it is raised by popupHeight
			// so that its bottom sits at y.
			if (y < ThemeUtils.getScreenHeight(context) / 2) {
				popup.showAtLocation(viewGroup, Gravity.NO_GRAVITY, x, y);
				return;
			}
			popup.showAtLocation(viewGroup, Gravity.NO_GRAVITY, x, y - this.popupHeight);
		}
	}

	public void showAtOffset(View view, int offsetX, int offsetY) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		int x = loc[0] + offsetX;
		int y = loc[1] + offsetY;
		// Below mid-screen, y moves to the view's bottom edge plus offsetY, so a popup raised in
		// showAtLocation ends there.
		if (y > ThemeUtils.getScreenHeight(context) / 2) {
			y += view.getHeight();
		}
		showAtLocation(x, y);
	}

	public void showBelow(View view) {
		showAtOffset(view, -15, -15);
	}

	public void dismiss() {
		if (!((Activity) context).isFinishing() && this.popup != null && this.popup.isShowing()) {
			this.popup.dismiss();
		}
	}

}
