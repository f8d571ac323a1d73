/*
 * Lists replies other users have made to the signed-in user's comments, loads them from the server
 * a page at a time, and lets the user open a thread, open the source content, or reply.
 * initViewDate resets page to 0 and calls netData. netData increments page before each request,
 * then either replaces the list (page 1) or appends to it, and tells the adapter methods getCount
 * and getView to redraw. Tapping a row's reply button stores that comment in replyComments and
 * opens an input dialog through showInputDiloag. The dialog's send callback passes the stored
 * comment to netSendComment, which builds the reply request from the comment's ids.
 */
package cc.raldebex.raldebex.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.ArticleDetailsActivity;
import cc.raldebex.raldebex.activity.CommentDetailsActivity;
import cc.raldebex.raldebex.activity.VideoDetailsActivity;
import cc.raldebex.raldebex.activity.VideotapeDetailsActivity;
import cc.raldebex.raldebex.base.BaseTitleListActivity2;
import cc.raldebex.raldebex.dialog.ImageDialgo;
import cc.raldebex.raldebex.dialog.InputCommentDialog;
import cc.raldebex.raldebex.model.Comment;
import cc.raldebex.raldebex.model.ResultData;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.Flowable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyMessageActivity extends BaseTitleListActivity2 {

    /**
     * Backing data for getCount and getView; it stays null until the first successful response and
     * is cleared only when page 1 arrives.
     */
    List<Comment> listComment;


    @Override
    protected void initViewDate() {
        super.initViewDate();
        setTitleDate("我的消息");
        setDivider(DensityUtil.dip2px(this, 1), getResources().getColor(R.color.diving));
        setRefresh(true);
        setLoad(true);
        // netData increments page before requesting, so starting at 0 makes the first request ask
        // for page 1.
        page = 0;
        // The reply flag in the stored user info is set to 0 and persisted here and again in
        // onDestroy, so it is 0 both after opening and after leaving the screen.
        SPUserDate.getUserInfo().is_reply = 0;
        SPUserDate.save();
        netData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SPUserDate.getUserInfo().is_reply = 0;
        SPUserDate.save();
    }

    @Override
    public int getCount() {
        if (listComment == null) return 0;
        else return listComment.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are recycled, so every lookup, text and tag below is set again for each
        // position, not only when a row is inflated.
        if (convertView == null) convertView = LayoutInflater.from(this).inflate(R.layout.item_activity_message_comment, null);

        SimpleDraweeView ivHead = convertView.findViewById(R.id.ivHead);
        TextView tvUserName = convertView.findViewById(R.id.tvUserName);
        TextView tvTime = convertView.findViewById(R.id.tvTime);
        TextView tvComment = convertView.findViewById(R.id.tvComment);
        TextView tvCommentReply = convertView.findViewById(R.id.tvCommentReply);
        TextView tvCommentSource = convertView.findViewById(R.id.tvCommentSource);
        TextView btnReply = convertView.findViewById(R.id.btnReply);

        final Comment comment = listComment.get(position);
        ivHead.setImageURI(comment.photo);
        tvUserName.setText(Comment.nameSplicing(this,
                comment.from_nickname,
                null, null,
                "回复了您的评论"));
        tvCommentReply.setText(comment.content);
        tvComment.setText(comment.m_content);
        // _time is in seconds and becomes milliseconds by appending three zeros to its text, e.g.
        // "12" becomes 12000.
        tvTime.setText(
                getTimeString(
                        Long.parseLong(comment._time + "000")
                )
        );
        if (comment.compose != null) {
            tvCommentSource.setText("- 来自 " + comment.getComposeTypeName() + "  " + comment.compose.title);
        } else {
            tvCommentSource.setText("");
        }

        // Each clickable view carries its data as a tag, and its listener reads the clicked view's
        // tag rather than the loop variable.
        convertView.setTag(comment.comment_id);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = (String) v.getTag();
                CommentDetailsActivity.startAction(MyMessageActivity.this, id);
            }
        });
        tvCommentSource.setTag(comment);
        tvCommentSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Comment comment = (Comment) v.getTag();
                // Opening the source needs both compose and its id. compose_type then picks the
                // screen: "1" opens an article, "2" a video, "4" a videotape. "3" and any other
                // value do nothing.
                if (comment.compose == null || comment.compose.id == null) {
                    return;
                } else if ("1".equals(comment.compose_type)) {
                    ArticleDetailsActivity.startAction(MyMessageActivity.this, comment.getCompose_id(), null);
                } else if ("2".equals(comment.compose_type)) {
                    VideoDetailsActivity.startAction(MyMessageActivity.this, comment.getCompose_id(), null);
                } else if ("3".equals(comment.compose_type)) {

                } else if ("4".equals(comment.compose_type)) {
                    VideotapeDetailsActivity.startAction(MyMessageActivity.this, comment.getCompose_id(), null);
                }
            }
        });
        btnReply.setTag(comment);
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replyComments is shared with the send callback built in showInputDiloag, which
                // reads the field when the user sends.
                replyComments = (Comment) v.getTag();
                showInputDiloag("回复 @" + replyComments.from_nickname);
            }
        });

        return convertView;
    }

    public String getTimeString(long time) {
        // Buckets how old a millisecond timestamp is. Under 10 minutes shows one text, under an
        // hour another. Up to 24 hours shows whole hours, truncated, so 5.5 h gives "5小时前".
        // Anything older shows a yyyy-MM-dd HH:mm date in the default time zone.
        long elapsed = System.currentTimeMillis() - time;
        String timeString;
        if (elapsed < 10 * 60 * 1000) {
            timeString = "刚刚";
        } else if (elapsed < 60 * 60 * 1000) {
            timeString = "1小时内";
        } else if (elapsed <= 24 * 60 * 60 * 1000) {
            timeString = (int) (elapsed / 1000 / 60 / 60) + "小时前";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            timeString = sdf.format(new Date(time));
        }
        return timeString;
    }

    Comment replyComments = null;

    public void showInputDiloag(String hint) {
        // Replying needs a signed-in user with a non-empty phone; otherwise the login prompt or
        // the bind-phone dialog appears and no input dialog opens.
        if (showLoginDialog()) return;
        if(SPUserDate.getUserInfo().phone==null||"".equals(SPUserDate.getUserInfo().phone)){
            showBindPhoneDialog();
            return;
        }
        InputCommentDialog dialog = new InputCommentDialog();
        dialog.setCommentHint(hint);
        dialog.setOnSendCommentListener(new InputCommentDialog.onSendCommentListener() {
            @Override
            public void sendComment(String content) {
                netSendComment(content, replyComments);
            }
        });
        dialog.show(getSupportFragmentManager(), "inputCommentDialog");
    }

    /**
     * 显示绑定手机对话框
     */
    public void showBindPhoneDialog() {
        ImageDialgo.Builder builder = new ImageDialgo.Builder(MyMessageActivity.this);
        builder.setTitle("您尚未绑定手机\n请去绑定手机再来评论吧");
        builder.setResImage(R.mipmap.image_dialog_not_login);
        // The positive button only cancels. The negative button opens ChangePhoneNewActivity with
        // a title extra and then cancels the dialog.
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
            }
        });
        builder.setNegativeButton("立即绑定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent(MyMessageActivity.this, ChangePhoneNewActivity.class);
                intent.putExtra("title", "绑定手机号码");
                startActivity(intent);
                dialogInterface.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    public void netData() {
        if (showLoginDialog()) return;
        // The full-screen loading view appears only while the list is empty, so refresh and
        // load-more keep showing the existing rows.
        if (listComment == null || listComment.size() == 0)
            mErrorViewUtil.showLoadding();
        Flowable<ResultData<ArrayList<Comment>>> flowable = HttpManage.createApi().my_comment_reply(SPUserDate.getUserInfo().token, ++page);
        HttpManage.request(flowable, this, false, new HttpManage.ResultListener<ArrayList<Comment>>() {
            @Override
            public void success(ArrayList<Comment> comments) {
                // A null body is handled like a data error, with code 0.
                if (comments == null) {
                    error(0, null);
                    return;
                }
                if (listComment == null) listComment = new ArrayList<>();
                // Page 1 replaces the list and ends the refresh animation; later pages append and
                // end load-more instead.
                if (page == 1) listComment.clear();
                listComment.addAll(comments);
                if (page == 1) finishRefresh(true);
                else finishLoadMore(true);
                if (listComment == null || listComment.size() == 0)
                    mErrorViewUtil.showError(getString(R.string.data_error));
                else mErrorViewUtil.close();
                notifyDataSetChanged();
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                // The error view is shown only over an empty list. Code 0 gets the data-error
                // text; any other code gets the network-error text and icon.
                if (listComment == null || listComment.size() == 0)
                    if (errorCode == 0)
                        mErrorViewUtil.showError(getString(R.string.data_error));
                    else mErrorViewUtil.showError(getString(R.string.data_net_error), R.mipmap.icon_no_network);
                if (page == 1) finishRefresh(false);
                else {
                    finishLoadMore(false);
                    // the failed page is asked for again next time
                    page--;
                }
            }
        });
    }

    /**
     * 提交评论
     */
    public void netSendComment(String content, Comment comment) {
        String compose_type = comment.compose_type;
        String compose_id = comment.getCompose_id();
        // If the target's comment_id is "0", its own id is sent as comment_id with status "0";
        // otherwise its comment_id is sent with status "1". comment_reply_id is always the
        // target's own id. For example, id 7 with comment_id 3 sends 3, "1", 7.
        String comment_id = "0".equals(comment.comment_id) ? comment.id : comment.comment_id;
        String comment_status = "0".equals(comment.comment_id) ? "0" : "1";
        String comment_reply_id = comment.id;
        String comment_from_id = comment.from_userid;
        Flowable<ResultData<Comment>> flowable = HttpManage.createApi()
                .w_comm("r", compose_type, compose_id, content, SPUserDate.getUserInfo().token,
                        comment_id, comment_status, comment_reply_id, comment_from_id);
        showDialog("正在提交");
        HttpManage.request(flowable, this, true, new HttpManage.ResultListener<Comment>() {
            @Override
            public void success(Comment comment) {
                cancelDialog();
                // A success callback with a null comment still reports failure, and in neither
                // case is the list changed.
                if (comment != null) {
                    showToast("回复成功");
                } else {
                    showToast("回复失败");
                }
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                cancelDialog();
            }
        });
    }
}
