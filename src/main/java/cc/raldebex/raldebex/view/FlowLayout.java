/*
 * Wrapping row layout whose children can be reordered by a long-press drag. onMeasure sums row
 * widths and heights against the available width. onLayout regroups the children into rows, lays
 * each out at (0,0) and positions it with setX/setY, recording its target in mapViewStauts and its
 * row top in mapHeightView. findChildIndex reads those two maps to turn a touch point into an
 * index, so its result reflects the last layout pass. While isTouchMove is set, a move held past
 * the long-press timeout is intercepted; touchMove then removes and re-adds the dragged view at
 * the hovered index, and the next layout animates the other children into their new slots.
 */
package cc.raldebex.raldebex.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义流式布局，编辑模式下子View可以长按后拖动排序
 */

public class FlowLayout extends ViewGroup {

    public static final long ANIM_TIME = 200;
    /**
     * Highest index that can neither be dragged nor dropped onto: touchMove acts only when
     * findChildIndex exceeds it. With the default -1, any hit child (index 0 or more) qualifies
     * and a miss (-1) never does. With 1, children 0 and 1 stay fixed.
     */
    int banIndex = -1;
    /**
     * Set on ACTION_DOWN in both onInterceptTouchEvent and onTouchEvent, and compared against the
     * long-press timeout on each move.
     */
    long downTime;// 触摸时间
    /**
     * True from the moment touchMove starts a drag until ACTION_UP. While it is true, moves are
     * intercepted even if isTouchMove is false.
     */
    boolean isStartMove;// 开始移动的标识
    OnTouchMove mOnTouchMove;
    /**
     * Edit-mode switch. When it is false and no drag is active, both touch methods fall back to
     * the default ViewGroup handling.
     */
    public boolean isTouchMove;
    public View moveView;// 需要移动的view
    /**
     * Last valid hovered index. On ACTION_UP, the replacement view returned by stopMove is
     * inserted here.
     */
    public int nowMoveIndex;//需要移动到某个位置的index

    /**
     * Values below -1 are clamped to -1, the setting that bans nothing.
     */
    public void setBanIndex(int banIndex) {
        if (banIndex < -1)
            this.banIndex = -1;
        else
            this.banIndex = banIndex;
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Parallel lists rebuilt on every onLayout: entry i holds row i's views and row i's height
     * including vertical margins.
     */
    private List<List<View>> mAllViews = new ArrayList<List<View>>();
    private List<Integer> mLineHeight = new ArrayList<Integer>();
    /**
     * Entries are dropped only by the removeView override, so they otherwise outlive layout passes
     * and let later passes animate.
     */
    private Map<View, ViewStatus> mapViewStauts = new HashMap();// 保存每个View的位置和动画状态
    /**
     * Keys are inserted top to bottom, and findChildIndex's row walk depends on that order.
     */
    private Map<Integer, List<View>> mapHeightView = new LinkedHashMap();//每行顶部Y坐标对应该行实际显示的View
    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //父容器建议子节点的尺寸
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        //宽度的测量模式
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        //wrap_content
        int width = 0;//测量 FlowLayout 所有行布局中最长行的宽度
        int height = 0;//测量 FlowLayout 所有行布局中高度和

        //每一行的宽高
        int lineWidth = 0;
        int lineHeight = 0;

        //子view的个数
        int cCount = getChildCount();
        // Every child is measured here and takes row space, GONE ones included, just as in
        // onLayout's row grouping.
        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);

