/*
 * Lays out its children as horizontal pages, each one full view width apart, and lets the user
 * drag or fling between them. Scrolling settles on whole pages. With more than one child, a strip
 * above the pages draws a background, one pin per page and a bar that follows the scroll position.
 * onInterceptTouchEvent takes a gesture from the children once it passes the touch slop;
 * onTouchEvent then scrolls, tracks velocity and, on release, flings or snaps. Smooth scrolls
 * start on the Scroller and advance one step per frame inside dispatchDraw. A page requested
 * before the view is attached is stored and scrolled to on the next layout.
 */
package mobi.dorvaza.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import mobi.dorvaza.ru.R;

/**
 * Sliding pages container with a page indicator on top.
 */
public class AlternativesView extends ViewGroup {

    /**
     * Scrolling indicator drawables.
     */
    private Drawable backgroundDrawable, barDrawable, pinDrawable;

    /**
     * Scrolling helpers.
     */
    private Scroller scroller;
    /**
     * Obtained on the first handled touch event and recycled on ACTION_UP or ACTION_CANCEL.
     */
    private VelocityTracker velocityTracker;
    /**
     * These come from ViewConfiguration, scaled for screen density. Horizontal moves are compared
     * against touchSlop, and the velocity on release is compared against the fling bounds.
     */
    private int touchSlop, minFlingVelocity, maxFlingVelocity;

    /**
     * Scrolling state.
     */
    private boolean attached;
    /**
     * Set by onInterceptTouchEvent once a move passes the slop, or when a down lands during a
     * running scroll; cleared on up or cancel.
     */
    private boolean dragging;
    /**
     * Last x seen by a down or move; onTouchEvent scrolls by the difference from it on each move.
     */
    private float lastTouchX;
    /**
     * Page index to scroll to on the next layout, set while detached; -1 means none.
     */
    private int pendingPage = -1;

    /**
     * Callbacks.
     */
    private AlternativesScrollListener scrollListener;

    /**
     * Scratch rectangle shared by all instances for reading drawable padding; its contents are
     * overwritten on every use.
     */
    private static final Rect tempRect = new Rect();
    /**
     * Upper bound on a page's width, read from resources; a wider view centers each page between
     * equal insets.
     */
    private int maxChildWidth;

    public AlternativesView(Context context) {
        super(context);
        init(context);
    }

