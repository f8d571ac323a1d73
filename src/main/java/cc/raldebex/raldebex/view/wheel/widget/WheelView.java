/*
 * The adapter's rows live in a private LinearLayout that is never attached. buildItems refills it
 * around the current item at each measure and draw, and onDraw paints it shifted so the current
 * row sits in the centre band, moved by mOffset. Touch moves and Scroller frames from mScrollStep
 * both go through doScroll. doScroll turns pixel movement into a new current item plus a leftover
 * offset, and it stops at either end of the list. After a release, mScrollStep runs an optional
 * fling. It then animates mOffset back to zero, so the wheel always comes to rest on a whole row.
 */
package cc.raldebex.raldebex.view.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import cc.raldebex.raldebex.view.wheel.adapters.WheelViewAdapter;

/**
 * Vertical picker: the adapter's rows scroll past the centre row, which holds the current item.
 * A drag or fling settles on the nearest row; each change of the current item is reported to the
 * changing listeners.
 */
public class WheelView extends View {

    /**
     * Length of the settle animation in milliseconds, as passed to Scroller.startScroll.
     */
    private static final int SETTLE_DURATION = 300;

    private WheelViewAdapter mAdapter;
    /**
     * Starts at 0; changes only through changeItem, which fires the listeners.
     */
    private int mCurrentItem;
    /**
     * Sets the measured height in rows. Before the first layout, it also sets how many rows
     * buildItems creates.
     */
    private int mVisibleItems = 5;
    /**
     * Taken from the first built row, so every row is assumed to have this height; it is 0 until
     * buildItems has measured one row.
     */
    private int mItemHeight;
    // How far the rows are moved down from where the current item sits in the centre row.
    private int mOffset;
    private Drawable mForeground;
    private GradientDrawable mTopShadow;
    private GradientDrawable mBottomShadow;
    private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

    // Rows around the current item, measured and drawn here; it is never attached.
    private LinearLayout mItems;
    /**
     * Adapter index of mItems' first child, which onDraw needs to find the current row inside
     * mItems.
     */
    private int mFirstItem;
    /**
     * Row views removed from mItems, handed back to the adapter as convertView. They are popped
     * from the end, so a row may come back for a different index and must be fully rebound.
     */
    private List<View> mRecycled = new ArrayList<View>();

    private Scroller mScroller;
    /**
     * Last Scroller y already applied. Both the fling and the settle start from y = 0, so it is
     * reset to 0 before each starts.
     */
    private int mLastScrollerY;
    private VelocityTracker mVelocityTracker;
    /**
     * Last y used for a drag step; it advances only by the whole pixels already applied.
     */
    private float mLastY;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;

