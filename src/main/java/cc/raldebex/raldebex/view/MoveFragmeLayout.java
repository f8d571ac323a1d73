/*
 * A frame that lets the user drag its first child to the right and then either snaps it back or
 * slides it off screen and calls OnMoveClose. onInterceptTouchEvent takes a gesture from the
 * children once rightward travel passes 30px, exceeds vertical travel and no descendant under the
 * touch-down point can scroll left. onTouchEvent then moves the child by that distance and, on
 * release, picks close or snap-back from how far it went. The start, distance and isMove fields
 * are shared by both handlers and reset on each ACTION_DOWN, and closeMove/openMove switch
 * dragging off and on.
 */
package cc.raldebex.raldebex.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cc.raldebex.raldebex.util.DensityUtil;

public class MoveFragmeLayout extends FrameLayout {

    public MoveFragmeLayout(Context context) {
        super(context);
    }

    public MoveFragmeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoveFragmeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lowered whenever the finger moves left of it, so distanceX is measured from the leftmost
     * point reached. Example: down at 100, move to 80 makes it 80, then a move to 120 gives a
     * distance of 40.
     */
    private float startX;

    public final float getStartX() {
        return startX;
    }

    public final void setStartX(float startX ) {
        this.startX = startX;
    }


    private float startY;

    public final float getStartY() {
        return startY;
    }

    public final void setStartY(float startY) {
        this.startY = startY;
    }



    private float endX;

    public final float getEndX() {
        return endX;
    }

    public final void setEndX(float endX ) {
        this.endX = endX;
    }



    private float endY;

    public final float getEndY() {
        return endY;
    }

    public final void setEndY(float endY ) {
        this.endY = endY;
    }




    private float distanceX;

    public final float getDistanceX() {
        return distanceX;
    }

    public final void setDistanceX(float distanceX ) {
        this.distanceX = distanceX;
    }


    private float distanceY;

    public final float getDistanceY() {
        return distanceY;
    }

    public final void setDistanceY(float distanceY ) {
        this.distanceY = distanceY;
    }



    private boolean isMove;

    public final boolean isMove() {
        return isMove;
    }

    public final void setMove(boolean isMove ) {
        this.isMove = isMove;
    }

    private boolean isOpenMove = true;

    public final boolean isOpenMove() {
        return isOpenMove;
    }

    public final void setOpenMove(boolean isOpenMove ) {
        this.isOpenMove = isOpenMove;
    }


    /**
     * Overwritten with getChildAt(0) on every ACTION_DOWN, so a value from setChildView lasts only
     * until the next touch.
     */
    private View childView;

    public final View getChildView() {
        return childView;
    }

    public final void setChildView(View childView ) {
        this.childView = childView;
    }

    private OnMoveClose onMoveClose;

    public final OnMoveClose getOnMoveClose() {
        return onMoveClose;
    }

    public final void setOnMoveClose(OnMoveClose onMoveClose) {
        this.onMoveClose = onMoveClose;
    }



    public final void closeMove() {
        this.isOpenMove = false;
    }

    public final void openMove() {
        this.isOpenMove = true;
    }