    public AlternativesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The drawables start in the view's current drawable state; later changes arrive through
     * drawableStateChanged.
     */
    private void init(Context context) {
        final int[] state = getDrawableState();
        final Resources res = context.getResources();

        backgroundDrawable = res.getDrawable(R.drawable.scroll_alt_bg);
        backgroundDrawable.setState(state);

        barDrawable = res.getDrawable(R.drawable.scroll_alt_bar);
        barDrawable.setState(state);

        pinDrawable = res.getDrawable(R.drawable.scroll_alt_pin);
        pinDrawable.setState(state);

        maxChildWidth = res.getDimensionPixelSize(R.dimen.bubble_container_max_child_width);

        scroller = new Scroller(context);

        final ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    /**
     * Starts a scrolling animation if destination point differs from the current position.
     *
     * @param x The destination horizontal scroll value.
     * @param y The destination vertical scroll value.
     */
    private void smoothScrollTo(int x, int y) {
        final int sx = getScrollX();
        final int sy = getScrollY();

        // The scroll is only started here; dispatchDraw advances it each frame, so an invalidate
        // is needed to get the first frame drawn.
        scroller.startScroll(sx, sy, x - sx, y - sy);

        if (!scroller.isFinished()) {
            invalidate();
        }
    }

    /**
     * Adjusts current scrolling position to align it with a discrete page if needed.
     */
    private void snapToPage() {
        final int width = getWidth();
        final int sx = getScrollX();
        final int sy = getScrollY();
        // rx is the offset into the current page. Example: width 400 and scrollX 1050 give rx 250
        // and x 800; 250 > 200, so the view moves to 1200, clamped to the last page. At scrollX
        // 1000, rx is 200 and the view returns to 800.
        final int rx = sx % width;
        final int x = sx - rx;
        if (rx > width / 2) {
            smoothScrollTo(clampScrollX(x + width), sy);
        } else {
            smoothScrollTo(x, sy);
        }
    }

    private int getIndicatorHeight() {
        // With zero or one child no strip is drawn, so measure and layout reserve no height for
        // it.
        if (getChildCount() <= 1) return 0;

        final Rect padding = tempRect;

        backgroundDrawable.getPadding(padding);

        final int backHeight = backgroundDrawable.getIntrinsicHeight();
        final int pinHeight = pinDrawable.getIntrinsicHeight();
        final int barHeight = barDrawable.getIntrinsicHeight();

        // The strip is as tall as the tallest of the three drawables' intrinsic heights.
        return Math.max(backHeight, Math.max(barHeight, pinHeight));
    }

    private int getPageWidth() {
        // Example: with maxChildWidth 360, a 480-pixel view gives 360-pixel pages and an inset of
        // 60 on each side; a 320-pixel view gives 320 and 0.
        return Math.min(maxChildWidth, getWidth());
    }

    private int getPageInset() {
        return (getWidth() - getPageWidth()) / 2;
    }

    private int getContentWidth() {
        return getPageWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Start and end bound the first page's child horizontally; onLayout shifts both by the full
     * view width for each later page.
     */
    private int getPageEnd() {
        return getWidth() - getPaddingRight() - getPageInset();
    }

    private int getPageStart() {
        return getPaddingLeft() + getPageInset();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The range counts one full view width per page, the same step used by onLayout and
        // requestChildRectangleOnScreen; for example, 3 pages on a 400-pixel view give 1200.
        return getWidth() * getChildCount();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // requestChildRectangleOnScreen uses this to choose between scrolling now and deferring to
        // the next layout.
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        boolean result = false;

        for (int i = 0, count = getChildCount(); i < count; i++) {
            if (child == getChildAt(i)) {

                // Page i starts at i times the view width in scroll coordinates.
                final int offset = i * getWidth();

                if (!attached) {
                    // Before attachment the scroll is deferred to onLayout; page 0 is stored as
                    // -1, so no scroll is applied for it.
                    pendingPage = i == 0 ? -1 : i;
                } else if (offset != getScrollX()) {
                    if (immediate) {
                        scrollTo(offset, 0);
                    } else {
                        smoothScrollTo(offset, 0);
                    }
                    // Returns true only when a scroll was started; a page already shown, a
                    // deferred request or a view that is not a child returns false.
                    result = true;
                }
                break;
            }
        }

        return result;
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {

        final int childCount = getChildCount();

        if (childCount > 1) {

            final Rect pad = tempRect;

            backgroundDrawable.getPadding(pad);

            final int contentWidth = getContentWidth();
            // The width inside the background's padding is split equally among the pins; for
            // example, 300 pixels over 3 pages gives 100-pixel pins, and any remainder is left at
            // the right.
            final int indicatorWidth = contentWidth - pad.left - pad.right;

            final int indicatorHeight = backgroundDrawable.getIntrinsicHeight();
            final int pinWidth = indicatorWidth / childCount;

            final int sx = getScrollX();
            // The first pin starts at the background's left padding.
            final int splitSize = pad.left;

            // indicator container
            canvas.save();
            // The canvas is scrolled along with the pages, so translating by the scroll offset
            // keeps the strip fixed on screen.
            canvas.translate(getPageStart() + sx, 0);
            backgroundDrawable.setBounds(0, 0, contentWidth, indicatorHeight);
            backgroundDrawable.draw(canvas);

            // distinct pins
            for (int i = 0, left = splitSize, right; i < childCount; left = right, i++) {
                right = left + pinWidth;
                pinDrawable.setBounds(left, 0, right, indicatorHeight);
                pinDrawable.draw(canvas);
            }

            // sliding bar
            final int barLeft = (int) ((float) (indicatorWidth * sx) / (getWidth() * childCount)) + splitSize;
            // The bar's left edge maps the scroll position over the total range onto the indicator
            // width. Example: indicatorWidth 300, 3 pages, width 400 and scrollX 400 give
            // 300*400/1200 = 100 plus the left padding, so the bar covers the second pin.
            barDrawable.setBounds(barLeft, 0, barLeft + pinWidth, indicatorHeight);
            barDrawable.draw(canvas);

            canvas.restore();
        }

        super.dispatchDraw(canvas);

        // The animation advances here once per drawn frame; invalidate schedules the next frame
        // until the Scroller finishes.
        if (!scroller.isFinished()) {
            scroller.computeScrollOffset();
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When disabled, events reach neither this view nor its children, and false is returned.
        return isEnabled() && super.dispatchTouchEvent(event);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // ensure that our renderer takes any drawable state changes into account.
        final int[] drawableState = getDrawableState();
        boolean needsInvalidate = false;
        needsInvalidate |= backgroundDrawable.setState(drawableState);
        needsInvalidate |= barDrawable.setState(drawableState);
        needsInvalidate |= pinDrawable.setState(drawableState);

        if (needsInvalidate) {
            // Only the indicator strip depends on these drawables; it is drawn at the scroll offset.
            invalidate(getScrollX(), 0, getScrollX() + getWidth(), getIndicatorHeight());
        }
    }

    /**
     * x is the left edge of the current page. A positive velocity moves to the next page, clamped
     * at the last one; any other velocity returns to x. Both branches start a scroll and return
     * true, so ACTION_UP in onTouchEvent breaks after a fling.
     */
    private boolean flingTo(final int velocity) {
        boolean fling = false;
        final int width = getWidth();
        final int sx = getScrollX();
        final int sy = getScrollY();
        final int x = sx - sx % width;
        if (velocity > 0) {
            smoothScrollTo(clampScrollX(x + width), sy);
            fling = true;
        } else {
            smoothScrollTo(x, sy);
            fling = true;
        }
        return fling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;

        if (isEnabled()) {

            final int action = event.getAction();

            // Once dragging, every move is taken from the children without further checks.
            if (action == MotionEvent.ACTION_MOVE && dragging) {
                intercept = true;
            } else {

                final float x = event.getX();

                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        // lastTouchX is not updated on moves here, so dx is the distance from the
                        // down position.
                        final int dx = (int) Math.abs(x - lastTouchX);
                        if (dx > touchSlop) {
                            dragging = true;
                        }
                        break;

                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = x;
                        // If being flinged and user touches the screen, initiate drag;
                        // otherwise don't
                        dragging = !scroller.isFinished();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Release the drag
                        dragging = false;
                        break;
                }

                // The only time we want to intercept motion events is if we are in the
                // drag mode.
                if (dragging) {
                    // Keeps ancestors from intercepting the rest of this gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                intercept = dragging;
            }
        }

        return intercept;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // top padding
        final int childCount = getChildCount();
        // This is the full view width, the step between pages, not getPageWidth.
        final int pageWidth = getWidth();

        final int indHeight = getIndicatorHeight();
        // Children start below the top padding and the indicator strip.
        final int top = getPaddingTop() + indHeight;

        // left and right paddings
        int start = getPageStart();
        int stop = getPageEnd();

        for (int i = 0; i < childCount; i++) {

            final View child = getChildAt(i);
            // Each child keeps its measured height; its width, stop minus start, equals
            // getContentWidth.
            child.layout(start, top, stop, top + child.getMeasuredHeight());
            start += pageWidth;
            stop += pageWidth;
        }

        if (pendingPage >= 0) {
            // The deferred page is applied once the children have their positions, then cleared so
            // later layouts do not scroll again.
            scrollTo(getWidth() * pendingPage, 0);
            pendingPage = -1;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // absolute measured width
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // child measure spec
        final int childWidth = Math.min(measuredWidth, maxChildWidth) - getPaddingLeft() - getPaddingRight();
        // The spec keeps the parent's mode; the width is capped by maxChildWidth and reduced by
        // the padding. For example, a 480 spec, a max of 360 and 16 of padding on each side give
        // 328.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.getMode(widthMeasureSpec));
        int childHeight = 0;

        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            measureChild(child, childWidthSpec, heightMeasureSpec);
            childHeight = Math.max(childHeight, child.getMeasuredHeight());
        }

        // The width is the spec size whatever its mode; the height fits the tallest child plus
        // padding and the strip.
        setMeasuredDimension(measuredWidth, childHeight + getPaddingTop() + getPaddingBottom() + getIndicatorHeight());
    }


    /**
     * Determine if scroll should be bounds to specific border.
     *
     * @param scrollX Intent horizontal scroll offset.
     * @return Given horizontal offset if it is within bounds. Border offset otherwise.
     */
    private int clampScrollX(int scrollX) {
        // Example: 3 pages on a 400-pixel view give a max of 800, so 1200 becomes 800 and -50
        // becomes 0.
        if (scrollX < 0) {
            scrollX = 0;
        } else {
            int max = (getChildCount() - 1) * getWidth();
            if (scrollX > max) {
                scrollX = max;
            }
        }
        return scrollX;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (isEnabled()) {

            int action = event.getAction();

            // A down with nonzero edge flags returns false, so the rest of that gesture is not
            // delivered to this view.
            if (action != MotionEvent.ACTION_DOWN || event.getEdgeFlags() == 0) {

                if (velocityTracker == null) {
                    // A tracker is obtained for each gesture and recycled on up or cancel.
                    velocityTracker = VelocityTracker.obtain();
                }

                velocityTracker.addMovement(event);
                final float x = event.getX();

                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                        if (!scroller.isFinished()) {
                            // A down during an animation stops the scroll where it is, so the drag
                            // continues from the current offset.
                            scroller.abortAnimation();
                        }
                        lastTouchX = x;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // dx is positive when the finger moves left, which scrolls toward later
                        // pages.
                        final int dx = (int) (lastTouchX - x);
                        if (Math.abs(dx) > touchSlop) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        lastTouchX = x;

                        if (scrollListener != null) {
                            scrollListener.onScroll(this);
                        }

                        // Each move scrolls by the finger's distance, clamped so the view cannot
                        // drag past the first or last page.
                        scrollTo(clampScrollX(getScrollX() + dx), getScrollY());
                        invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        final VelocityTracker v = velocityTracker;
                        // Velocity is in pixels per second, capped at maxFlingVelocity.
                        v.computeCurrentVelocity(1000, maxFlingVelocity);

                        // The velocity is read before the tracker is recycled.
                        int initialVelocity = (int) v.getXVelocity();
                        if (velocityTracker != null) {
                            velocityTracker.recycle();
                            velocityTracker = null;
                        }

                        if (Math.abs(initialVelocity) > minFlingVelocity && getChildCount() > 0) {
                            // X velocity is negative when the finger moves left, so negating it
                            // sends a leftward fling to the next page. Example: -800 px/s, above
                            // the minimum, gives flingTo(800).
                            if (flingTo(-initialVelocity)) {
                                break;
                            }
                        }

                    // A release below the fling velocity falls through from ACTION_UP to here and
                    // snaps to the nearest page.
                    case MotionEvent.ACTION_CANCEL:
                        if (velocityTracker != null) {
                            velocityTracker.recycle();
                            velocityTracker = null;
                        }
                        // snap to the nearest page
                        snapToPage();
                        break;
                }

                // Every event that passes the edge check is reported as handled, including actions
                // this switch ignores.
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Register a callback to be invoked when this view is scrolled.
     *
     * @param listener The callback that will run
     */
    public void setOnScrollListener(AlternativesScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Returning true for the three indicator drawables lets their invalidation requests act on
        // this view.
        return (who == backgroundDrawable) || (who == barDrawable) || (who == pinDrawable) || super.verifyDrawable(who);
    }
}
