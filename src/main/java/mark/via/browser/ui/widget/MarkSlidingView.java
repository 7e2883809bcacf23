/*
 * Turns a horizontal slide across this bar into a single menu-open event, while taps still reach
 * its child views. Both the intercept path and the touch path feed one tracker, trackSlide, which
 * records the start point on the down event. The tracker decides on each move whether the gesture
 * has become a slide, and a per-gesture flag makes sure the listener is called at most once for
 * each gesture.
 */
package mark.via.browser.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A bar that a sideways slide opens a menu of: sliding right opens menu 0, sliding left menu 1.
 * Taps still reach the views inside.
 */
public class MarkSlidingView extends LinearLayout {
    private final int slideDistance;
    private MenuOpenListener listener;
    private float startX;
    private float startY;
    private boolean opened;

    public MarkSlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A slide must travel three times the system touch slop. For example, a slop of 8 px gives
        // 24 px.
        slideDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
    }

    public void setOnMenuOpenListener(MenuOpenListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return trackSlide(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This returns true so that, when no child took the down event, the view still receives
        // the move events that follow.
        trackSlide(event);
        return true;
    }

    /** True once the gesture is a slide, which then belongs to this view. */
    private boolean trackSlide(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                opened = false;
                // Returning false on down leaves the tap to the children. Once a later move
                // returns true, the children are cancelled and the rest of the gesture comes here.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - startX;
                // Example: with a threshold of 24, a dx of 30 and a dy of 10 open menu 0. A dx of
                // -30 with a dy of 40 opens nothing, because the motion is mostly vertical.
                if (!opened && Math.abs(dx) > slideDistance && Math.abs(dx) > Math.abs(event.getY() - startY)) {
                    opened = true;
                    if (listener != null) {
                        listener.onMenuOpen(dx > 0 ? 0 : 1);
                    }
                }
                return opened;
            default:
                return opened;
        }
    }

    public interface MenuOpenListener {
        void onMenuOpen(int position);
    }
}
