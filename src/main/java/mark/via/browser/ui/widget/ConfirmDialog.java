/*
 * Builds and shows a modal dialog with a title, a message and up to two buttons, all from one
 * inflated layout. Calls must come in order: the constructor, then build, which creates the view
 * fields, then setters, then show. Any setter or show called before build fails on a null field.
 * The context must be an Activity, because build and show cast it.
 */
package mark.via.browser.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import mark.via.browser.R;
import mark.via.browser.util.ThemeUtils;

/**
 * A dialog with a title, a message and up to two buttons, on layout a5. A button runs its
 * listener, then closes the dialog.
 */
public class ConfirmDialog {

	private final Context context;
	private Dialog dialog;
	private View content;
	private TextView titleView;
	private TextView messageView;

	public ConfirmDialog(Context context) {
		this.context = context;
	}

	/**
	 * The layout is inflated against the activity's content view only to get layout params; it is
	 * not attached there. Instead it becomes the dialog's content.
	 */
	public ConfirmDialog build() {
		content = LayoutInflater.from(context).inflate(R.layout.a5, ((Activity) context)
						.findViewById(android.R.id.content), false);
		titleView = content.findViewById(R.id.ex);
		messageView = content.findViewById(R.id.en);
		// All three buttons start hidden. setPositiveButton shows ez and setNegativeButton shows
		// f1, while f0 is never shown by this class.
		content.findViewById(R.id.f0).setVisibility(View.GONE);
		content.findViewById(R.id.f1).setVisibility(View.GONE);
		content.findViewById(R.id.ez).setVisibility(View.GONE);
		dialog = new Dialog(context, R.style.s);
		dialog.setContentView(content);
		// The width comes from ThemeUtils.getDialogWidth, which caps it at 360 dp, and the height
		// wraps the content.
		content.findViewById(R.id.ew).setLayoutParams(new FrameLayout.LayoutParams(ThemeUtils.getDialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		if (window != null) {
			window.setWindowAnimations(R.style.k);
		}
		return this;
	}

	public ConfirmDialog setTitle(String title) {
		titleView.setText(title);
		return this;
	}

	public ConfirmDialog setMessage(String message) {
		messageView.setText(message);
		return this;
	}

	public ConfirmDialog setPositiveButton(String text, View.OnClickListener listener) {
		return setButton(R.id.ez, text, listener);
	}

	public ConfirmDialog setNegativeButton(String text, View.OnClickListener listener) {
		return setButton(R.id.f1, text, listener);
	}

	/**
	 * Calling this twice for the same id replaces both the text and the listener.
	 */
	private ConfirmDialog setButton(int id, String text, final View.OnClickListener listener) {
		TextView button = content.findViewById(id);
		button.setVisibility(View.VISIBLE);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(view);
				}
				// The dialog closes after the listener runs, so the listener can still read the
				// dialog's views.
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		// The dialog is not shown while the activity is finishing, so no window is opened over an
		// activity that is closing.
		if (!((Activity) context).isFinishing()) {
			dialog.show();
		}
	}
}
