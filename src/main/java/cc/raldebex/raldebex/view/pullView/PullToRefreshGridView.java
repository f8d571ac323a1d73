/*
 * Puts a GridView inside the pull-to-refresh container and hands its touch and over-scroll events
 * to the container's IpullToefresh handler. CreateRefreshView builds the grid, passes it the
 * handler, stores it as RefreshView and adds it to RefreshViewLayout. setOnItemClickListener only
 * works after that step, because it forwards to RefreshView. When the handler takes a touch, the
 * grid skips its own handling, except for a release that counts as a click. It also clears the
 * pressed highlight and puts its touch mode back to rest.
 */
package cc.raldebex.raldebex.view.pullView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.lang.reflect.Field;

public class PullToRefreshGridView extends PullToRefreshView {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void CreateRefreshView() {
        RefreshListView rl = new RefreshListView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(lp);
        // Handler taken from the parent container at creation time; a later change to
        // ipullToefresh does not reach this grid.
        rl.setmIpullToefresh(ipullToefresh);
        RefreshView = rl;
        RefreshViewLayout.addView(rl);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        RefreshView.setOnItemClickListener(onItemClickListener);
    }

    class RefreshListView extends GridView {
        /**
         * May stay null, in which case touches and over-scrolls fall through to plain GridView
         * behaviour.
         */
        IpullToefresh mIpullToefresh;

        public void setmIpullToefresh(IpullToefresh mIpullToefresh) {
            this.mIpullToefresh = mIpullToefresh;
        }

        @Override
        public void setOverScrollMode(int mode) {
            // Ignores the requested mode and always applies OVER_SCROLL_NEVER, including the call
            // made during View construction, so the grid never draws edge glow itself.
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
            Log.i("onTouchEvent", "onTouchEvent: " + ev.getAction());
            // When the handler consumes the event, the grid must not scroll or keep a pending tap,
            // so its own touch state is undone below.
            if (mIpullToefresh != null && mIpullToefresh.onTouch(ev)) {
                // -1 resets AbsListView's private touch mode to rest
                if (ev.getAction() == MotionEvent.ACTION_CANCEL)
                    updateTouchMode(-1);
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // A release the handler rates as a click is still passed to GridView so item
                    // clicks fire, then the touch mode is reset anyway.
                    if (mIpullToefresh.isClick()) super.onTouchEvent(ev);
                    updateTouchMode(-1);
                }
                setPressed(false);
                // pointToPosition gives an adapter position, so the first visible position is
                // subtracted to get a child index; e.g. position 12 with first visible 10 is child
                // 2. Off-item points give -1, a negative index, and getChildAt then returns null.
                View motionView = getChildAt(pointToPosition((int) ev.getX(), (int) ev.getY()) - getFirstVisiblePosition());
                if (motionView != null) {
                    motionView.setPressed(false);
                }
                return true;
            }
            return super.onTouchEvent(ev);
        }


        /**
         * Writes AbsListView's private mTouchMode field by reflection; if the field is absent or
         * inaccessible, the stack trace is printed and the mode stays as it was.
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
            // A transparent selector removes the default highlight drawn behind touched items.
            setSelector(new ColorDrawable(Color.TRANSPARENT));
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            // The handler is told about every over-scroll first; its result is ignored, and
            // GridView's own result is returned.
            if (mIpullToefresh != null)
                mIpullToefresh.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

    }

}
