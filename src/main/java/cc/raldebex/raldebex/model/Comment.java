/*
 * Comment or reply from the comment answers, with helpers that format names and show or toggle its
 * zan state. Gson fills the public fields. queryIsZan then overlays the locally stored flags
 * across the whole children tree, and the click listener flips a flag and stores it. Both paths
 * pick the table by comment_id: "0" uses CommentZan and any other value uses CommentReplyZan,
 * always through the per-user session.
 */
package cc.raldebex.raldebex.model;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RadioButton;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.db.greendao.DBUtil;
import cc.raldebex.raldebex.db.greendao.DaoSession;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import java.util.List;

public class Comment {
    public String id;
    public String comment_id;
    public String compose_type;
    public String compose_id;
    public Compose compose;
    public String content;
    public String m_content;
    public String _time;
    public String c_time;
    public String photo;
    public String from_photo;
    public String from_nickname;
    public String to_nickname;
    public String from_userid;
    public String reply_type;
    public int zan;
    public int count;
    public List<Comment> children;
    public boolean isZan;
    /**
     * Marked transient, so Java serialization and Gson both skip it, and the child-to-parent link
     * is never written out.
     */
    public transient Comment commentParent;

    public static class Compose {
        public String id;
        public String title;
    }

    public String getCompose_id() {
        // Prefers the flat compose_id, then the nested compose object's id, and gives null when
        // both are missing.
        return compose_id != null ? compose_id : compose == null ? null : compose.id;
    }

    public String getComposeTypeName() {
        // Fixed labels for the compose_type codes 1, 2 and 4; any other code, null included, gives
        // an empty string.
        if ("1".equals(compose_type)) return "资讯";
        if ("2".equals(compose_type)) return "视频";
        if ("4".equals(compose_type)) return "录像";
        return "";
    }

    // Parts in reading order: from-name, joining word (only with a to-name), to-name, tail; names take the accent colour.
    public static CharSequence nameSplicing(Context context, String... parts) {
        int color = ContextCompat.getColor(context, R.color.title_color);
        // The code visits the indices 0, 2, 1, 3, which puts parts[1] (a coloured name) after
        // parts[2]. For example ("A", "B", " replies ", ": hi") gives "A replies B: hi" with A and
        // B coloured, and ("A", null, " replies ", ": hi") gives "A: hi". Missing or null parts
        // are skipped.
        int[] order = {0, 2, 1, 3};
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i : order) {
            if (i >= parts.length || parts[i] == null || i == 2 && parts[1] == null) continue;
            int start = text.length();
            text.append(parts[i]);
            if (i < 2) {
                text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    private static DaoSession session(Context context) {
        // Picks the session by the logged-in user's id, or by an empty string when nobody is
        // logged in, so DBUtil never receives null.
        String userId = SPUserDate.isLogin() ? SPUserDate.getUserInfo().user_id : null;
        return DBUtil.getInstance(context.getApplicationContext(), userId == null ? "" : userId).mDaoSession;
    }

    public static void queryIsZan(Context context, List<Comment> list) {
        if (list == null) return;
        DaoSession session = session(context);
        for (Comment c : list) {
            // A missing row reads as not zanned, so a comment never clicked shows false.
            if ("0".equals(c.comment_id)) {
                CommentZan z = session.getCommentZanDao().load(c.id);
                c.isZan = z != null && z.getIsZan();
            } else {
                CommentReplyZan z = session.getCommentReplyZanDao().load(c.id);
                c.isZan = z != null && z.getIsZan();
            }
            // Recurses so nested replies get their flags too; a null children list returns at the
            // check above.
            queryIsZan(context, c.children);
        }
    }

    public static class CommentZanClickListenern implements View.OnClickListener {
        private Context context;
        private Comment comment;

        public CommentZanClickListenern(Context context, Comment comment) {
            this.context = context;
            this.comment = comment;
        }

        @Override
        public void onClick(View v) {
            // The flag is flipped before the count moves. For example, zan 5 not zanned becomes
            // isZan true and zan 6, and a second click gives back 5.
            comment.isZan = !comment.isZan;
            comment.zan += comment.isZan ? 1 : -1;
            DaoSession session = session(context);
            if ("0".equals(comment.comment_id)) {
                // insertOrReplace keeps one row per comment id holding only the latest state.
                session.getCommentZanDao().insertOrReplace(new CommentZan(comment.id, comment.isZan));
            } else {
                session.getCommentReplyZanDao().insertOrReplace(new CommentReplyZan(comment.id, comment.isZan));
            }
            // The clicked view has to be a RadioButton; its text and checked state are both
            // refreshed from the model.
            RadioButton button = (RadioButton) v;
            button.setText(comment.zan + "");
            button.setChecked(comment.isZan);
        }
    }
}
