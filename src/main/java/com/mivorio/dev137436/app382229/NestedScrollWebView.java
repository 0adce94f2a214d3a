package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that reports its vertical touch scrolling to a nested scrolling parent, such as a
 * collapsing toolbar, before and after scrolling itself.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private int lastMotionY;
    /**
     * Running total of how far parents have shifted this view in the window during the current
     * gesture; reset on every ACTION_DOWN.
     */
    private int nestedOffsetY;
    /**
     * Reused output arrays for the helper; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // The helper must exist before setNestedScrollingEnabled, which delegates to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    /**
     * Begin a standard fling with an initial velocity along each axis in pixels per second. If the velocity given is 0 in either axis then the axis will not move.
     *
     * @param velocityX Initial horizontal velocity in pixels per second
     * @param velocityY Initial vertical velocity in pixels per second
     * @return true if the nested scroll parent consumed or otherwise reacted to the fling
     */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    /**
     * Perform a fling event that will be delegated to the nested scrolling parent before being performed.
     * Any of the parent views may consume the event and prevent the fling from occurring.
     *
     * @param velocityX Initial horizontal velocity in pixels per second
     * @param velocityY Initial vertical velocity in pixels per second
     * @return true if the nested scroll parent consumed or otherwise reacted to the fling
     */
    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * Propagate a scroll event to all nested scrolling parents collecting information about it along the way.
     *
     * @param dx             Horizontal distance in pixels to scroll. This value will be propagated by reference to parents so they may update the value.
     * @param dy             Vertical distance in pixels to scroll. This value will be propagated by reference to parents so they may update the value.
     * @param consumed       Output. The amount consumed by nested scrolling parents. Index 0 corresponds to dx and index 1 corresponds to dy. Must have length of 2 or null may be passed to ignore this value.
     * @param offsetInWindow Output. The window offset of this view after nested scrolling parents have reacted to the scroll event. Index 0 corresponds to dx and index 1 corresponds to dy.
     *                       May be null to ignore.
     * @return true if a nested scrolling parent consumed some or all of the scroll delta
     */
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    /**
     * Propagate a scroll event to all nested scrolling parents collecting information about it along the way.
     *
     * @param dxConsumed     Horizontal distance in pixels already consumed by this view's scrolling operations. This value will be propagated by reference to parents so they may update the value.
     * @param dyConsumed     Vertical distance in pixels already consumed by this view's scrolling operations. This value will be propagated by reference to parents so they may update the value.
     * @param dxUnconsumed   Horizontal scroll distance in pixels that this view has not or will not handle in a scroll operation of its own. This value will be propagated by reference to
     *                       parents so they may update the value.
     * @param dyUnconsumed   Vertical scroll distance in pixels that this view has not or will not handle in a scroll operation of its own. This value will be propagated by reference to
     *                       parents so they may update the value.
     * @param offsetInWindow Output. The window offset of this view after nested scrolling parents have reacted to the scroll event. Index 0 corresponds to dx and index 1 corresponds to dy.
     *                       May be null to ignore.
     * @return true if a nested scrolling parent consumed some or all of the scroll delta
     */
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * Return true if this view has a nested scrolling parent for the given axis. A view with a nested scrolling parent is participating in a nested scrolling operation of some sort
     * and must have called onStartNestedScroll().
     */
    @Override
    public boolean hasNestedScrollingParent()
    {
        // Type 0 is the touch scroll type, matching startNestedScroll and stopNestedScroll below.
        return childHelper.hasNestedScrollingParent(0);
    }

    /**
     * Return true if nested scrolling is enabled for this view that this view initiate nested scrolling operations,
     * support nested scrolling operations from descendent views, or both.
     *
     * @return true if nested scrolling is enabled
     */
    @Override
    public boolean isNestedScrollingEnabled()
    {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean returnValue = false;

        // Copy of the event that is shifted by parent offsets and passed to the WebView on
        // ACTION_MOVE, so the page sees coordinates relative to where the view now is.
        final MotionEvent vtev = MotionEvent.obtain(event);

        final int actionMasked = event.getActionMasked();

        if (actionMasked == MotionEvent.ACTION_DOWN)
        {
            nestedOffsetY = 0;
        }
        int y = (int) event.getY();
        // Shifts the original event by the accumulated offset; y was read before this, so the
        // delta maths uses raw view coordinates.
        event.offsetLocation(0, nestedOffsetY);
        switch (actionMasked)
        {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, that is, when content should scroll down.
                int deltaY = lastMotionY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset))
                {
                    // Only the part the parent did not take in the pre-scroll is left for this
                    // view.
                    deltaY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Compensates for the view itself moving in the window, so the next delta is not
                // inflated by the parent's shift.
                lastMotionY = y - scrollOffset[1];
                // Scroll position is clamped at 0, so scrolling above the top becomes unconsumed
                // distance. Example: oldY 10 and deltaY -30 give newScrollY 0, dyConsumed -10 and
                // dyUnconsumed -20.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                // The unconsumed remainder is offered to the parent after this view's share.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset))
                {
                    lastMotionY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                returnValue = super.onTouchEvent(vtev);
                break;
            case MotionEvent.ACTION_UP:
            // Any extra pointer going up or down, as well as the end of the gesture, ends the
            // nested scroll.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }
        // The copy is recycled on every path, once super.onTouchEvent has handled it.
        vtev.recycle();
        return returnValue;
    }

    /**
     * Set whether this view should participate in nested scrolling operations. The default value for is false.
     * <p/>
     * Enabling nested scrolling on a view causes that view to initiate nested scrolling operations if applicable and also means that
     * any ancestors will be notified when this view begins/ends a nested scrolling operation.
     *
     * @param enabled
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled)
    {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    /**
     * Begin a nestable scroll operation with axes as specified by axes.
     * <p/>
     * Behind the scenes this will dispatch onStartNestedScroll to all ancestors and listeners to determine if any of them would like
     * to participate in supporting the nested scrolling operation as requested.
     * If at least one does, startNestedScroll() will return true and further dispatchNestedPreScroll(int, int, int[], int[]), dispatchNestedScroll(int, int, int, int, int[]) calls
     * will be propagated to those that participated.
     * <p/>
     * The scroll can be preempted by calling stopNestedScroll(). If stopNestedScroll() is called, even after a nested scroll has started then dispatchNestedPreScroll(int, int, int[], int[])
     * , dispatchNestedScroll(int, int, int, int, int[]) calls will no longer be dispatched until after another call to startNestedScroll() has been made to begin another nested scroll.
     *
     * @param axes Flags consisting of a combination of View.SCROLL_AXIS_HORIZONTAL and/or View.SCROLL_AXIS_VERTICAL.
     * @return true if a nested scrolling parent was found
     */
    @Override
    public boolean startNestedScroll(int axes)
    {
        // Type 0 is the touch scroll type.
        return childHelper.startNestedScroll(axes, 0);
    }

    /**
     * Stop a nested scroll in progress.
     * <p/>
     * Calling this method when a nested scroll is not currently in progress is harmless.
     */
    @Override
    public void stopNestedScroll()
    {
        childHelper.stopNestedScroll(0);
    }

}
