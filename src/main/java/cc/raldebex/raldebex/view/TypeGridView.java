/*
 * A grid that measures with an AT_MOST height far above any screen size, so it reports the full
 * height of all its rows instead of scrolling them itself.
 */
package cc.raldebex.raldebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class TypeGridView extends GridView {

    public TypeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度不限，展开全部内容
        int expandSpec = MeasureSpec.makeMeasureSpec(536870911,MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
