/*
 * Live-room chat message turned into display text by getRoomText. Type "2" gives a welcome line
 * with the nickname, and type "1" gives the coloured nickname, then ": ", then the content. Any
 * other type, null included, returns the raw content. The colour is read through
 * MainApplication.appContext, which must be set before type "1" messages are shown.
 */
package cc.raldebex.raldebex.model.im;

import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.application.MainApplication;

import java.io.Serializable;

public class ImMessage implements Serializable {
    public String type;
    public String content;
    public String user_id;
    public String nickname;
    public String photo;
    public String Count;

    public CharSequence getRoomText() {
        if ("2".equals(type)) {
            return "欢迎 " + nickname + " 进入直播间";
        }
        if (!"1".equals(type)) {
            return content;
        }
        // A null nickname or content becomes empty here, so the span always covers the whole name
        // and never a missing one.
        SpannableStringBuilder text = new SpannableStringBuilder(nickname == null ? "" : nickname);
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainApplication.appContext, R.color.title_color)),
                0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text.append(": ").append(content == null ? "" : content);
    }
}
