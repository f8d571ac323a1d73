/*
 * A horizontal scroll view that, after normal measuring, measures its first child again at exactly
 * the available width whenever the child is narrower, so a short row of tabs stretches across the
 * whole view. Apps targeting M or later subtract the child's margins as well as padding.
 */
package cc.raldebex.raldebex.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

public class TabHorizontalScrollView extends HorizontalScrollView {


    public TabHorizontalScrollView(Context context) {
        super(context);

    }

    public TabHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            // The cast relies on HorizontalScrollView, a FrameLayout, giving its children
            // FrameLayout params.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child
                    .getLayoutParams();
            int widthUsed = 0;
            int heightUsed = 0;
            final int targetSdkVersion = getContext().getApplicationInfo().targetSdkVersion;
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // Padding plus the child's margins
                widthUsed = getPaddingLeft() + getPaddingRight()
                        + lp.leftMargin + lp.rightMargin;
                heightUsed = getPaddingTop() + getPaddingBottom() + lp.topMargin
                        + lp.bottomMargin;
            } else {
                // Padding only
                widthUsed = getPaddingLeft() + getPaddingRight();
                heightUsed = getPaddingTop() + getPaddingBottom();
            }
            int width = getMeasuredWidth() - widthUsed;
            // Stretch a child narrower than the available width to fill it
            if (child.getMeasuredWidth() < width) {
                // Example: view 1080 wide with 20px padding each side and an 800px child gives an
                // exact 1040px width; the height spec is derived from the parent's spec, the used
                // height and the child's own height param.
                final int widthSpec = MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY);
                final int heightSpec = getChildMeasureSpec(heightMeasureSpec,
                        heightUsed, lp.height);
                child.measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
