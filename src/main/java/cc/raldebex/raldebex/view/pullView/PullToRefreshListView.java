/*
 * Same pull-to-refresh wiring as the grid variant, built around a ListView. CreateRefreshView
 * creates the list, gives it the container's IpullToefresh handler and adds it to
 * RefreshViewLayout as RefreshView. After that, setOnItemClickListener forwards item clicks to it.
 * The list hands every touch and over-scroll to the handler. When the handler claims a touch, the
 * list lets only click releases through, drops the pressed look and forces its internal touch mode
 * back to rest.
 */
package cc.raldebex.raldebex.view.pullView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.lang.reflect.Field;

public class PullToRefreshListView extends PullToRefreshView {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void CreateRefreshView() {
        RefreshListView rl = new RefreshListView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(lp);
        // Handler copied once when the list is created; later reassignment in the container is not
        // seen here.
        rl.setmIpullToefresh(ipullToefresh);
        RefreshView = rl;
        RefreshViewLayout.addView(rl);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        // Calling this before CreateRefreshView has run leaves RefreshView unset.
        RefreshView.setOnItemClickListener(onItemClickListener);
    }
    public class  RefreshListView extends ListView {
        /**
         * Null handler means the list behaves as a plain ListView for touches and over-scroll.
         */
        IpullToefresh mIpullToefresh;

        public void setmIpullToefresh(IpullToefresh mIpullToefresh) {
            this.mIpullToefresh = mIpullToefresh;
        }

        @Override
        public void setOverScrollMode(int mode) {
            // Any requested mode is replaced by OVER_SCROLL_NEVER, so the list never shows its own
            // edge effect.
            super.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        public RefreshListView(Context context) {
            super(context);
            mContext = context;
            initBounceListView();
        }

        public RefreshListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mContext = context;
            initBounceListView();
        }

        private Context mContext;

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // A handler that returns true owns the gesture; the steps below cancel the list's own
            // scroll and press handling for it.
            if (mIpullToefresh != null && mIpullToefresh.onTouch(ev)) {
                // -1 resets AbsListView's private touch mode to rest
                if (ev.getAction() == MotionEvent.ACTION_CANCEL)
                    updateTouchMode(-1);
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // Only a release the handler reports as a click reaches ListView, so a pull
                    // does not trigger an item click.
                    if (mIpullToefresh.isClick()) super.onTouchEvent(ev);
                    updateTouchMode(-1);
                }
                setPressed(false);
                // Converts the touched adapter position to a child index, e.g. position 5 with
                // first visible 3 is child 2; -1 for no item gives a negative index, and
                // getChildAt then returns null.
                View motionView = getChildAt(pointToPosition((int) ev.getX(), (int) ev.getY()) - getFirstVisiblePosition());
                if (motionView != null) {
                    motionView.setPressed(false);
                }
                // Returning true keeps ListView from seeing the consumed event at all.
                return true;
            }
            return super.onTouchEvent(ev);
        }

        /**
         * Reflection on AbsListView's private mTouchMode; a missing or inaccessible field only
         * prints a stack trace.
         */
        public void updateTouchMode(int mode) {
            try {
                Field declaredField = AbsListView.class.getDeclaredField("mTouchMode");
                declaredField.setAccessible(true);
                declaredField.setInt(this, mode);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }


        protected void initBounceListView() {
            // Transparent selector so rows show no built-in touch highlight.
            setSelector(new ColorDrawable(Color.TRANSPARENT));
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            // The handler sees each over-scroll before ListView does; its return value is
            // discarded.
            if (mIpullToefresh != null)
                mIpullToefresh.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

    }

}
