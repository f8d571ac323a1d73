/*
 * Pull-to-refresh container: a vertical LinearLayout stacks a header, the list host and a footer,
 * and reveals the header or footer by scrolling itself (negative scrollY shows the header,
 * positive shows the footer). A subclass builds the AbsListView in CreateRefreshView. Touches go
 * through ipullToefresh.onTouch, which drags only while the list sits at its top or bottom, and on
 * release starts a ScrollRun animation that steps toward a target. Reaching the full header or
 * footer height sets Loading and fires onRefresh or onLoad. PullMode is the shared state that
 * gates both touches and animation steps; callers end loading with onCompleted or onAnimCompleted.
 */
package cc.raldebex.raldebex.view.pullView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cc.raldebex.raldebex.util.DensityUtil;

/**
 * 继承PullToRefreshView实现自己想要的Listview和GridView
 */

abstract public class PullToRefreshView extends LinearLayout {
    /**
     * Host for the list, sized MATCH_PARENT so the header and footer sit outside the visible area
     * until scrolled in.
     */
    RelativeLayout RefreshViewLayout;

    RelativeLayout HeadView;

    RelativeLayout FooterView;

    public AbsListView RefreshView;

    /**
     * Pending animation step; each step replaces it, and it is removed before a new animation
     * starts so only one chain runs.
     */
    ScrollRun mScrollRun;

    PullMode mPullMode;

    /**
     * Finger Y of the previous event; each drag delta is measured against it.
     */
    float lastY;

    /**
     * Offset carried from the previous event into the next delta; onTouchEvent clears it before
     * each call, so on that path it is always zero.
     */
    float Spcing;

    boolean isPullLoad;

    boolean isPullRefresh;

    /**
     * Total finger travel in pixels since ACTION_DOWN, read by isClick; the compound assignment
     * truncates the float deltas.
     */
    int MoveLeng;

    /**
     * Animation steps per second: a ScrollRun step is posted every 1000 / 120 = 8 ms after integer
     * division.
     */
    int frame = 120;

    int RollBackTime = 100;

    /**
     * Pull distance that triggers a refresh and the scrollY where the view parks while loading; it
     * is set before init because init sizes and offsets the header with it.
     */
    int HeadViewHeight;

    int FooterViewHeight;

    onRefreshListener onRefreshListener;

    public PullToRefreshView(Context context) {
        super(context);

        FooterViewHeight = HeadViewHeight = DensityUtil.dip2px(context, 100);
        // 控件初始化
        init();
    }

