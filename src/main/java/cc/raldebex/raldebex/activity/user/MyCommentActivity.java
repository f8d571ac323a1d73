/*
 * Pages through the signed-in user's own comments and shows each one with avatar, nickname,
 * relative time, text and the item it was made on. Tapping a row opens that comment's details, and
 * tapping the source line opens the article, video or recorded-video detail screen chosen by
 * compose_type. netData raises page before each request. A page of 1 replaces the list and later
 * pages append. A failed load-more lowers page again, so the next call retries it.
 */
package cc.raldebex.raldebex.activity.user;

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
import cc.raldebex.raldebex.model.Comment;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyCommentActivity extends BaseTitleListActivity2 {
    /**
     * Stays null until the first successful load; getCount treats null as no rows.
     */
    List<Comment> listComment;

    @Override
    protected void initViewDate() {
        super.initViewDate();
        setTitleDate("我的评论");
        setDivider(1, getResources().getColor(R.color.diving));

        // Both pull-to-refresh and load-more are enabled for this list.
        setRefresh(true);
        setLoad(true);

        // Starting at 0 makes the first request ask for page 1, which replaces the list.
        page = 0;
        netData();
    }

    @Override
    public int getCount() {
        if (listComment == null) {
            return 0;
        } else {
            return listComment.size();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(this).inflate(R.layout.item_activity_my_comment, null);
        }
        SimpleDraweeView ivHead = view.findViewById(R.id.ivHead);
        TextView tvUserName = view.findViewById(R.id.tvUserName);
        TextView tvTime = view.findViewById(R.id.tvTime);
        TextView tvComment = view.findViewById(R.id.tvComment);
        TextView tvCommentSource = view.findViewById(R.id.tvCommentSource);
        Comment comment = listComment.get(position);

        ivHead.setImageURI(comment.photo);
        tvUserName.setText(comment.from_nickname);
        tvComment.setText(comment.content);
        // _time holds seconds; appending "000" to its text multiplies it by 1000, so "1600000000"
        // becomes 1600000000000 milliseconds.
        tvTime.setText(getTimeString(Long.parseLong(comment._time + "000")));

        // Without a compose object the source line is left blank.
        if (comment.compose != null) {
            tvCommentSource.setText("- 来自 " + comment.getComposeTypeName() + "  " + comment.compose.title);
        } else {
            tvCommentSource.setText("");
        }

        view.setTag(comment);
        // A row tap opens the details of the comment stored in the row's tag.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Comment comment = (Comment) view.getTag();
                CommentDetailsActivity.startAction(MyCommentActivity.this,
                        comment.id);
            }
        });

        tvCommentSource.setTag(comment);
        tvCommentSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Comment comment = (Comment) view.getTag();
                // compose_type "1" opens an article, "2" a video and "4" a recorded video; "3" and
                // any other value do nothing, and the literal-first equals keeps a null type
                // harmless.
                if ("1".equals(comment.compose_type)) {
                    ArticleDetailsActivity.startAction(MyCommentActivity.this,
                            comment.getCompose_id(), null);
                } else if ("2".equals(comment.compose_type)) {
                    VideoDetailsActivity.startAction(MyCommentActivity.this,
                            comment.getCompose_id(), null);
                } else if ("3".equals(comment.compose_type)) {
                } else if ("4".equals(comment.compose_type)) {
                    VideotapeDetailsActivity.startAction(MyCommentActivity.this,
                            comment.getCompose_id(), null);
                }
            }
        });
        return view;
    }


    /**
     * 根据毫秒时间戳得到相应的时间
     */
    public String getTimeString(long timestamp) {

        // Buckets by age: under 10 minutes gives "刚刚", under an hour gives "1小时内", and up to 24
        // hours gives whole hours rounded down, so 3h40m gives "3小时前". Older times get a full
        // date; a future timestamp has negative elapsed time and also gives "刚刚".
        long elapsed = System.currentTimeMillis() - timestamp;

        if (elapsed < 1000 * 60 * 10) {
            return "刚刚";
        } else if (elapsed < 1000 * 60 * 60) {
            return "1小时内";
        } else if (elapsed <= 1000 * 60 * 60 * 24) {
            return (int) (elapsed / 1000 / 60 / 60) + "小时前";
        } else {
            // Formatted in the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            return simpleDateFormat.format(new Date(timestamp));
        }
    }


    @Override
    public void netData() {

        // Nothing is requested when showLoginDialog returns true.
        if (showLoginDialog()) {
            return;
        }
        // The loading view appears only while no comments are listed.
        if (listComment == null || listComment.size() == 0) {
            mErrorViewUtil.showLoadding();
        }

        String token = SPUserDate.getUserInfo().token;

        // page is advanced before the request is sent; a failed load-more steps it back, so the
        // next call asks for the failed page again.
        HttpManage.request(HttpManage.createApi().my_comment(token, ++page), this,
                false,
                new HttpManage.ResultListener<ArrayList<Comment>>() {
                    @Override
                    public void success(ArrayList<Comment> comments) {

                        // A null body is handled as error type 0, shown with the generic data
                        // message when nothing is listed.
                        if (comments == null) {
                            error(0, null);
                            return;
                        }

                        if (listComment == null) {
                            listComment = new ArrayList<>();
                        }

                        // Page 1 replaces the comments; later pages append to them.
                        if (page == 1) {
                            listComment.clear();
                        }

                        listComment.addAll(comments);

                        if (page == 1) {
                            finishRefresh(true);
                        } else {
                            finishLoadMore(true);
                        }

                        // An empty first page shows the data_error message instead of an empty
                        // list.
                        if (listComment == null || listComment.size() == 0) {
                            mErrorViewUtil.showError(getString(R.string.data_error));
                        } else {
                            mErrorViewUtil.close();
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void error(int errorType, String result) {
                        // Errors replace the view only when nothing is listed; type 0 gets the
                        // data message, and other types get the network error with its icon.
                        if (listComment == null || listComment.size() == 0) {
                            if (errorType == 0) {
                                mErrorViewUtil.showError(getString(R.string.data_error));
                            } else {
                                mErrorViewUtil.showError(getString(R.string.data_net_error),
                                        R.mipmap.icon_no_network);
                            }
                        }
                        // A failed refresh keeps page at 1 and only closes the refresh state.
                        if (page == 1) {
                            finishRefresh(false);
                        } else {
                            finishLoadMore(false);
                            // the failed page is asked for again next time
                            page--;
                        }
                    }
                }
        );
    }
}
