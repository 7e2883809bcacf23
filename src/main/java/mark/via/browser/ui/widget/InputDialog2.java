/*
 * Shows a one-field text input dialog at a chosen screen point. build() must run first, since
 * every setter and show method uses the views and the dialog it creates. The optional setters are
 * chained after it, then showAt, showAtOffset or showBelow is called. The confirm button passes
 * the trimmed text to an OnInputListener, hides the soft keyboard and dismisses the dialog.
 */
package mark.via.browser.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import mark.via.browser.R;
import mark.via.browser.util.ThemeUtils;

public class InputDialog2 {

	private final Context context;
	private Dialog dialog;
	private TextView titleView;
	private EditText inputView;
	private TextView confirmView;

	public InputDialog2(Context context) {
		this.context = context;
	}

	public InputDialog2 build() {
		// The context is cast to Activity here and in the show and dismiss methods, so it must be
		// one.
		View content = LayoutInflater.from(context).inflate(R.layout.a4, ((Activity) context)
						.findViewById(android.R.id.content), false);
		titleView = content.findViewById(R.id.f7);
		titleView.setVisibility(View.GONE);
		inputView = content.findViewById(R.id.f8);
		confirmView = content.findViewById(R.id.f9);
		dialog = new Dialog(context, R.style.s);
		dialog.setContentView(content);

		int width = ThemeUtils.getDialogWidth(context);
		content.findViewById(R.id.ew).setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		if (window != null) {
			window.setWindowAnimations(R.style.k);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return this;
	}

	public InputDialog2 setTitle(String title) {
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
		return this;
	}

	public InputDialog2 setSelectAllOnFocus(boolean enable) {
		inputView.setSelectAllOnFocus(enable);
		return this;
	}

	public InputDialog2 setInput(String hint, String defaultText) {
		inputView.setText(defaultText);
		inputView.setHint(hint);
		return this;
	}

	public InputDialog2 setMaxLines(final int lines) {
		inputView.setMaxLines(lines);
		// Setting both counts makes the field exactly that many lines tall, whether it is empty or
		// full.
		inputView.setLines(lines);
		// At one line or fewer, the layout's input type and IME options stay as they are. Above
		// one line, the multi-line flag makes Enter insert line breaks, and no editor action is
		// requested.
		if (lines > 1) {
			inputView.setImeOptions(EditorInfo.IME_NULL);
			inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
		return this;
	}

	public InputDialog2 setConfirm(String confirm, final OnInputListener listener) {
		confirmView.setText(confirm);
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Text made only of spaces trims to empty. The listener is then skipped, but the
				// keyboard is still hidden and the dialog still dismissed.
				String text = inputView.getText().toString().trim();
				if (listener != null && text.length() > 0) {
					listener.onInput(text);
				}
				InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(confirmView.getWindowToken(), 0);
				}
				dismiss();
			}
		});
		return this;
	}

	@SuppressLint("RtlHardcoded")
	public void showAt(int x, int y) {
		if (!((Activity) context).isFinishing()) {
			Window window = dialog.getWindow();
			if (window != null) {
				WindowManager.LayoutParams params = window.getAttributes();
				params.gravity = Gravity.LEFT | Gravity.TOP;
				params.x = x;
				// y is taken in screen coordinates, as showAtOffset gets them, and the status bar
				// height from ThemeUtils is subtracted. For example, a view at screen y 300 with a
				// 72 px status bar gives a window y of 228.
				params.y = y - ThemeUtils.getStatusBarHeight((Activity) context);
				// Clearing the dim flag leaves the activity behind the dialog at full brightness.
				params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				window.setAttributes(params);
			}
			dialog.show();
		}
	}

	public void showAtOffset(View view, int offsetX, int offsetY) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		showAt(loc[0] + offsetX, loc[1] + offsetY);
	}

	public void showBelow(View view) {
		// A view at screen position (100, 400) gives showAt the point (85, 385).
		showAtOffset(view, -15, -15);
	}

	public void dismiss() {
		// The call is skipped when the activity is finishing, when build() never ran, or when the
		// dialog is not showing, so it can be called again after the dialog has closed.
		if (!((Activity) context).isFinishing() && dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public interface OnInputListener {
		void onInput(String text);
	}

}
