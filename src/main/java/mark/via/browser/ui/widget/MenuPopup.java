/*
 * Shows a list of text menu rows in a PopupWindow, either as a drop-down from an anchor or beside
 * it. After build(), which reads the night mode setting and inflates the container, callers add
 * rows with addItem. The rows become views only when a show method calls populateItems, which also
 * sums their measured heights into totalHeight. The show methods use totalHeight to lift the popup
 * above the point when it would sit low on the screen. Tapping a row runs its action and dismisses
 * the popup.
 */
package mark.via.browser.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mark.via.browser.R;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.util.ResourceUtil;
import mark.via.browser.util.ThemeUtils;

public class MenuPopup {

	private final Context context;
	private PopupWindow popup;
	private View contentView;
	private LinearLayout itemContainer;
	private List<MenuItem> items;
	private int totalHeight = 0;
	private boolean nightMode = false;

	public MenuPopup(Context context) {
		this.context = context;
	}

	public MenuPopup build() {
		// Night mode is read once here, so a change after build() does not alter the background
		// picked when showing.
		nightMode = AppSettings.getInstance(context).isNightMode();
		popup = new PopupWindow(context);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		contentView = LayoutInflater.from(context).inflate(R.layout.a_, ((Activity) context).findViewById(android.R.id.content), false);
		itemContainer = contentView.findViewById(R.id.f_);
		return this;
	}

	public MenuPopup setFocusable(boolean focusable) {
		popup.setFocusable(focusable);
		return this;
	}

	public MenuPopup setOutsideTouchable(boolean touchable) {
		popup.setOutsideTouchable(touchable);
		return this;
	}

	public MenuPopup addItem(String text, OnMenuItemClick action) {
		if (items == null) {
			items = new ArrayList<>();
		}
		items.add(new MenuItem(text, action));
		return this;
	}

	@SuppressLint("RtlHardcoded")
	private void populateItems() {
		// A popup shown again builds its rows anew
		itemContainer.removeAllViews();
		totalHeight = 0;
		if (items != null && items.size() > 0) {
			int size = items.size();
			// Rows get wider as the menu grows past three items. Three items give 126 dp, and five
			// give 126 + 2 * 4 = 134 dp.
			int minWidth = 126 + (Math.max(size - 3, 0) * 4);
			for (int i = 1; i <= size; i++) {
				final MenuItem item = items.get(i - 1);
				final OnMenuItemClick action = item.getAction();
				TextView itemView = new TextView(context);
				itemView.setText(item.getText());
				itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtil.getDimension(context, R.dimen.m));
				itemView.setGravity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Gravity.START : Gravity.LEFT);
				itemView.setTextColor(ResourceUtil.getColor(context, R.color.m));
				itemView.setBackgroundResource(R.drawable.b);
				itemView.setClickable(true);
				itemView.setMinWidth(ThemeUtils.dpToPx(context, minWidth));
				itemView.setPadding(ThemeUtils.dpToPx(context, 18), ThemeUtils.dpToPx(context, 10),
								ThemeUtils.dpToPx(context, 18), ThemeUtils.dpToPx(context, 10));
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						action.onSelected();
						popup.dismiss();
					}
				});
				// Each row is measured at up to screen width with unbounded height. This gives its
				// natural height before layout, which totalHeight needs for placing the popup.
				itemView.measure(View.MeasureSpec.makeMeasureSpec(ThemeUtils.getScreenWidth(context), View.MeasureSpec.AT_MOST),
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				totalHeight += itemView.getMeasuredHeight();
				itemContainer.addView(itemView);
			}
		}
	}

	public void showNear(View anchor, int offsetX, int offsetY) {
		if (!((Activity) context).isFinishing()) {
			populateItems();
			popup.setContentView(contentView);

			popup.setAnimationStyle(R.style.k);
			popup.update();
			popup.setBackgroundDrawable(ResourceUtil.getDrawable(context, nightMode ? R.drawable.b8 : R.drawable.b7));
			// When offsetY lies in the upper half of the screen, the popup is a plain drop-down
			// from the anchor. Otherwise it is placed at offsetY as a window position, raised by
			// the average row height times (items - 2).
			if (ThemeUtils.getScreenHeight(context) > 2 * offsetY) {
				popup.showAsDropDown(anchor, offsetX, offsetY);
			} else {
				int size = items.size();
				// With 4 rows totalling 400 px, each averages 100 px and y becomes offsetY - 200.
				popup.showAtLocation(anchor, Gravity.NO_GRAVITY, offsetX, offsetY - ((size - 2) * (totalHeight / size)));
			}
		}
	}

	public void showAtAnchor(View anchor) {
		if (!((Activity) context).isFinishing()) {
			populateItems();
			popup.setContentView(contentView);

			popup.setAnimationStyle(R.style.k);
			popup.update();
			popup.setBackgroundDrawable(ResourceUtil.getDrawable(context, nightMode ? R.drawable.b8 : R.drawable.b7));
			ViewGroup viewGroup = ((Activity) context).findViewById(android.R.id.content);

			int[] loc = new int[2];
			anchor.getLocationOnScreen(loc);
			// The popup starts at the anchor's right edge and, in the upper half, at its vertical
			// middle.
			int x = loc[0] + anchor.getWidth();
			int y = loc[1] + (anchor.getHeight() / 2);
			// An anchor whose middle lies in the lower half moves y to that middle plus its
			// height, and the popup is then raised by totalHeight. On a 2000 px screen, an anchor
			// at y 1500 that is 100 px tall gives 1550, then 1650; with 300 px of rows the popup
			// opens at y 1350.
			if (y > ThemeUtils.getScreenHeight(context) / 2) {
				y += anchor.getHeight();
			}

			if (y < ThemeUtils.getScreenHeight(context) / 2) {
				this.popup.showAtLocation(viewGroup, Gravity.NO_GRAVITY, x, y);
				return;
			}

			popup.showAtLocation(viewGroup, Gravity.NO_GRAVITY, x, y - totalHeight);
		}
	}

	public interface OnMenuItemClick {
		void onSelected();
	}

	/**
	 * Holds one row's label and action until populateItems builds its view.
	 */
	private static class MenuItem {

		final String text;
		final OnMenuItemClick action;

		private MenuItem(String text, OnMenuItemClick action) {
			this.text = text;
			this.action = action;
		}

		public String getText() {
			return text;
		}

		private OnMenuItemClick getAction() {
			return action;
		}
	}

}
