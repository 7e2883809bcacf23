/*
 * Turns a sideways drag on a view into swipe-to-dismiss. onTouch follows one gesture from
 * ACTION_DOWN through MOVE to UP or CANCEL, and the start point, drag offset, swiping flag and
 * VelocityTracker carry state between those calls. While swiping, the view is moved and faded. On
 * release it either slides out and then runs collapseAndDismiss, or animates back.
 * collapseAndDismiss shrinks the layout height, calls onDismissed, and then puts alpha,
 * translation and height back to their earlier values.
 */
package mark.via.browser.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import mark.via.browser.constants.Constants;

/**
 * Lets a view be swiped sideways off screen. After that it shrinks the view's height to one pixel
 * and then reports through the callback. A touch that begins in a strip edgeWidth pixels wide at
 * the right edge is never treated as a swipe.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SwipeDismissTouchListener implements View.OnTouchListener {
    private final DismissCallback callback;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animDuration;
    private final Object token;
    private final View view;
    /**
     * Starts at 1 so that onTouch reads the real width on the first touch. It is read again until
     * the width is at least 2.
     */
    private int viewWidth = 1;
    private int edgeWidth = 0;

    /**
     * Horizontal distance of the current drag. It is added to each event's x and reset to 0 when
     * the gesture ends.
     */
    private int dragOffset;
    private int startX;
    private int startY;
    private boolean swiping;

    private VelocityTracker velocityTracker;
    /**
     * touchSlop, signed in the drag direction. It is subtracted from the translation so the view
     * does not jump by the slop when the swipe starts.
     */
    private int swipeSlop;

    public SwipeDismissTouchListener(View view, Object token, int edgeWidth, DismissCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so only fast flicks count as a fling.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.edgeWidth = edgeWidth;
        this.token = token;
        this.callback = callback;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onTouch(View touchedView, MotionEvent event) {
        // The view is translated by about dragOffset, so this shift puts x back near where it
        // would be on the unmoved view. The edge-strip test below relies on that.
        event.offsetLocation(dragOffset, 0);
        // Touches in the strip at the right edge are consumed instead of swiped, unless a gesture
        // that began outside it is being tracked: that one ends as a swipe wherever it is lifted.
        if (velocityTracker == null && event.getX() > touchedView.getWidth() - edgeWidth) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                callback.onEdgeRelease();
            }
            return true;
        }
        if(viewWidth < 2) {
            viewWidth = this.view.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = (int) event.getRawX();
                startY = (int) event.getRawY();
                // A tracker is created only when the callback allows it. A null tracker makes the
                // UP, MOVE and CANCEL cases ignore the whole gesture.
                if (callback.canSwipe(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    int deltaX = (int) event.getRawX() - startX;
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocityX = (int) velocityTracker.getXVelocity();
                    int absVelX = Math.abs(velocityX);
                    int absVelY = (int) Math.abs(velocityTracker.getYVelocity());
                    boolean dismiss = false;
                    boolean dismissRight = false;
                    // Distance rule: with viewWidth 1000, a drag of 501 pixels dismisses, and the
                    // sign of deltaX picks the side.
                    if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    }
                    else if (minFlingVelocity <= absVelX && absVelX <= maxFlingVelocity
                            && absVelY < absVelX && swiping) {
                        // A fling dismisses only if it points the same way as the net drag. For
                        // example, deltaX 200 with velocityX -3000 gives true == false, which is
                        // false, so the view springs back.
                        dismiss = (velocityX < 0) == (deltaX < 0);
                        dismissRight = velocityTracker.getXVelocity() > 0;
                    }
                    if (dismiss) {
                        // Below HONEYCOMB_MR1 there is no slide-out, and the collapse starts at
                        // once.
                        if (Constants.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                            ViewPropertyAnimator animator = view.animate();
                            animator.translationX(dismissRight ? viewWidth : -viewWidth)
                                    .alpha(0).setDuration(animDuration)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            SwipeDismissTouchListener.this.collapseAndDismiss();
                                        }
                                    });
                        }
                        else {
                            SwipeDismissTouchListener.this.collapseAndDismiss();
                        }
                    }
                    else if (swiping) {
                        if (Constants.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                            view.animate()
                                    .translationX(0).alpha(1).setDuration(animDuration)
                                    .setListener(null);
                        }
                    }
                    // Clears all per-gesture state so the next ACTION_DOWN starts fresh.
                    velocityTracker.recycle();
                    velocityTracker = null;
                    dragOffset = 0;
                    startX = startY = 0;
                    swiping = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    int deltaX = (int) event.getRawX() - startX;
                    int deltaY = (int) event.getRawY() - startY;
                    // A swipe starts when the horizontal move passes the slop and the vertical
                    // move is under half of it. With a slop of 16, dx 40 and dy 15 starts one, but
                    // dy 25 does not, since 25 is not less than 20.
                    if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                        swiping = true;
                        swipeSlop = deltaX > 0 ? touchSlop : -touchSlop;
                        // Stops the parent from intercepting the rest of the gesture, so it cannot
                        // take over the drag as a scroll.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        // A copy of the event, turned into ACTION_CANCEL, is sent to the view so
                        // it stops its own press handling once the swipe begins.
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                (event.getActionIndex()
                                        << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        view.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }

                    if (swiping) {
                        dragOffset = deltaX;
                        view.setTranslationX(deltaX - swipeSlop);
                        // Alpha is 1 - 2|dx|/width, clamped to 0..1: half at a quarter of the
                        // width and zero at half of it.
                        view.setAlpha(Math.max(0f, Math.min(1f,
                                1f - 2f * Math.abs(deltaX) / viewWidth)));
                        // Consumes moves only while swiping. Every other path returns false, so
                        // the view still gets the events.
                        return true;
                    }
                } break;

            // A cancelled gesture never dismisses. The view animates back and the state is reset
            // as on release.
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    if (Constants.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        view.animate()
                                .translationX(0).alpha(1).setDuration(animDuration)
                                .setListener(null);
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                    dragOffset = 0;
                    startX = startY = 0;
                    swiping = false;
                } break;
        }

        return false;
    }

    /**
     * Animates the height from its current value to 1, writing it into the captured LayoutParams
     * on each frame. The original height is kept for restoring afterwards.
     */
    private void collapseAndDismiss() {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int height = view.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(height, 1).setDuration(animDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs while the view is still collapsed and faded. Alpha, translation and height
                // are restored only after it returns.
                callback.onDismissed(view, token);

                view.setAlpha(1);
                view.setTranslationX(0);
                params.height = height;
                view.setLayoutParams(params);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });

        animator.start();
    }

    /**
     * canSwipe is asked once per gesture, on ACTION_DOWN. onEdgeRelease fires on ACTION_UP inside
     * the edge strip of a gesture that is not tracked as a swipe.
     */
    public interface DismissCallback {
        boolean canSwipe(Object token);
        void onEdgeRelease();
        void onDismissed(View view, Object token);
    }
}
