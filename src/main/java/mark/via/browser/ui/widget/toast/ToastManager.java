package mark.via.browser.ui.widget.toast;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Manages the queue of ItemDialog views, ensuring that they are
 * displayed and removed.
 */
class ToastManager extends Handler {

    private static ToastManager instance;
    /**
     * These two what codes only need to differ from each other and from any other message this
     * handler receives.
     */
    private static final int DISPLAY_CROUTON = 1146306900;
    private static final int DISMISS_CROUTON = 1381187924;
    private final LinkedList<ItemDialog> queue = new LinkedList<>();

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance. That
     * first call must come from a thread that has a Looper.
     */
    private ToastManager() {
        super();
    }

    /**
     * Get the singleton instance of this class
     *
     * @return the singleton instance of this class
     */
    static synchronized ToastManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new ToastManager();
            return instance;
        }
    }

    /**
     * Add an ItemDialog to the display queue, and start it if necessary.
     *
     * @param item The ItemDialog to be queued
     */
    void enqueue(ItemDialog item) {
        queue.add(item);

        showNext();
    }

    /**
     * Only the head of the queue is ever displayed. Nothing is posted when the queue is empty or
     * the head is already shown; isEmpty is checked before current is used.
     */
    private void showNext() {
        ItemDialog current = queue.peek();

        if (!queue.isEmpty() && current.getActivity() != null && !current.isShown()) {
            final Message msg = obtainMessage(DISPLAY_CROUTON);
            msg.obj = current;

            sendMessage(msg);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        ItemDialog item = (ItemDialog) msg.obj;

        switch (msg.what) {
            case DISPLAY_CROUTON:
                display(item);
                break;

            case DISMISS_CROUTON:
                dismiss(item);
                break;
            default:
                super.handleMessage(msg);
        }
    }
    /**
     * Display the ItemDialog and queue its removal.
     *
     * @param item The ItemDialog to be displayed
     */
    private void display(ItemDialog item) {
        // Display the ItemDialog only if it isn't already being displayed.
        if(!item.isShown()) {
            ViewGroup container = item.getContainer();

            View view = item.getView();

            if (container != null) {
                try {
                    container.addView(view);

                    if (!item.isNoAnimation()) {
                        view.startAnimation(createShowAnimation());
                    }
                } catch (IllegalStateException e) {
                    // addView throws IllegalStateException if the view already has a parent. In
                    // that case every queued item of the same activity is dropped.
                    removeForActivity(item.getActivity());
                }
            }

            if (!item.isPersistent()) {
                final Message msg = obtainMessage(DISMISS_CROUTON);
                msg.obj = item;
                // The delay includes the 250 ms show animation. For example, a 1500 ms item stays
                // about 1750 ms.
                sendMessageDelayed(msg, item.getDuration() + createShowAnimation().getDuration());
            }
        }
    }

    /**
     * Remove the ItemDialog, animating it out if it is shown.
     *
     * @param item The ItemDialog being removed.
     */
    void dismiss(ItemDialog item) {
        if (!item.isShown()) {
            queue.remove(item);
            ViewGroup container = item.getContainer();

            View view = item.getView();

            if (container != null && view != null) {
                container.removeView(view);
                queue.poll();
            }

        } else {
            // Cancels the pending automatic dismiss so that it cannot fire a second time for this
            // item.
            removeMessages(DISMISS_CROUTON, item);

            final ViewGroup container = item.getContainer();

            final View view = item.getView();

            if (container != null) {
                Animation a = createHideAnimation();
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {
                    }

                    // The dismiss listener runs unless the action is already done, and only then is
                    // the next queued item displayed.
                    @Override public void onAnimationEnd(Animation animation) {
                        if (!item.isActionDone() && item.getDismissListener() != null) {
                            item.getDismissListener().onClick(item.getView());
                        }

                        showNext();
                    }

                    @Override public void onAnimationRepeat(Animation animation) {
                    }
                });

                view.startAnimation(a);
                container.removeView(view);
                // The shown item is the queue head, because only the head is ever displayed.
                queue.poll();
            }
        }
    }

    /**
     * Remove all ItemDialogs and clears the queue.
     */
    void clearAll() {
        // Cancel pending display and dismiss messages
        removeMessages(DISPLAY_CROUTON);
        removeMessages(DISMISS_CROUTON);

        // Clear the queue
        for (ItemDialog item : queue) {
            // Shown items get their dismiss listener called before their view is removed, the same
            // as in removeForActivity.
            if (item.isShown()) {
                if (item.getDismissListener() != null) {
                    item.getDismissListener().onClick(item.getView());
                }

                item.getContainer().removeView(item.getView());
                item.getContainer().invalidate();
            }
        }
        queue.clear();
    }

    /**
     * Remove all ItemDialogs and clears the queue that originated from a specific activity
     *
     * @param activity The Activity that created the ItemDialog
     */
    void removeForActivity(Activity activity) {

        // Remove from the queue
        Iterator<ItemDialog> iter = queue.iterator();
        // Uses the iterator so matching items can be removed while walking the list.
        while (iter.hasNext()) {
            ItemDialog item = iter.next();

            if (item.getActivity() != null && item.getActivity().equals(activity)) {
                if (item.isShown()) {
                    if (item.getDismissListener() != null) {
                        item.getDismissListener().onClick(item.getView());
                    }
                    item.getContainer().removeView(item.getView());
                }
                // Drops the messages still pending for this item so that none of them acts on it
                // after it leaves the queue.
                removeMessages(DISPLAY_CROUTON, item);
                removeMessages(DISMISS_CROUTON, item);
                iter.remove();
            }
        }

    }

    /**
     * Create an Animation to apply to a view when it's displayed.
     *
     * @return an Animation object for views to enter the screen
     */
    private Animation createShowAnimation() {

        // The view slides up from 10% of its own height below and fades in. The hide animation
        // reverses this.
        TranslateAnimation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.0f);

        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        AnimationSet animations = new AnimationSet(true);
        animations.addAnimation(translate);
        animations.addAnimation(alpha);
        animations.setInterpolator(new DecelerateInterpolator());

        animations.setDuration(250);
        return animations;
    }
    /**
     * Create an Animation to apply to a view when it's hidden.
     *
     * @return an Animation object for views to leave the screen
     */
    private Animation createHideAnimation() {

        TranslateAnimation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.1f);

        AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
        AnimationSet animations = new AnimationSet(true);
        animations.addAnimation(translate);
        animations.addAnimation(alpha);
        animations.setInterpolator(new DecelerateInterpolator());

        animations.setDuration(250);
        return animations;
    }

}