            //测量子View的宽高
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            //子View的外边距
            MarginLayoutParams lp = (MarginLayoutParams) child
                    .getLayoutParams();
            //子View占据的宽度
            int childWidth = child.getMeasuredWidth() + lp.leftMargin
                    + lp.rightMargin;
            //子View占据的高度
            int childHeight = child.getMeasuredHeight() + lp.topMargin
                    + lp.bottomMargin;
            //换行时候
            //加入当前view的宽度之后，当前行的宽度lineWidth > 父容器可以供给的宽度
            if (lineWidth + childWidth > sizeWidth - getPaddingLeft()-getPaddingRight()) {
                //记录到当前行为止最宽的宽度
                width = Math.max(width, lineWidth);
                //累加上一行的高度
                height += lineHeight;
                //换行后以当前view重置新一行的宽度和高度
                lineWidth = childWidth;
                lineHeight = childHeight;
            } else {// 未换行
                //当前行高等于参与高度度量的child最高的高度
                lineHeight = Math.max(lineHeight, childHeight);
                //当前行宽等于childWidth累加的宽度
                lineWidth += childWidth;
            }
            // 特殊情况，View是最后一个了，直接比较lineWidth和width
            if (i == cCount - 1) {
                width = Math.max(lineWidth, width);
                //高度累加
                height += lineHeight;
            }
        }
        Log.e("TAG","sizeWidth = "+sizeWidth);
        Log.e("TAG","sizeHeight = "+sizeHeight);
        // Padding is added only to the computed size; in EXACTLY mode the spec size is used as is.
        // Example: rows 120 and 90 wide and 40 and 30 tall, with padding 8 on every side, in
        // AT_MOST mode give 136 x 86.
        setMeasuredDimension(
                //当 modeWidth == MeasureSpec.EXACTLY 时，width取sizeWidth；否则为计算width
                (modeWidth == MeasureSpec.EXACTLY) ? sizeWidth : width
                        + getPaddingLeft() + getPaddingRight(),
                //同理，当 modeHeight == MeasureSpec.EXACTLY 时，height取sizeHeight；否则为计算height
                (modeHeight == MeasureSpec.EXACTLY) ? sizeHeight : height
                        + getPaddingTop() + getPaddingBottom());

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Row bookkeeping starts empty on each pass, while mapViewStauts is kept so views placed
        // before can animate from their old spot.
        mAllViews.clear();
        mLineHeight.clear();
        mapHeightView.clear();
        // Rows break against getWidth() here but against the spec size in onMeasure; both subtract
        // horizontal padding.
        final int width = getWidth();
        int lineWidth = 0;
        int lineHeight = 0;
        // 存储一行的View
        List<View> lineViews = new ArrayList<View>();

        int cCount = getChildCount();

        // 遍历所有的孩子
        for (int i = 0; i < cCount; i++)
        {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child
                    .getLayoutParams();
            //子View的宽度
            int childWidth = child.getMeasuredWidth();
            //子View的高度
            int childHeight = child.getMeasuredHeight();
            //加入当前view的宽度之后，当前行的宽度lineWidth > 父容器可以供给的宽度
            // 如果已经需要换行
            if (lineWidth + childWidth+ lp.leftMargin + lp.rightMargin > width - getPaddingLeft()-getPaddingRight())
            {
                // 记录LineHeight
                mLineHeight.add(lineHeight);
                // 记录当前行的Views
                mAllViews.add(lineViews);
                // 重置我们的行宽和行高
                lineHeight = childHeight + lp.topMargin + lp.bottomMargin;
                // Zeroed rather than seeded with the child, because the addition just below runs
                // in both branches. When the very first child alone overflows, this branch first
                // records an empty row of height 0.
                lineWidth = 0;
                // 重置我们的View集合
                lineViews = new ArrayList<View>();
            }
            lineWidth += childWidth + lp.leftMargin + lp.rightMargin;
            lineHeight = Math.max(lineHeight, childHeight + lp.topMargin
                    + lp.bottomMargin);
            lineViews.add(child);
        }
        // 处理最后一行
        mLineHeight.add(lineHeight);
        // The last row is always added, so with no children mAllViews holds one empty row.
        mAllViews.add(lineViews);

        //设置子View的位置
        int left = getPaddingLeft();//子View的相对父容器的左边坐标
        int top = getPaddingTop();//子View的相对父容器的顶部坐标
        //行数
        int lineNums = mAllViews.size();

        for (int i = 0; i < lineNums; i++) {
            //当前行的所有view
            lineViews = mAllViews.get(i);
            //当前行的最大高度
            lineHeight = mLineHeight.get(i);

            //遍历当前行的所有view
            for (int j = 0; j < lineViews.size(); j++) {
                View child = lineViews.get(j);
                //gone的状态不参与摆放
                if (child.getVisibility() == View.GONE) {
                    // A GONE child gets no position, no ViewStatus update and no mapHeightView
                    // entry, so findChildIndex never returns it.
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

                //计算view的左值
                int cl = left + lp.leftMargin;
                //计算view的上值
                int ct = top + lp.topMargin;

                // Each view is laid out at (0,0) at its measured size and positioned through
                // setX/setY. The first placement snaps; later placements animate from the current
                // position.
                if (mapViewStauts.get(child) != null && !mapViewStauts.get(child).isFirstLayout) {
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                    moveChild(child, cl, ct, true);
                } else {
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                    moveChild(child, cl, ct, false);
                    if (mapViewStauts.get(child) == null) {
                        mapViewStauts.put(child, new ViewStatus());
                    }
                    mapViewStauts.get(child).isFirstLayout = false;
                }
                //记录每行顶部Y坐标对应的View，供 findChildIndex 使用
                if (mapHeightView.get(top) == null) {
                    mapHeightView.put(top, new ArrayList<View>());
                }
                mapHeightView.get(top).add(child);
                if (mapViewStauts.get(child) == null) {
                    mapViewStauts.put(child, new ViewStatus());
                }
                // Written after moveChild, so inside moveChild the status still holds the previous
                // target, which is what its no-change check compares against.
                mapViewStauts.get(child).x = cl;
                mapViewStauts.get(child).y = ct;
                //单个View摆放完成后，View的边坐标需要向右移动
                left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            }
            //每一行摆放完成之后，左坐标需要向左回到最初始的位置
            left = getPaddingLeft();
            //每一行的最高点的坐标进行累加
            top += lineHeight;
        }
    }

    /**
     * Drag callbacks: onStartMoveView and stopMove may return a replacement view, and onMove
     * receives each move's coordinates; the boolean onMove returns is not read here.
     */
    public static interface OnTouchMove {
        /**
         * 开始移动view
         *
         * @return 返回null则继续移动原来的view，否则用返回的view替换
         */
        View onStartMoveView(View child);

        /**
         * 让view停止移动了，返回新创建的可以添加进来的view
         */
        View stopMove(View child);

        /**
         * 用户移动中
         */
        boolean onMove(float x, float y);
    }

    /**
     * 移动当前view到指定的位置
     *
     * @param child  需要移动的view
     * @param x      x坐标
     * @param y      y坐标
     * @param isAnim 是否使用动画移动
     */
    public void moveChild(final View child, float x, final float y, boolean isAnim) {

        // Only a view that has animated before has status.anim. For such a view, a call whose
        // target equals the previous target returns without restarting the running animation;
        // otherwise the old animation is cancelled before a new one starts.
        ViewStatus status = mapViewStauts.get(child);
        if (status != null && status.anim != null && status.anim instanceof AnimatorSet) {
            AnimatorSet anim = status.anim;
            //目标位置没有变化，不需要重走动画
            if (status.x == (int) x && status.y == (int) y) {
                return;
            }
            anim.cancel();
        }
        // The animated path writes to status, so it needs an existing ViewStatus. onLayout passes
        // true only when one exists.
        if (isAnim) {
            // Starts from the view's current x/y, including a spot mid-animation, and reaches the
            // target after ANIM_TIME (200 ms).
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(child, "x", child.getX(), x);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(child, "y", child.getY(), y);
            AnimatorSet set = new AnimatorSet();
            set.play(animatorX).with(animatorY);
            set.setDuration(ANIM_TIME);
            set.start();
            status.anim = set;
        } else {
            // Snaps with no animation; this is used for a view's first placement, when it may not
            // have a ViewStatus yet.
            child.setX(x);
            child.setY(y);
        }


    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Margin params are required because onMeasure and onLayout cast every child's params to
        // MarginLayoutParams.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void removeView(View child) {
        // Dropping the status makes a re-added view count as new, so its next layout snaps it into
        // place instead of animating it.
        mapViewStauts.remove(child);
        super.removeView(child);
    }

    /**
     * x and y hold the last target onLayout gave the view; isFirstLayout turns false after its
     * first placement.
     */
    class ViewStatus {
        public AnimatorSet anim;
        public int x, y;
        public boolean isFirstLayout = true;
    }

    /**
     * 通过传进的坐标判断位置
     *
     * @param x 触摸x坐标
     * @param y 触摸y坐标
     * @return 坐标所在子View的index，不在任何子View中时返回-1
     */
    public int findChildIndex(int x, int y) {
        int indexAll = 0;//这个是当前View在全部View里面的index
        Integer keyIndex = 0;//PS: LinkedHashMap是可以按照放入顺序存取
        // GONE children are in no row, so the last row is the one that brings the count of
        // placed views to its total.
        int placed = 0;
        for (List<View> row : mapHeightView.values()) {
            placed += row.size();
        }
        // Walks rows top to bottom, keeping the last row whose top is above y and counting views
        // through it. The walk stops at the first row at or below y, or at the last row. Example:
        // rows of 3 and 2 views at tops 0 and 40. For y=50 it picks the row at 40 with indexAll 5,
        // so that row's views get indices 3 and 4. For y=30 it picks the row at 0, giving indices
        // 0 to 2.
        for (Integer key : mapHeightView.keySet()) {
            if (key < y) {
                keyIndex = key;
                //累加所有行的 view个数
                indexAll += mapHeightView.get(keyIndex).size();
                if (indexAll < placed) {
                    continue;
                }
            }
            // If even the first row's top is at or below y, keyIndex stays 0, which matches a row
            // only when the top padding is 0.
            List<View> list = mapHeightView.get(keyIndex);
            // 坐标在第一行上方时没有对应的行
            if (list == null) {
                return -1;
            }

            //indexAll - list.size 去除 遍历前 过去行的view个数
            int index = indexAll - list.size() - 1;

            // Indices count placed views in row order, so they equal child indices only while no
            // child is GONE.
            for (View view : list) {
                index++;
                //没有位置记录的View跳过
                if (mapViewStauts.get(view) == null) {
                    continue;
                }
                int left = mapViewStauts.get(view).x;
                int top = mapViewStauts.get(view).y;

                // The hit test uses the stored target rather than the animated position; its edges
                // are inclusive and margins are excluded.
                if (x >= left && x <= left + view.getMeasuredWidth() && y >= top && y <= top + view.getMeasuredHeight()) {
                    return index;
                }
            }
            // Only the chosen row is tested, so a point in a margin gap or past a row's last view
            // yields -1.
            break;
        }
        return -1;
    }

    /**
     * Intercepting hands the rest of the gesture to onTouchEvent. DOWN is never intercepted, so
     * children still receive taps. A MOVE after the long-press timeout in edit mode is taken, as
     * is any MOVE during a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //前者是判断是否是编辑模式，后者是判断是否是移动模式，如果都不是就默认处理
        if (isTouchMove||isStartMove ) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = System.currentTimeMillis();
                Log.e("dispatchTouchEvent", "MotionEvent.ACTION_DOWN------------------------");
            }else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                if ((System.currentTimeMillis() - downTime) >= ViewConfiguration.getLongPressTimeout() && !isStartMove ) {
                    Log.e("dispatchTouchEvent", "MotionEvent.ACTION_MOVE------------------------");
                    return true;//返回true即拦截这个事件，由当前的ViewGroup的onTouchEvent方法处理
                }else if (isStartMove ) {
                    Log.e("dispatchTouchEvent", "MotionEvent.ACTION_MOVE-----------isStartMove-------------");
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //前者是判断是否是编辑模式，后者是判断是否是移动模式，如果都不是就默认处理
        if (!isTouchMove && !isStartMove ) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();
            //ACTION_DOWN 事件去判断坐标是否在有效View中
            if (findChildIndex((int) event.getX(), (int) event.getY()) >= 0) {
                // Consuming DOWN only when it lands on a child keeps the later events of that
                // gesture coming to this view.
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return touchMove(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Without an OnTouchMove, the drag just ends here and the event goes on to the default
            // handler.
            if (isStartMove ) {
                isStartMove = false;
                if (mOnTouchMove != null) {
                    /**
                     * 让当前移动的view停止移动，
                     * 如果回调返回了新的view，就用它替换移动中的view
                     */
                    View newView = mOnTouchMove.stopMove(moveView);
                    // The replacement goes into the last hovered slot, which is also where
                    // moveView currently sits.
                    if (newView != null) {
                        removeView(moveView);
                        addView(newView, nowMoveIndex);
                    }
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }


    /**
     * Runs for each intercepted or delivered MOVE. The first branch starts a drag once the
     * long-press timeout has passed over an allowed child; afterwards each move retargets the
     * dragged view.
     */
    public boolean touchMove(MotionEvent ev) {
        //触发长按
        if (( System.currentTimeMillis() - downTime ) >= ViewConfiguration.getLongPressTimeout() && !isStartMove &&  (findChildIndex((int) ev.getX(), (int) ev.getY()) > banIndex)) {
            //禁止父容器拦截后续触摸事件
            getParent().requestDisallowInterceptTouchEvent(true);
            //让滑动开启，同时在此过程中不在进来了
            isStartMove = true;
            //根据XY坐标判断在哪个View中
            int index = findChildIndex((int) ev.getX(), (int) ev.getY());
            // Until a move picks another target, the drag ends where it started.
            nowMoveIndex = index;
            // Removing and re-adding at the same index clears the view's ViewStatus, so the next
            // layout snaps it, or its replacement, into its slot.
            moveView = getChildAt(index);
            //移走将要开始移动个View，重新添加上去
            removeView(moveView);
            if (mOnTouchMove != null) {
                //回调返回了view就用它替换，否则仍用原来的view
                View view = mOnTouchMove.onStartMoveView(moveView);
                moveView = view != null ? view : moveView;
            }
            addView(moveView, index);
            return true;

        } else {
            if (isStartMove) {
                if (mOnTouchMove != null) {
                    mOnTouchMove.onMove(ev.getX(), ev.getY());
                }
                if (moveView == null)
                    return false;
                //目标位置不在禁止移动的范围内
                if (findChildIndex((int) ev.getX(), (int) ev.getY()) > banIndex) {
                    //显示要移动到的index
                    nowMoveIndex = findChildIndex((int) ev.getX(), (int) ev.getY());
                    //需要移动的View当前所在的index
                    int oldMoveIndex = findChildIndex((int) moveView.getX(), (int) moveView.getY());
                    // The old index is found from the dragged view's own top-left corner.
                    // Re-inserting the view at the hovered index shifts each view in between by
                    // one: dragging index 4 over index 1 turns children 1 to 3 into 2 to 4.
                    if (nowMoveIndex != oldMoveIndex && nowMoveIndex != -1) {
                        //改变要移动的View在所有的View中的Index即可
                        //其余的View会在重新布局时移动到新位置
                        removeView(moveView);
                        addView(moveView, nowMoveIndex);
                    }
                }
                // Returns true during a drag even over a banned or empty spot, so every move stays
                // consumed here.
                return true;
            }
        }
        return false;
    }

    public void setOnTouchMove(OnTouchMove onTouchMove) {
        this.mOnTouchMove = onTouchMove;
    }


}
