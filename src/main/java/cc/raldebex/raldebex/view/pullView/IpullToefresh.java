package cc.raldebex.raldebex.view.pullView;

import android.view.MotionEvent;

/**
 * Hooks through which the inner list of a pull view hands its touches and over-scrolls to
 * PullToRefreshView.
 */
public interface IpullToefresh {
    void overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                      int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);

    boolean onTouch(MotionEvent event);

    boolean isClick();

    void onScroll();
}
