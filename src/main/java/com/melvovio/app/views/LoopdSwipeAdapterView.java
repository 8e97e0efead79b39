/*
 * Holds at most one child: the view for adapter position 0. The DataSetObserver only marks
 * dataChanged and requests a layout, and onLayout then rebuilds that card. The touch handlers move
 * the card and on release call exit or animate it back, and the TopCardListener methods call exit
 * too. exit sets exiting, blocking further drags and exits until the next rebuild, and after its
 * animation tells the fling listener, which must remove the item so the observer triggers that
 * rebuild.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * A stack of cards: shows the adapter's first item as a card that the user drags and flings to the
 * left or the right (or that buttons send away through {@link #getTopCardListener()}). When the card
 * has left, the fling listener removes the item from the adapter and the next item shows.
 */
public class LoopdSwipeAdapterView extends AdapterView<Adapter> {

    /**
     * After an exit animation the callbacks come in this order: onAdapterAboutToEmpty,
     * onCardRemoved(0), then onLeftCardExit or onRightCardExit; a skip calls neither of the last
     * two.
     */
    public interface OnFlingListener {
        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        /** The top card has left: the adapter's first item is to be removed. */
        void onAdapterAboutToEmpty();

        /** The top card is dragged, from -1 (far left) to 1 (far right). */
        void onScroll(float scrollProgressPercent);

        void onCardRemoved(int position);
    }

    /** Sends the top card away: to the left, to the right, or skipped (upwards, unanswered). */
    public class TopCardListener {

        /**
         * All three go through exit, so they do nothing while no card is shown or one is already
         * leaving.
         */
        public void selectLeft() {
            exit(-1);
        }

        public void selectRight() {
            exit(1);
        }

        public void skip() {
            exit(0);
        }
    }

    private static final long EXIT_MILLIS = 200;

    private final TopCardListener topCardListener = new TopCardListener();
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };
    private Adapter adapter;
    private OnFlingListener flingListener;
    private View topCard;
    private boolean dataChanged;
    private boolean exiting;
    private float downX;

    public LoopdSwipeAdapterView(Context context) {
        super(context);
    }

    public LoopdSwipeAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopCardListener getTopCardListener() {
        return topCardListener;
    }

    public void setFlingListener(OnFlingListener flingListener) {
        this.flingListener = flingListener;
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        observer.onChanged();
    }

    /** The card on top, or null. */
    @Override
    public View getSelectedView() {
        return topCard;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (dataChanged) {
            dataChanged = false;
            // Resetting exiting here is what makes the new card draggable.
            exiting = false;
            removeAllViewsInLayout();
            topCard = null;
            if (adapter != null && adapter.getCount() > 0) {
                topCard = adapter.getView(0, null, this);
                LayoutParams params = topCard.getLayoutParams() != null ? topCard.getLayoutParams()
                        : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                addViewInLayout(topCard, -1, params, true);
            }
        }
        if (topCard != null) {
            int width = right - left - getPaddingLeft() - getPaddingRight();
            int height = bottom - top - getPaddingTop() - getPaddingBottom();
            LayoutParams params = topCard.getLayoutParams();
            // E.g. a 400 px wide view with 16 px padding on each side gives 368 px; a MATCH_PARENT
            // card gets exactly that width, and a MATCH_PARENT or WRAP_CONTENT card's height is
            // capped by the inner height.
            topCard.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, params.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), 0, params.height));
            topCard.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + topCard.getMeasuredWidth(),
                    getPaddingTop() + topCard.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // ACTION_DOWN is never taken, so taps still reach the card's own views; its x is kept for
        // measuring the drag.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            return false;
        }
        // E.g. slop 16, down at x 100: a move to 110 stays with the children, a move to 120 is
        // taken over.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && canDrag() && Math.abs(event.getX() - downX) > touchSlop;
    }

    /** Drags the top card along; let go past a quarter of the width, it leaves on that side. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canDrag()) {
            return false;
        }
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                topCard.setTranslationX(dx);
                // 15 degrees per full width, e.g. dx 200 on a 400 px view gives 7.5 degrees.
                topCard.setRotation(15 * dx / Math.max(1, getWidth()));
                if (flingListener != null) {
                    // Reaches ±1 at half the width: dx 100 on 400 px reports 0.5, which is also
                    // where the quarter-width release threshold lies.
                    flingListener.onScroll(Math.max(-1f, Math.min(1f, 2 * dx / Math.max(1, getWidth()))));
                }
                return true;
            case MotionEvent.ACTION_UP:
                // On 400 px a release beyond 100 px either way sends the card out on that side.
                if (Math.abs(dx) > getWidth() / 4f) {
                    exit(dx < 0 ? -1 : 1);
                    return true;
                }
                // fall through: back to the middle
            case MotionEvent.ACTION_CANCEL:
                // The snap back has no end action, so exiting stays false and the card stays
                // draggable.
                topCard.animate().translationX(0).rotation(0).setDuration(EXIT_MILLIS);
                if (flingListener != null) {
                    flingListener.onScroll(0);
                }
                return true;
            default:
                return false;
        }
    }

    private boolean canDrag() {
        return topCard != null && !exiting;
    }

    /** Animates the top card out (-1 left, 1 right, 0 skipped), then tells the listener. */
    private void exit(final int direction) {
        // Stops a second exit, e.g. a button tap while a fling is still animating.
        if (!canDrag()) {
            return;
        }
        exiting = true;
        // Taken before the animation because the listener removes this item from the adapter.
        final Object item = adapter.getItem(0);
        if (direction == 0) {
            topCard.animate().translationY(-getHeight()).alpha(0);
        } else {
            // E.g. width 400, right: the card goes to translationX 600 and rotation 15.
            topCard.animate().translationX(direction * 1.5f * getWidth()).rotation(direction * 15);
        }
        // animate() returns the same animator, so this duration and end action apply to the
        // properties set just above.
        topCard.animate().setDuration(EXIT_MILLIS).withEndAction(() -> {
            if (flingListener == null) {
                return;
            }
            flingListener.onAdapterAboutToEmpty();
            flingListener.onCardRemoved(0);
            if (direction < 0) {
                flingListener.onLeftCardExit(item);
            } else if (direction > 0) {
                flingListener.onRightCardExit(item);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (topCard != null) {
            // A cancelled ViewPropertyAnimator skips its end action, so no fling callback fires
            // after detach.
            topCard.animate().cancel();
        }
    }
}