    /**
     * Each non-null event is logged, then dispatch is left to FrameLayout unchanged.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev!=null){
            Log.e("ev","");
            switch(ev.getAction()){
                case MotionEvent.ACTION_DOWN:
                              break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE: break;
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE && this.isOpenMove) {
            float x = event.getX();
            float y = event.getY();
            if(x < this.startX) {
                this.startX = x;
            }

            this.distanceX = x - this.startX;
            this.distanceY = Math.abs(y - this.startY);
            if(this.childView != null) {
                // Checking descendants at the start point lets a horizontally scrolled child keep
                // a rightward swipe that would scroll it back.
                if(x - this.startX > 0.0F && distanceY < distanceX && this.distanceX > 30 && !this.isChildScrollHorizontally(this.childView, this.startX, this.startY)) {
                    this.isMove = true;

                    return true;
                }
            }
        } else if(event.getAction() ==MotionEvent.ACTION_DOWN) {
            this.childView = this.getChildAt(0);
            this.startX = event.getX();
            this.startY = event.getY();

            this.isMove = false;
        } else if(event.getAction() == MotionEvent.ACTION_UP && this.isMove) {
            return true;
        }

        return super.onInterceptTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The 10px threshold here applies when no child consumed the touch and events arrive
        // directly.
        if (event.getAction() == MotionEvent.ACTION_MOVE && this.isOpenMove) {
            this.endX = event.getX();
            this.endY = event.getY();
            if(this.endX < this.startX) {
                this.startX = this.endX;
            }


            this.distanceX = this.endX - this.startX;
            this.distanceY = Math.abs(this.endY - this.startY);
            if(this.childView != null) {
                // An ongoing drag keeps moving even when the distance and direction checks no
                // longer pass.
                if((event.getX() - this.startX > 0.0F &&  distanceY < distanceX && this.distanceX > 10.0F) || this.isMove) {

                    if(!this.isChildScrollHorizontally(this.childView, this.startX, this.startY)) {

                        this.isMove = true;
                        // The child's left edge is set to the drag distance, which assumes it
                        // rests at x 0.
                        this.childView.setX(this.distanceX);
                        return true;
                    }
                }
            }
        } else if(event.getAction() ==MotionEvent.ACTION_UP) {
            if(this.isMove) {
                this.isMove = false;

                // Closes when the drag reached at least a fifth of the screen width. Example:
                // width 1080 and distance 216 give 5.0 and close; distance 200 gives 5.4 and snaps
                // back.
                this.moveAnim(DensityUtil.getScreenWidth((Activity) this.getContext()) / this.distanceX <= 5.0F);
                return true;
            }
        } else if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // Claiming the down event makes this layout receive the following move and up events
            // when no child took the touch.
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Searches depth-first through children that contain the point, converting it into each
     * child's coordinates by subtracting its x and y; canScrollHorizontally(-1) is true when the
     * child can still scroll toward its left.
     */
    public final boolean isChildScrollHorizontally(View rootView, float rx, float ry) {
        if(rootView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)rootView;
            for(int i = 0, childCount = vg.getChildCount(); i <= childCount; ++i) {
                View childView = vg.getChildAt(i);
                if(childView == null){
                    continue;}

                if(this.isWithinView(childView, rx, ry)) {


                    boolean childScrollHorizontally = childView.canScrollHorizontally(-1);

                    if(!childScrollHorizontally && childView instanceof ViewGroup) {
                        childScrollHorizontally = this.isChildScrollHorizontally(childView, rx - childView.getX(), ry - childView.getY());
                    }
                    if(childScrollHorizontally) {
                        return childScrollHorizontally;
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * The bounds are inclusive and use getX/getY, so translation is counted.
     */
    public final boolean isWithinView(View childView, float rx, float ry) {
        return rx >= childView.getX() && ry >= childView.getY() && rx <= childView.getX() + childView.getWidth() && ry <= childView.getY() + childView.getHeight();
    }

    public final void moveAnim(boolean isClose) {
        final int screenWidth = DensityUtil.getScreenWidth((Activity)this.getContext());
        // The default animation returns the child from distanceX to 0 in 300ms; in the close case
        // it is replaced by a slide to the screen width with no explicit duration, so
        // ValueAnimator's default applies.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.childView, "x", this.distanceX, 0.0F);
        animator.setDuration(300L);
        if(isClose) {
            animator = ObjectAnimator.ofFloat(this.childView, "x", this.distanceX, screenWidth);
            animator.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animator) {
                }

                public void onAnimationRepeat(Animator animator) {
                }

                public void onAnimationCancel(Animator animator) {
                }

                // close is called only when the slide-off ends, not when the animation starts.
                public void onAnimationEnd(Animator animator) {
                    if(MoveFragmeLayout.this.getOnMoveClose() != null) {
                        MoveFragmeLayout.this.getOnMoveClose().close();
                    }

                }
            });
        }

        animator.start();
    }

    public interface OnMoveClose {
        void close();
    }



}
