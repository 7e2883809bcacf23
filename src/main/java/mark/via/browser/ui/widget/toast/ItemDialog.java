package mark.via.browser.ui.widget.toast;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mark.via.browser.R;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.util.ResourceUtil;

/**
 * A short message view added to the content of an {@link android.app.Activity},
 * optionally with an action text and a close icon.
 */
public class ItemDialog {

    private Activity activity;
    private TextView actionView;
    private TextView textView;
    private ImageView iconView;
    private View view;
    private int duration;
    private boolean persistent = false;
    private boolean animating = false;
    private boolean noAnimation = false;
    private ViewGroup container;
    private OnClickListener dismissListener = null;
    private boolean actionDone = false;

    /**
     * Create an ItemDialog with the provided text for a given activity.
     *
     * @param activity      The {@link Activity} that the {@link ItemDialog} should
     *                      be attached to.
     * @param message       The text to display in the {@link ItemDialog}
     */
    public ItemDialog(Activity activity, String message) {
        // With a null activity nothing is built and nothing is shown.
        setup(activity, message, null, null, null);
    }

    /**
     * Create an ItemDialog with the provided text and an action for a
     * given activity.
     *
     * @param activity      The {@link Activity} that the {@link ItemDialog} should
     *                      be attached to.
     * @param message       The text to display in the {@link ItemDialog}
     */
    public ItemDialog(Activity activity, String message, String infoText, View.OnClickListener onClickListener, View.OnClickListener dismissListener) {
        setup(activity, message, infoText, onClickListener, dismissListener);
    }

    /**
     * Construction alone displays the dialog, because setup ends by calling show().
     */
    private void setup(Activity activity, String message, String infoText, View.OnClickListener onClickListener, View.OnClickListener dismissListener) {
        if (activity != null) {
            this.activity = activity;

            boolean nightMode = AppSettings.getInstance(activity).isNightMode();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            container = activity.findViewById(android.R.id.content);

            // The container is passed only for layout params; the view is attached later by
            // ToastManager.
            view = inflater.inflate(R.layout.aa, container, false);
            view.setFocusable(true);
            view.setClickable(true);

            textView = view.findViewById(R.id.e_);
            textView.setText(message);

            actionView = view.findViewById(R.id.fd);
            iconView = view.findViewById(R.id.fe);
            // The action row appears only when both infoText and onClickListener are given. With
            // it the dialog stays 5000 ms; without it, 1500 ms.
            if (infoText != null && onClickListener != null) {
                //Set info text
                actionView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.VISIBLE);
                actionView.setText(infoText);
                actionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The caller's listener runs before the dismiss, which then skips the
                        // dismiss listener. The view is then made unclickable so a second tap does
                        // nothing.
                        actionDone = true;
                        onClickListener.onClick(v);
                        dismiss();
                        actionView.setClickable(false);
                    }
                });
                iconView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        iconView.setClickable(false);
                    }
                });
                duration = 5000;
                if (dismissListener != null) {
                    // ToastManager calls this listener when the dialog is hidden or cleared while
                    // still shown.
                    this.dismissListener = dismissListener;
                }
            } else {
                actionView.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                duration = 1500;
            }

            textView.setTextColor(ResourceUtil.getColor(activity, nightMode ? R.color.a6 : R.color.a5));
            actionView.setTextColor(ResourceUtil.getColor(activity, nightMode ? R.color.a4 : R.color.a3));
            iconView.setColorFilter(ResourceUtil.getColor(activity, nightMode ? R.color.a4 : R.color.a3));
            show();
        }
    }

    /**
     * Clear all shown ItemDialogs and queue this one for display.
     */
    public void show() {
        // Every shown dialog is cleared first, so at most one is visible at a time. Nothing is
        // queued for a finishing activity.
        if (!activity.isFinishing()) {
            dismissAll();
            ToastManager.getInstance().enqueue(this);
        }
    }

    /**
     * Get the display duration of this ItemDialog.
     *
     * @return the duration of this ItemDialog for display
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Get whether this ItemDialog is to be persistent or not
     *
     * @return whether the ItemDialog is configured to stick around or dismiss
     * automatically
     */
    public boolean isPersistent() {
        return persistent;
    }

    public boolean isNoAnimation() {
        return noAnimation;
    }

    public void dismiss() {
        ToastManager.getInstance().dismiss(this);
    }

    public boolean isActionDone() {
        return actionDone;
    }

    public OnClickListener getDismissListener() {
        return dismissListener;
    }

    public View getView() {
        return view;
    }

    public boolean isShown() {
        // True only while the view is attached and every ancestor is visible.
        return view != null && view.isShown();
    }

    public Activity getActivity() {
        return activity;
    }

    public ViewGroup getContainer() {
        return container;
    }

    /** Touch listener that dismisses on the first touch */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // The count never resets, so each instance dismisses at most once, and only when the first
        // event it sees is ACTION_DOWN.
        int touchCount = 0;

        @Override
        public boolean onTouch(final View v, MotionEvent motionEvent) {
            // Only dismiss if the first event is ACTION_DOWN
            if (touchCount == 0) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    dismiss();
                }
            }
            touchCount++;
            return false;
        }
    };

    /**
     * Clears all previously created ItemDialogs from the screen immediately.
     */
    public static void dismissAll() {
        ToastManager.getInstance().clearAll();
    }
}