    /**
     * The XML constructor uses 60 dp for both heights instead of 100 dp.
     */
    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);

        FooterViewHeight = HeadViewHeight = DensityUtil.dip2px(context, 60);

        init();
    }

    public onRefreshListener getOnRefreshListener() {
        return onRefreshListener;
    }

    public void setOnRefreshListener(onRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * onRefresh and onLoad fire when an animation parks exactly at the header or footer height;
     * the Exceed and Lack pairs fire on every accepted drag move, Exceed past the height and Lack
     * short of it.
     */
    public interface onRefreshListener {

        void onRefresh();

        void onLoad();

        void onRefreshExceed();

        void onLoadExceed();

        void onRefreshLack();

        void onLoadLack();
    }

    /**
     * CreateRefreshView runs last, so it can use the three layouts, but it runs inside the
     * superclass constructor, before any subclass field initializers.
     */
    public void init() {
        // 设置Layout布局
        setOrientation(LinearLayout.VERTICAL);

        // 初始化拖动状态
        mPullMode = PullMode.NoOperation;

        // 拖动刷新主控件
        RefreshViewLayout = CreateFrameLayoutViewLayout(0, 0);

        // 滚动头
        HeadView = CreateFrameLayoutViewLayout(0, HeadViewHeight);

        // 滚动底
        FooterView = CreateFrameLayoutViewLayout(0, FooterViewHeight);

        ((LinearLayout.LayoutParams) HeadView.getLayoutParams()).setMargins(
                0, -HeadViewHeight, 0, 0);

        // The header's negative top margin of one header height hides it above the host at scrollY
        // 0, so scrolling to -HeadViewHeight shows it fully.
        addView(RefreshViewLayout);

        addView(HeadView, 0);

        addView(FooterView);

        FooterView.setVisibility(View.INVISIBLE);
        HeadView.setVisibility(View.INVISIBLE);

        CreateRefreshView();
    }

    /**
     * Must assign RefreshView; isTop, isBottom and dispatchSetPressed use it without null checks.
     */
    abstract public void CreateRefreshView();

    /**
     * Does nothing when called before RefreshView exists.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (RefreshView != null)
            RefreshView.setAdapter(adapter);
    }

    /**
     * The flag decides whether a pull past the footer height parks there and fires onLoad; when it
     * is false, a release animates back to 0.
     */
    public void setIsPullLoad(boolean pullLoad) {
        isPullLoad = pullLoad;
        FooterView.setVisibility(pullLoad ? View.VISIBLE : View.INVISIBLE);
    }

    public void setIsPullRefresh(boolean pullRefresh) {
        isPullRefresh = pullRefresh;
        HeadView.setVisibility(pullRefresh ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns LinearLayout.LayoutParams because these layouts become children of this
     * LinearLayout; init casts to that type to set the header margin.
     */
    public RelativeLayout CreateFrameLayoutViewLayout(int width, int height) {
        RelativeLayout layout = new RelativeLayout(getContext());

        int layoutWidth = 0;

        int layoutHeight = 0;

        // A size of 0 means MATCH_PARENT, so a size of zero cannot be requested.
        if (width == 0) {
            layoutWidth = LayoutParams.MATCH_PARENT;
        } else {
            layoutWidth = width;
        }
        if (height == 0) {
            layoutHeight = LayoutParams.MATCH_PARENT;
        } else {
            layoutHeight = height;
        }

        layout.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutHeight));
        return layout;
    }

    /**
     * 设置HeadView高度
     */
    public void setHeadViewHeight(int height) {
        // Ignores 0 and values over twice the current height; for example, with 180 px any value
        // above 360 is dropped. Only the threshold changes here; the layout height and margin
        // applied in init stay as they were.
        if (height == 0 || height > HeadViewHeight * 2) {
            return;
        }
        HeadViewHeight = height;
    }

    /**
     * 设置FooterView高度
     */
    public void setFooterViewHeight(int height) {
        // Same rule as the header: 0 and values over twice the current footer height are ignored,
        // and only the threshold changes.
        if (height == 0 || height > FooterViewHeight * 2) {
            return;
        }
        FooterViewHeight = height;
    }

    /**
     * Returns the single child set by setFooterView, or null before one is set.
     */
    public View getFooterView() {
        if (FooterView.getChildCount() != 0) {
            return FooterView.getChildAt(0);
        }
        return null;
    }

    /**
     * Clearing first keeps at most one child in the footer, and that child is stretched to fill
     * it.
     */
    public void setFooterView(View view) {

        FooterView.removeAllViews();

        view.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FooterView.addView(view);
    }

    public View getHeadView() {
        if (HeadView.getChildCount() != 0) {
            return HeadView.getChildAt(0);
        }
        return null;
    }

    public void setHeadView(View view) {

        HeadView.removeAllViews();

        view.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        HeadView.addView(view);
    }

    public int getHeadViewHeight() {
        return HeadViewHeight;
    }

    public int getFooterViewHeight() {
        return FooterViewHeight;
    }

    /**
     * Within the header and footer range the delta passes through unchanged; beyond it, resistance
     * grows with distance. For example, with a height of 1000 and scrollY -300 past a 180 px
     * header, the proportion is 0.7, so a 10 px move becomes 7 px.
     */
    public float onDamp(float spcing) {

        if (getScrollY() <= FooterViewHeight
                && getScrollY() >= -HeadViewHeight) {
            return spcing;
        }
        float proportion = 1 - ((float) Math.abs(getScrollY()) / getHeight());

        return spcing * proportion;
    }

    /**
     * Applies the scroll first, then resets to 0 and NoOperation if the header shows while the
     * list is not at its top, or the footer shows while the list is not at its bottom.
     */
    public void onMoveHeadorFooter(float spcing) {

        scrollTo(0, (int) (getScrollY() + spcing));

        if ((getScrollY() < 0 && !isTop())
                || (getScrollY() > 0 && !isBottom())) {

            scrollTo(0, 0);
            mPullMode = PullMode.NoOperation;

            return;
        }
    }

    public void onanimScrollTo(int scroll) {
        onanimScrollTo(scroll, RollBackTime);
    }

    /**
     * Converts the duration into pixels per step: 100 ms at 120 steps per second gives 12 steps,
     * so a 180 px distance moves 15 px per step. A speed that rounds to 0 over a nonzero distance
     * becomes 1, so short distances still converge.
     */
    public void onanimScrollTo(int scroll, int time) {
        float frames = (time / 1000f) * frame;
        int speed = (int) ((getScrollY() - scroll) / frames);

        if (speed == 0 && (getScrollY() - scroll) < 0) {
            speed = -1;
        } else if (speed == 0 && (getScrollY() - scroll) > 0) {
            speed = 1;
        }

        if (mScrollRun != null) {
            removeCallbacks(mScrollRun);
        }
        mScrollRun = new ScrollRun(scroll, Math.abs(speed));
        post(mScrollRun);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Ignores the argument and clears the pressed state on every visible list child; the visible
     * count is the last position minus the first, plus one.
     */
    @Override
    protected void dispatchSetPressed(boolean pressed) {
        for (int x = 0; x <= RefreshView.getLastVisiblePosition()
                - RefreshView.getFirstVisiblePosition(); x++) {
            RefreshView.getChildAt(x).setPressed(false);
        }
    }

    IpullToefresh ipullToefresh = new IpullToefresh() {
        @Override
        public void overScrollBy(int deltaX, int deltaY, int scrollX,
                                 int scrollY, int scrollRangeX, int scrollRangeY,
                                 int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            // Springback target is the current scroll plus the delta. A positive target with
            // pull-load on becomes the full footer height, so ScrollRun fires onLoad. Otherwise
            // the target is clamped to ±50 dp, and ScrollRun returns to 0 from any target that is
            // not a header or footer height.
            System.out.print("overScrollBy");

            scrollY += deltaY;
            mPullMode = PullMode.Springback;

            if (scrollY > 0 && isPullLoad) {
                scrollY = FooterViewHeight;
            } else if (scrollY > DensityUtil.dip2px(getContext(), 50)) {
                scrollY = DensityUtil.dip2px(getContext(), 50);
            } else if (scrollY < -DensityUtil.dip2px(getContext(), 50)) {
                scrollY = -DensityUtil.dip2px(getContext(), 50);
            }

            onanimScrollTo(scrollY, 40);
        }

        @Override
        public boolean onTouch(MotionEvent event) {
            // 触笔状态判断
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastY = event.getY();
                Spcing = 0;
                MoveLeng = 0;
                return false;
            }
            // 求出触点偏移量
            float spcing = (event.getY() - lastY) + Spcing;
            // 求出移动的距离
            MoveLeng += Math.abs(spcing);

            // Outside a drag, an animation or a load, the event goes to the list unless the list
            // is at its top with the finger moving down, or at its bottom with the finger moving
            // up. The baseline resets so capture starts from this point; a move during RollBACK or
            // Loading takes over and switches to Touch.
            if (mPullMode != PullMode.RollBACK
                    && mPullMode != PullMode.Touch
                    && mPullMode != PullMode.Loading
                    && (!(isTop() && spcing > 0 || isBottom() && (spcing < 0)))) {
                lastY = event.getY();
                Spcing = 0;
                return false;
            }
            mPullMode = PullMode.Touch;
            // 拖动状态判断
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // 对拖动进行处理
                spcing = onDamp(spcing);
                // After damping, deltas over 80 px are treated as jumps and dropped.
                if (lastY != 0 && Math.abs(spcing) <= 80) {
                    // 禁止父容器拦截触摸事件
                    getParent().requestDisallowInterceptTouchEvent(true);

                    // 对头部或尾部进行处理
                    onMoveHeadorFooter(-spcing);

                    // Header checks run first; with a 180 px header, scrollY -200 fires
                    // onRefreshExceed and -100 fires onRefreshLack.
                    if (onRefreshListener != null) {

                        if (getScrollY() < -HeadViewHeight && isPullRefresh) {
                            onRefreshListener.onRefreshExceed();
                        } else if ((getScrollY() < 0) && isPullRefresh) {
                            onRefreshListener.onRefreshLack();
                        } else if ((getScrollY() > FooterViewHeight)
                                && isPullLoad) {
                            onRefreshListener.onLoadExceed();
                        } else if ((getScrollY() > 0) && isPullLoad) {
                            onRefreshListener.onLoadLack();
                        }
                    }
                } else {
                    Log.e("ipullToefresh.onTouch", "spacing=" + spcing);
                    spcing = 0;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A pull of at least a full header or footer height parks there, and ScrollRun
                // then fires onRefresh or onLoad; shorter pulls go back to 0.
                if (getScrollY() < 0 && isTop()) {
                    // 手指提起状态
                    // 检测拖动为头部时的拖动状态
                    if (getScrollY() <= -HeadViewHeight && isPullRefresh) {
                        // 返回头部并进行刷新
                        mPullMode = PullMode.RollBACK;
                        onanimScrollTo(-HeadViewHeight);
                    } else {
                        // 放弃刷新
                        mPullMode = PullMode.RollBACK;
                        onanimScrollTo(0);
                    }
                } else if (getScrollY() > 0 && isBottom()) {
                    // 检测拖动为底部时的拖动状态
                    if (getScrollY() >= FooterViewHeight && isPullLoad) {
                        // 返回底部并进行加载
                        mPullMode = PullMode.RollBACK;
                        onanimScrollTo(FooterViewHeight);
                    } else {
                        // 放弃加载
                        mPullMode = PullMode.RollBACK;
                        onanimScrollTo(0);
                    }
                }
                spcing = 0;
            }

            lastY = event.getY();
            Spcing = spcing;
            return true;
        }

        @Override
        public boolean isClick() {
            // Total travel of up to 3 px since ACTION_DOWN counts as a click.
            return MoveLeng <= 3;
        }

        @Override
        public void onScroll() {
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Spcing = 0;
        ipullToefresh.onTouch(event);
        return true;
    }

    /**
     * True when the first item is visible with its top flush against the list padding; an empty
     * adapter gives false, and a non-empty list with no laid-out children gives true.
     */
    public boolean isTop() {
        boolean result = false;
        if (RefreshView.getFirstVisiblePosition() == 0
                && RefreshView.getCount() != 0) {
            final View topChildView = RefreshView.getChildAt(0);
            if (topChildView == null) {
                return true;
            }
            System.out.printf("isTop="
                    + (topChildView.getTop() - RefreshView.getPaddingTop()));
            result = topChildView.getTop() - RefreshView.getPaddingTop() == 0;
        }
        return result;
    }

    /**
     * True when the last item is visible and its bottom plus the bottom padding fits within the
     * list height.
     */
    public boolean isBottom() {
        boolean result = false;
        if (RefreshView.getLastVisiblePosition() == RefreshView.getCount() - 1
                && RefreshView.getCount() != 0) {

            final View lastChildView = RefreshView.getChildAt(RefreshView
                    .getLastVisiblePosition() - RefreshView.getFirstVisiblePosition());

            result = RefreshView.getHeight() >= lastChildView.getBottom()
                    + RefreshView.getPaddingBottom();
        }
        return result;
    }

    /**
     * After 1000 ms, animates back to 0 over 80 ms; RollBACK is set so that ScrollRun proceeds.
     */
    public void onAnimCompleted() {
        dispatchSetPressed(false);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullMode = PullMode.RollBACK;
                onanimScrollTo(0, 80);
                dispatchSetPressed(false);
            }
        }, 1000);
    }

    /**
     * Jumps straight to 0 without animation; NoOperation also stops any pending ScrollRun at its
     * next step.
     */
    public void onCompleted() {
        onMoveHeadorFooter(-getScrollY());
        mPullMode = PullMode.NoOperation;
    }

    /**
     * NoOperation is idle, Touch is dragging, RollBACK and Springback are animating, and Loading
     * is parked until onCompleted or onAnimCompleted.
     */
    public enum PullMode {
        NoOperation, Touch, Loading, RollBACK, Springback
    }

    /**
     * One animation step; it reposts a fresh instance until the target is reached, and stops early
     * if the mode is neither RollBACK nor Springback.
     */
    class ScrollRun implements Runnable {

        int Scroll;
        int Speed;

        public ScrollRun(int scroll, int speed) {
            Scroll = scroll;
            Speed = speed;
        }

        @Override
        public void run() {
            if (mPullMode != PullMode.RollBACK
                    && mPullMode != PullMode.Springback) {
                return;
            }

            // Each step moves at most Speed pixels and never overshoots; with 20 px left at speed
            // 15, it moves 15 and then 5.
            int spcing = getScrollY() - Scroll;
            if (spcing > 0) {
                onMoveHeadorFooter((spcing > Speed) ? -Speed : -spcing);
                mScrollRun = new ScrollRun(Scroll, Speed);
                postDelayed(mScrollRun, 1000 / frame);
            } else if (spcing < 0) {
                onMoveHeadorFooter((-spcing > Speed) ? Speed : -spcing);
                mScrollRun = new ScrollRun(Scroll, Speed);
                postDelayed(mScrollRun, 1000 / frame);
            } else if (spcing == 0) {
                // At a header or footer height the view switches to Loading and fires the matching
                // callback; any other nonzero target, such as a ±50 dp springback, animates back
                // to 0.
                if (getScrollY() == -HeadViewHeight
                        || getScrollY() == FooterViewHeight) {
                    mPullMode = PullMode.Loading;
                    if (onRefreshListener != null) {
                        if (getScrollY() == -HeadViewHeight) {
                            onRefreshListener.onRefresh();
                        } else if (getScrollY() == FooterViewHeight) {
                            onRefreshListener.onLoad();
                        }
                    }
                } else if (getScrollY() == 0) {
                    mPullMode = PullMode.NoOperation;
                } else {
                    onanimScrollTo(0, 80);
                }
            }
        }
    }

    /**
     * Returning true makes the framework delay the pressed state of children after a touch starts,
     * as scrolling containers do.
     */
    @Override
    public boolean shouldDelayChildPressedState() {

        return true;
    }
}
