/*
 * Shows a dialog with an optional title and message and refreshes the message once a second while
 * it is open. build() must run first. setTitleText and setMessageText only record that their views
 * should appear; show() applies that, shows the dialog and schedules the first tick.
 */
package mark.via.browser.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mark.via.browser.R;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.ThemeUtils;

public class TimerDialog {

	private final Context context;
	private Dialog dialog;
	private TextView titleView;
	private TextView messageView;
	private boolean titleShown = false;
	private boolean messageShown = false;
	private int seconds = 0;
	/**
	 * new Handler() binds to the looper of the thread that constructs it, so this object must be
	 * created on a thread that has one, such as the main thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			// Each tick reschedules itself only while the activity is alive and the dialog is
			// showing, so dismissing the dialog ends the chain at the next tick. Each tick
			// replaces the message with AppUtils.getTickText().
			if (!((Activity) context).isFinishing() && dialog.isShowing()) {
				seconds++;
				handler.postDelayed(this, 1000);
				messageView.setText(AppUtils.getTickText());
			}
		}
	};

	public TimerDialog(Context context) {
		this.context = context;
	}

	public TimerDialog build() {
		View content = LayoutInflater.from(context).inflate(R.layout.a6, ((Activity) context).
						findViewById(android.R.id.content), false);
		RelativeLayout layout = content.findViewById(R.id.ew);
		this.titleView = content.findViewById(R.id.ex);
		this.titleView.setVisibility(View.GONE);
		this.messageView = content.findViewById(R.id.en);
		this.messageView.setVisibility(View.GONE);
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

	public TimerDialog setTitleText(String titleText) {
		// Visibility is applied in show(), so these setters can be called in any order before it.
		this.titleShown = true;
		this.titleView.setText(titleText);
		return this;
	}

	public TimerDialog setMessageText(String messageText) {
		this.messageShown = true;
		this.messageView.setText(messageText);
		return this;
	}

	public TimerDialog setCancelable(boolean cancelable) {
		this.dialog.setCancelable(cancelable);
		return this;
	}

	private void updateVisibility() {
		if (this.titleShown) {
			this.titleView.setVisibility(View.VISIBLE);
		}
		if (this.messageShown) {
			this.messageView.setVisibility(View.VISIBLE);
		}
	}

	public void show() {
		if (!((Activity) context).isFinishing()) {
			updateVisibility();
			dialog.show();
			handler.postDelayed(ticker, 1000);
		}
	}

	public void dismiss() {
		if (!((Activity) this.context).isFinishing() && this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
	}

	public boolean isShowing() {
		return this.dialog != null && this.dialog.isShowing();
	}
}
