/*
 * Builds a dialog with a list of checkboxes and reports which of them are checked as one int.
 * build() hides every optional part, and setTitle, setMultiChoice and setNeutralButton each make
 * their own part visible before show() displays the dialog. setMultiChoice fills the checkbox
 * container and caps the height of the scrolling area. Its confirm button reads the boxes in order
 * into a binary string, which becomes the int passed to the listener.
 */
package mark.via.browser.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import mark.via.browser.R;
import mark.via.browser.util.ThemeUtils;

public class MultiChoiceDialog {

	private final Context context;
	private Dialog dialog;
	private ScrollView scrollView;
	private LinearLayout checkContainer;
	private TextView subtitleView;
	private TextView confirmButton;
	private TextView neutralButton;
	private TextView titleView;
	private TextView extraView;
	private StringBuilder resultBuilder;

	public MultiChoiceDialog(Context context) {
		this.context = context;
	}

	public MultiChoiceDialog build() {
		// The context must be an Activity, since it is cast here and in show().
		View content = LayoutInflater.from(context).inflate(R.layout.a5, ((Activity) context)
						.findViewById(android.R.id.content), false);
		RelativeLayout layout = content.findViewById(R.id.ew);
		titleView = content.findViewById(R.id.ex);
		titleView.setVisibility(View.GONE);
		scrollView = content.findViewById(R.id.ey);
		scrollView.setVisibility(View.GONE);
		subtitleView = content.findViewById(R.id.en);
		subtitleView.setVisibility(View.GONE);
		confirmButton = content.findViewById(R.id.ez);
		confirmButton.setVisibility(View.GONE);
		neutralButton = content.findViewById(R.id.f1);
		neutralButton.setVisibility(View.GONE);
		extraView = content.findViewById(R.id.f0);
		// The subtitle and extra views are hidden here, and no method of this class shows them.
		extraView.setVisibility(View.GONE);
		checkContainer = content.findViewById(R.id.f_);
		dialog = new Dialog(context, R.style.s);
		dialog.setContentView(content);

		int width = ThemeUtils.getDialogWidth(context);
		layout.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		if (window != null) {
			window.setWindowAnimations(R.style.k);
		}
		return this;
	}

	public MultiChoiceDialog setTitle(String title) {
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
		return this;
	}

	/**
	 * Call this at most once per dialog: each call adds its boxes to the same container.
	 */
	public MultiChoiceDialog setMultiChoice(String[] items, boolean[] checkedItems, String buttonText, final DialogInterface.OnClickListener listener) {
		// The result is passed as a binary number: a leading 1, then 1 or 0 for each checkbox
		resultBuilder = new StringBuilder();
		// The leading 1 keeps leading zeros for unchecked boxes from being dropped. For example,
		// three boxes with only the last one checked give "1001", which is 9.
		resultBuilder.append("1");
		scrollView.setVisibility(View.VISIBLE);
		int totalHeight = 0;
		int itemHeight = 0;
		int i = 0;
		for (int length = items.length - 1; i <= length; i++) {
			CheckBox checkBox = (CheckBox) LayoutInflater.from(context).inflate(R.layout.a0,
							((Activity) context).findViewById(android.R.id.content), false);
			checkBox.setText(items[i]);
			// A checkedItems array shorter than items leaves the remaining boxes unchecked. For 4
			// items and 2 flags, boxes 3 and 4 start unchecked.
			if (i > checkedItems.length - 1) {
				checkBox.setChecked(false);
			} else {
				checkBox.setChecked(checkedItems[i]);
			}
			checkContainer.addView(checkBox);
			// Only the first box is measured, and every box is counted at that height when the
			// list is totalled.
			if (itemHeight == 0) {
				checkBox.measure(View.MeasureSpec.makeMeasureSpec(ThemeUtils.getScreenWidth(context), View.MeasureSpec.AT_MOST),
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				itemHeight = checkBox.getMeasuredHeight();
			}
			totalHeight += itemHeight;
		}
		// The scroll area is capped at screen height minus 200 dp. On a 1920 px screen at 3x
		// density, that is 1920 - 600 = 1320 px, so a list of that height or more scrolls within
		// 1320 px.
		int maxHeight = ThemeUtils.getScreenHeight(context) - ThemeUtils.dpToPx(context, 200);
		if (totalHeight >= maxHeight) {
			ViewGroup.LayoutParams params = scrollView.getLayoutParams();
			params.height = maxHeight;
			scrollView.setLayoutParams(params);
		}

		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setText(buttonText);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each press counts the boxes anew after the leading 1
				resultBuilder.setLength(1);
				int count = checkContainer.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = checkContainer.getChildAt(i);
					// Only visible children count, and any child with the subtitle's id is
					// skipped, so the bits follow the visible boxes in container order.
					if (child.getVisibility() == View.VISIBLE && child.getId() != R.id.en) {
						if (((CheckBox) child).isChecked()) {
							resultBuilder.append("1");
						} else {
							resultBuilder.append("0");
						}
					}
				}
				// The listener gets no dialog object, and which holds the bit pattern with the
				// last box in the lowest bit. For boxes A, B and C with only A and C checked,
				// "1101" gives 13.
				if (listener != null) {
					// One bit a box: up to 30 boxes fit in an int.
					listener.onClick(null, Integer.parseInt(resultBuilder.toString(), 2));
				}
				dialog.dismiss();
			}
		});
		return this;
	}

	/**
	 * The neutral button runs its listener, if one was given, and then dismisses the dialog.
	 */
	public MultiChoiceDialog setNeutralButton(String button, final View.OnClickListener listener) {
		neutralButton.setVisibility(View.VISIBLE);
		neutralButton.setText(button);
		neutralButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(view);
				}
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		if (!((Activity) context).isFinishing()) {
			dialog.show();
		}
	}

}
