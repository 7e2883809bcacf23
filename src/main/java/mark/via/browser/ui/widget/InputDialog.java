/*
 * Builds a modal dialog with a title, an optional message, two text inputs and buttons that are
 * created at run time. The calls must follow the same order as in ConfirmDialog: build creates
 * every view field, and the setters and show depend on those fields. The context must be an
 * Activity. setPositiveButton wraps an OnConfirmListener in a plain button through addButton, so
 * every button runs its listener and then closes the dialog.
 */
package mark.via.browser.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import mark.via.browser.R;
import mark.via.browser.util.ThemeUtils;

/**
 * A dialog with a title, a message, two inputs and its buttons in the order they are added. A
 * button runs its listener, then closes the dialog.
 */
public class InputDialog {

	private final Context context;
	private Dialog dialog;
	private TextView titleView;
	private TextView messageView;
	private EditText firstInput;
	private EditText secondInput;
	private LinearLayout buttons;

	public InputDialog(Context context) {
		this.context = context;
	}

	public InputDialog build() {
		View content = LayoutInflater.from(context).inflate(R.layout.a3, ((Activity) context)
						.findViewById(android.R.id.content), false);
		titleView = content.findViewById(R.id.ex);
		messageView = content.findViewById(R.id.en);
		// The message stays hidden unless setMessage is called, so the dialog takes no empty space
		// for it.
		messageView.setVisibility(View.GONE);
		firstInput = content.findViewById(R.id.f2);
		secondInput = content.findViewById(R.id.f3);
		buttons = content.findViewById(R.id.f4);
		dialog = new Dialog(context, R.style.s);
		dialog.setContentView(content);
		content.findViewById(R.id.ew).setLayoutParams(new FrameLayout.LayoutParams(ThemeUtils.getDialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		if (window != null) {
			window.setWindowAnimations(R.style.k);
		}
		return this;
	}

	public InputDialog setTitle(String title) {
		titleView.setText(title);
		return this;
	}

	public InputDialog setMessage(String message) {
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(message);
		return this;
	}

	public InputDialog setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		return this;
	}

	public InputDialog setFirstInput(String hint, String text) {
		firstInput.setHint(hint);
		firstInput.setText(text);
		return this;
	}

	public InputDialog setSecondInput(String hint, String text) {
		secondInput.setHint(hint);
		secondInput.setText(text);
		return this;
	}

	public InputDialog setSecondInputPassword(boolean password) {
		// With password false, only TYPE_CLASS_TEXT is set, so text that was masked becomes
		// readable plain text again.
		secondInput.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
		return this;
	}

	/** The listener gets both inputs as typed. */
	public InputDialog setPositiveButton(String text, final OnConfirmListener listener) {
		return addButton(text, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Both inputs are read when the button is clicked, before the dialog closes,
					// and the third argument is always null here.
					listener.onConfirm(firstInput.getText().toString(), secondInput.getText().toString(), null);
				}
			}
		});
	}

	/**
	 * Buttons go into f4 in the order they are added. Each call adds a new button, even when the
	 * text is the same as an earlier one.
	 */
	public InputDialog addButton(String text, final View.OnClickListener listener) {
		TextView button = new TextView(context, null, 0, R.style.y);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(view);
				}
				dialog.dismiss();
			}
		});
		buttons.addView(button);
		return this;
	}

	public void show() {
		if (!((Activity) context).isFinishing()) {
			dialog.show();
		}
	}

	public interface OnConfirmListener {
		void onConfirm(String first, String second, String extra);
	}
}