    public WheelView(Context context) {
        super(context);
        initView(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mScroller = new Scroller(context);
        mItems = new LinearLayout(context);
        mItems.setOrientation(LinearLayout.VERTICAL);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Drops all built and recycled rows, because views from the old adapter cannot be passed to
     * the new one as convertView.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        mItems.removeAllViews();
        mRecycled.clear();
        requestLayout();
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return mAdapter;
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    /**
     * Moves straight to index; an index outside the adapter is ignored.
     */
    public void setCurrentItem(int index) {
        // Stops any fling or settle first, so a pending animation frame cannot move the wheel away
        // from the chosen index.
        removeCallbacks(mScrollStep);
        mScroller.forceFinished(true);
        mOffset = 0;
        changeItem(index);
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    private void changeItem(int index) {
        // Setting the same index again does not call the listeners.
        if (index < 0 || index >= getItemsCount() || index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        for (OnWheelChangedListener listener : mChangingListeners) {
            listener.onChanged(this, old, index);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /**
     * Drawn over the centre row.
     */
    public void setWheelForeground(int resource) {
        mForeground = ContextCompat.getDrawable(getContext(), resource);
        invalidate();
    }

    /**
     * Gradients from the top and bottom edges towards the centre row.
     */
    public void setShadowColor(int start, int middle, int end) {
        // The same three colours serve both shadows; only the direction differs, so each one runs
        // from an outer edge towards the middle.
        int[] colors = new int[]{start, middle, end};
        mTopShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        mBottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    /**
     * Fills mItems with the rows that can show around the current item and measures them.
     */
    private void buildItems(int widthSpec) {
        // Every current row goes back into the pool before the window is rebuilt.
        for (int i = 0; i < mItems.getChildCount(); i++) {
            mRecycled.add(mItems.getChildAt(i));
        }
        mItems.removeAllViews();
        // Once the view and a row have a size, enough rows are built to fill the height plus one.
        // Example: height 200, row 40 gives 6 rows.
        int rows = mItemHeight > 0 && getHeight() > 0 ? getHeight() / mItemHeight + 1 : mVisibleItems;
        // Half the window plus one on each side, so a row is already built when the offset shifts
        // by up to half a row. Example: 6 rows gives half 4; current 10 builds indices 6 to 14.
        int half = rows / 2 + 1;
        mFirstItem = Math.max(0, mCurrentItem - half);
        // With no adapter or no items, last is -1 and the loop adds nothing, so mAdapter is never
        // called while null.
        int last = Math.min(getItemsCount() - 1, mCurrentItem + half);
        for (int i = mFirstItem; i <= last; i++) {
            View convertView = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
            mItems.addView(mAdapter.getItem(i, convertView, mItems));
        }
        // Height is UNSPECIFIED, so the LinearLayout takes the full natural height of all its
        // rows.
        mItems.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (mItems.getChildCount() > 0) {
            mItemHeight = mItems.getChildAt(0).getMeasuredHeight();
        }
    }

    private int getItemsWidthSpec(int width) {
        // Rows get the content width inside the padding, and never a negative width.
        int itemsWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        return MeasureSpec.makeMeasureSpec(itemsWidth, MeasureSpec.EXACTLY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // When the width isn't exact, a first pass at unspecified width finds the rows' natural
        // width; the second pass then builds the rows at the resolved width.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            buildItems(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int itemsWidth = mItems.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            width = resolveSize(Math.max(itemsWidth, getSuggestedMinimumWidth()), widthMeasureSpec);
        }
        buildItems(getItemsWidthSpec(width));
        // mItemHeight is read after buildItems, so on the first measure it already holds the fresh
        // row height. Example: row 40, 5 visible, no padding gives 200.
        int height = mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom();
        height = resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Top of the centre band inside the padding. Example: height 200, no padding, row 40 gives
        // 80.
        int centreTop = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom() - mItemHeight) / 2;
        if (getItemsCount() > 0) {
            // Rebuilt on every draw, because the current item may have changed since the last
            // measure.
            buildItems(getItemsWidthSpec(width));
            // mItems is never attached, so it is laid out and drawn by hand, always from its own
            // origin.
            mItems.layout(0, 0, mItems.getMeasuredWidth(), mItems.getMeasuredHeight());
            canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
            // Shifts mItems so the current row's top lands on centreTop plus mOffset. Example:
            // centreTop 80, current 10, first 6, row 40 gives y = 80 - 160 + mOffset.
            canvas.translate(getPaddingLeft(), centreTop - (mCurrentItem - mFirstItem) * mItemHeight + mOffset);
            mItems.draw(canvas);
            canvas.restore();
        }
        // The shadows and the foreground are drawn after the rows so they cover them.
        // setShadowColor sets both shadows together, so checking the top one is enough.
        if (mTopShadow != null) {
            mTopShadow.setBounds(0, 0, width, centreTop);
            mTopShadow.draw(canvas);
            mBottomShadow.setBounds(0, centreTop + mItemHeight, width, height);
            mBottomShadow.draw(canvas);
        }
        if (mForeground != null) {
            mForeground.setBounds(0, centreTop, width, centreTop + mItemHeight);
            mForeground.draw(canvas);
        }
    }

    /**
     * Moves the rows by delta px, making the row nearest the centre current. Returns false when an
     * end of the list stopped the move.
     */
    private boolean doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0 || mItemHeight == 0) {
            return false;
        }
        // Positive delta moves the rows down, bringing earlier items towards the centre.
        mOffset += delta;
        // Picks the item whose row is now nearest the centre. Example: row 40, current 5, offset
        // 50 gives round(1.25) = 1, so item 4.
        int item = mCurrentItem - Math.round((float) mOffset / mItemHeight);
        item = Math.max(0, Math.min(count - 1, item));
        // Re-bases the offset on the new item. Continuing the example, 50 - 40 leaves 10. After
        // this step, the offset stays within half a row unless an end was hit.
        mOffset -= (mCurrentItem - item) * mItemHeight;
        boolean moving = true;
        // At the first item, rows can't move further down; at the last, they can't move further
        // up. The offset is zeroed, so the wheel stops exactly on the end row.
        if (item == 0 && mOffset > 0 || item == count - 1 && mOffset < 0) {
            mOffset = 0;
            moving = false;
        }
        changeItem(item);
        invalidate();
        return moving;
    }

    // One animation frame of a fling, then of the settle onto the nearest row.
    private Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            // Applies only the change since the last frame, because both the fling and the settle
            // are tracked from y = 0.
            if (mScroller.computeScrollOffset()) {
                int y = mScroller.getCurrY();
                int delta = y - mLastScrollerY;
                mLastScrollerY = y;
                // Cuts a fling short once it runs into an end of the list.
                if (delta != 0 && !doScroll(delta)) {
                    mScroller.forceFinished(true);
                }
            }
            if (mScroller.isFinished()) {
                // Stops reposting once the wheel rests exactly on a row, which ends the animation
                // chain.
                if (mOffset == 0) {
                    return;
                }
                mLastScrollerY = 0;
                // Animates y from 0 to -mOffset. The deltas add up to exactly -mOffset, so
                // doScroll brings the offset to zero without changing the item. Example: offset 10
                // gives a 10 px move up over 300 ms.
                mScroller.startScroll(0, 0, 0, -mOffset, SETTLE_DURATION);
            }
            // Runs again on the next animation frame until the settle has finished.
            postOnAnimation(this);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                removeCallbacks(mScrollStep);
                mScroller.forceFinished(true);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Truncates to whole pixels; mLastY then advances by the same amount, so the
                // fraction is carried into the next move. Example: 100 to 102.7 moves 2 and keeps
                // 102.
                int delta = (int) (event.getY() - mLastY);
                if (delta != 0) {
                    doScroll(delta);
                    mLastY += delta;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second, capped at the system's maximum fling speed.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                int velocity = (int) mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mLastScrollerY = 0;
                // Bounds are huge so that the list ends are enforced by doScroll, not by the
                // Scroller. Below the minimum speed there is no fling, only the settle.
                if (Math.abs(velocity) > mMinFlingVelocity) {
                    mScroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                }
                // Removing before posting keeps only one chain of frames running, even after
                // repeated releases.
                removeCallbacks(mScrollStep);
                postOnAnimation(mScrollStep);
                break;
        }
        // Always consumes the event, so the view receives the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }
}
