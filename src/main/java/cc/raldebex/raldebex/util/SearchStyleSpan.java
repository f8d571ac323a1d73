package cc.raldebex.raldebex.util;

import android.text.TextPaint;
import android.text.style.StyleSpan;

/** A StyleSpan that also draws the text in the highlight colour. */
public class SearchStyleSpan extends StyleSpan {
    private static final int HIGHLIGHT = 0xFFFF5A00;

    public SearchStyleSpan(int style) {
        super(style);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(HIGHLIGHT);
    }
}
