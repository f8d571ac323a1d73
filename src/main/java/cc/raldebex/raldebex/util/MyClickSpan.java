/*
 * Clickable text span that paints its link in the title colour resource with no underline;
 * subclasses supply onClick.
 */
package cc.raldebex.raldebex.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import cc.raldebex.raldebex.R;

/** A link in the app's title colour, without underline. */
public abstract class MyClickSpan extends ClickableSpan {
    /**
     * Kept so the colour can be resolved on each draw.
     */
    private final Context context;

    public MyClickSpan(Context context) {
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ContextCompat.getColor(context, R.color.title_color));
        ds.setUnderlineText(false);
    }
}
