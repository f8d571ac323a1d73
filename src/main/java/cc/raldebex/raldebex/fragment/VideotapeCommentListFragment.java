/*
 * Shows a paged list of comments on one item, either the hot set or the newest set as chosen by
 * the fragment arguments, and lets the user post top-level comments or replies. netData fetches
 * pages from comm_ls, merges them into listComment and posts the server's total through EventBus
 * under COMMENT_COUNT_ACTION. getView draws each comment with up to three inline reply rows via
 * initComment and addReplyComment. Reply buttons store their target in replyComments and
 * replyCommentsParent; showInputDiloag opens the input dialog after login and phone checks, and
 * netSendComment posts the text and inserts the returned comment locally at the front of the
 * matching list.
 */
package cc.raldebex.raldebex.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.CommentDetailsActivity;
import cc.raldebex.raldebex.activity.user.ChangePhoneNewActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.dialog.ImageDialgo;
import cc.raldebex.raldebex.dialog.InputCommentDialog;
import cc.raldebex.raldebex.model.Comment;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.ResultData;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VideotapeCommentListFragment extends BaseListFragment2 {
    /**
     * EventBus action for comment-total messages: posted with the server's count after each loaded
     * page, and with the incremented count after a new top-level comment.
     */
    public static final String COMMENT_COUNT_ACTION = VideotapeCommentListFragment.class.getName() + ".COMMENT_COUNT_ACTION";

    /**
     * Comments gathered across loaded pages; stays null until a page loads or a comment is sent,
     * and is cleared when page 1 reloads.
     */
    List<Comment> listComment;

    TextView tvComment;
    boolean isHot;

    String id;

    /**
     * Parent of the reply target, set only from a reply row's button; the write-comment button
     * clears both target fields.
     */
    Comment replyCommentsParent = null;
    Comment replyComments = null;

    /**
     * Running total sent with COMMENT_COUNT_ACTION; reset from the server's count on every loaded
     * page (JSON null gives 0).
     */
    int intCommentNum = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_videotape_comment_list;
    }

    @Override
    public void initView(View v) {
        super.initView(v);
        tvComment = v.findViewById(R.id.tvComment);
    }

    @Override
    public void initDate() {
        super.initDate();
        if (getArguments() != null) {
            // isHot picks the title icon, the sort value "hot" sent to comm_ls and the JSON array
            // read from the reply ("hot" or "new_comm").
            this.isHot = getArguments().getBoolean("isHot");
            id = getArguments().getString("id");
        }
    }

    @Override
    public void initListener() {
        super.initListener();
        tvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both targets null, netSendComment posts a top-level "c" comment rather than
                // an "r" reply.
                replyComments = null;
                replyCommentsParent = null;
                showInputDiloag("写评论...");
            }
        });
    }

    @Override
    public void initViewDate(View v) {
        super.initViewDate(v);
        // netData increments page before it asks, so starting at 0 makes the first request ask for
        // page 1.
        page = 0;
        setLoad(true);
        netData();
    }

    @Override
    public int getCount() {
        return listComment == null ? 0 : listComment.size();
    }

    @Override
    public View getView(final int i, View v, ViewGroup group) {
        return initComment(listComment.get(i), v);
    }

    /**
     * Binds one comment into a recycled or newly inflated row; a null comment hides the content
     * block and shows the sofa placeholder instead.
     */
    public View initComment(final Comment comment, View vchild) {
        View v = vchild;
        if (v == null)
            v = LayoutInflater.from(getActivity()).inflate(R.layout.item_activity_base_comment, null);

        TextView tvDate = v.findViewById(R.id.tvDate);
        RadioButton cbLike = v.findViewById(R.id.cbLike);
        TextView tvTitle = v.findViewById(R.id.tvTitle);
        TextView btnReply = v.findViewById(R.id.btnReply);
        final TextView tvComment = v.findViewById(R.id.tvComment);
        SimpleDraweeView ivPhoto = v.findViewById(R.id.ivHead);
        TextView tvUserName = v.findViewById(R.id.tvUserName);
        TextView tvAllComment = v.findViewById(R.id.tvAllComment);

        LinearLayout llReply = v.findViewById(R.id.llCommentReply);

        LinearLayout llCont = v.findViewById(R.id.llComment);
        LinearLayout llSofa = v.findViewById(R.id.llOccupySofa);
        // The title is hidden in every row even though its icon is still set below.
        llSofa.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        View flAllComment = v.findViewById(R.id.flAllComment);

        Drawable icon;
        if (isHot) {
            icon = getResources().getDrawable(R.mipmap.icon_comment_hot);
        }else{
            icon = getResources().getDrawable(R.mipmap.icon_comment_new);
        }

        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        tvTitle.setCompoundDrawables(icon, null, null, null);

        if (comment != null) {
            llCont.setVisibility(View.VISIBLE);
            tvDate.setText(comment.c_time == null ? "" : comment.c_time);
            // An empty or null to_nickname shows only the sender; otherwise both names go to
            // nameSplicing.
            if (comment.to_nickname == null || "".equals(comment.to_nickname)) {
                tvUserName.setText(Comment.nameSplicing(getActivity(), comment.from_nickname + " ", null, null));
            } else {
                tvUserName.setText(Comment.nameSplicing(getActivity(), comment.from_nickname + " ", " " + comment.to_nickname, null));
            }

            cbLike.setText(comment.zan + "");
            cbLike.setChecked(comment.isZan);
            cbLike.setOnClickListener(new Comment.CommentZanClickListenern(getActivity(), comment));

            tvComment.setText((comment.content == null ? "" : comment.content));
            ivPhoto.setImageURI(comment.photo);

            // addReplyComment returns false when there are no children, and then the reply area
            // and the all-replies link are both hidden.
            if (addReplyComment(llReply, comment, comment.children)) {
                llReply.setVisibility(View.VISIBLE);
                flAllComment.setVisibility(View.VISIBLE);

                // Only three replies are drawn inline, so the link is shown only above that; count
                // 5 gives "全部回复(5)", which opens CommentDetailsActivity with this comment's id.
                if (comment.count > 3) {
                    tvAllComment.setText("全部回复(" + comment.count + ")");
                    tvAllComment.setVisibility(View.VISIBLE);
                } else {
                    tvAllComment.setVisibility(View.GONE);
                }
            } else {
                llReply.setVisibility(View.GONE);
                flAllComment.setVisibility(View.GONE);
            }

            // The comment rides in the view tag and is read back when clicked.
            btnReply.setTag(comment);
            btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A top-level reply sets only replyComments; replyCommentsParent is left as it
                    // was.
                    replyComments = (Comment) v.getTag();
                    if (replyComments != null) {
                        showInputDiloag("回复 @" + replyComments.from_nickname);
                    }
                }
            });

            tvAllComment.setTag(comment);
            tvAllComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Comment commentParent = (Comment) v.getTag();
                    CommentDetailsActivity.startAction(getActivity(), commentParent.id);
                }
            });
        } else {
            // The listener is detached so a placeholder row does not keep the previous comment's
            // handler.
            btnReply.setOnClickListener(null);
            llCont.setVisibility(View.GONE);
            llSofa.setVisibility(View.VISIBLE);
        }
        return v;
    }

    /**
     * 添加子评论
     *
     * @param llReply   显示评论的容器布局
     * @param listChild 子评论集合
     */
    public boolean addReplyComment(LinearLayout llReply, Comment commentParent, List<Comment> listChild) {
        // Null or empty children return false so the caller hides the reply area.
        if (listChild == null || listChild.size() == 0) {
            return false;
        }
        // replyNum starts as min(children, 3), then rises to the current child count so leftover
        // rows from a recycled view are visited and hidden. Example: the view holds 3 rows and the
        // comment has 1 child, so replyNum is 3; j=0 is bound and j=1 and j=2 are hidden.
        int replyNum;
        if (listChild.size() <= 3) {
            replyNum = listChild.size();
        } else {
            replyNum = 3;
        }
        if (llReply.getChildCount() > replyNum) {
            replyNum = llReply.getChildCount();
        }
        for (int j = 0; j < replyNum; j++) {
            View v = llReply.getChildAt(j);
            if (listChild.size() <= j) {
                if (v != null)
                    v.setVisibility(View.GONE);
                continue;
            }
            // getChildAt gives null past the end, so a row is inflated and appended only when its
            // slot does not exist yet.
            if (v == null) {
                llReply.addView(initReplyCommentView(v, commentParent, listChild.get(j)));
            } else {
                v.setVisibility(View.VISIBLE);
                initReplyCommentView(v, commentParent, listChild.get(j));
            }
        }

        return true;
    }

    /**
     * @return 子评论显示View
     */
    public View initReplyCommentView(View v, final Comment commentParent, final Comment replyComment) {
        if (v == null)
            v = LayoutInflater.from(getActivity()).inflate(R.layout.item_activity_base_comment_reply, null);

        TextView tvUserName = v.findViewById(R.id.tvUserName);
        TextView tvComment = v.findViewById(R.id.tvComment);
        TextView btnReply = v.findViewById(R.id.btnReply);
        RadioButton cbLike = v.findViewById(R.id.cbLike);

        // When reply_type is "1" both names are shown joined by "回复"; otherwise only the sender's
        // name is shown.
        if ("1".equals(replyComment.reply_type)) {
            tvUserName.setText(Comment.nameSplicing(getActivity(), replyComment.from_nickname + " ", " " + replyComment.to_nickname, "回复"));
        } else {
            tvUserName.setText(Comment.nameSplicing(getActivity(), replyComment.from_nickname, null, "回复"));
        }
        tvComment.setText(replyComment.content == null ? "" : replyComment.content.trim());

        cbLike.setText(replyComment.zan + "");
        cbLike.setChecked(replyComment.isZan);

        // The back-link lets this row's reply button set replyCommentsParent, which netSendComment
        // uses to place the new reply in the parent's children.
        replyComment.commentParent = commentParent;
        btnReply.setTag(replyComment);
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyComments = (Comment) v.getTag();
                replyCommentsParent = replyComments.commentParent;
                if (replyComments != null) {
                    showInputDiloag("回复 @" + replyComments.from_nickname);
                }
            }
        });
        return v;
    }

    /**
     * 打开输入评论
     */
    public void showInputDiloag(String hint) {
        // Stops when showLoginDialog returns true, and also when the stored user has no phone,
        // showing the bind-phone prompt in that case.
        if (showLoginDialog())
            return;
        if (SPUserDate.getUserInfo().phone == null || "".equals(SPUserDate.getUserInfo().phone)) {
            showBindPhoneDialog();
            return;
        }
        InputCommentDialog inputCommentDialog = new InputCommentDialog();
        inputCommentDialog.setCommentHint(hint);
        inputCommentDialog.setOnSendCommentListener(new InputCommentDialog.onSendCommentListener() {
            @Override
            public void sendComment(String text) {
                // The reply targets are read when the text is sent, not when the dialog opens.
                netSendComment(text, replyComments, replyCommentsParent);
            }
        });
        inputCommentDialog.show(getFragmentManager(), "inputCommentDialog");
    }

    /**
     * 显示绑定手机号窗口
     */
    public void showBindPhoneDialog() {
        ImageDialgo.Builder builder = new ImageDialgo.Builder(getActivity());
        builder.setTitle("您尚未绑定手机\n请去绑定手机再来评论吧");
        builder.setResImage(R.mipmap.image_dialog_not_login);
        // The positive button, labelled "取消", only closes the dialog; the negative one opens
        // ChangePhoneNewActivity with a title extra.
        builder.setPositiveButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton("立即绑定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), ChangePhoneNewActivity.class);
                        intent.putExtra("title", "绑定手机号码");
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    public void netSendComment(String commentText, final Comment commentReply, final Comment commentReplyParent) {
        Flowable<ResultData<Comment>> netStart;
        // A null reply target sends a "c" request with empty reply fields; otherwise an "r"
        // request carries the reply id, reply type, target id and target's user id.
        if (commentReply == null) {
            netStart = HttpManage.createApi().w_comm("c", "4", id, commentText, SPUserDate.getUserInfo().token, "", "", "", "");
        } else {
            String reply_id;
            String reply_type;
            // comment_id "0" marks the target as a top-level comment, so it is replied to by its
            // own id with type "0"; a reply-row target sends its comment_id with type "1".
            if ("0".equals(commentReply.comment_id)) {
                reply_id = commentReply.id;
                reply_type = "0";
            } else {
                reply_id = commentReply.comment_id;
                reply_type = "1";
            }
            netStart = HttpManage.createApi().w_comm("r", "4", id, commentText, SPUserDate.getUserInfo().token, reply_id, reply_type, commentReply.id, commentReply.from_userid);
        }
        HttpManage.request(netStart, this, true, new HttpManage.ResultListener<Comment>() {
            @Override
            public void success(Comment comment) {
                if (comment != null) {
                    if (commentReply == null) {
                        if (listComment == null) {
                            listComment = new ArrayList<>();
                        }
                        // The new top-level comment goes to the front of the list and the total is
                        // incremented before it is posted.
                        listComment.add(0, comment);
                        EventBus.getDefault().post(new EvenbusMessage(COMMENT_COUNT_ACTION, ++intCommentNum));
                    } else {
                        // The same "0" test picks whose children receive the new reply: the
                        // target's own list for a top-level comment, otherwise the saved parent's.
                        // count is raised so the all-replies total grows with it.
                        if ("0".equals(commentReply.comment_id)) {
                            if (commentReply.children == null)
                                commentReply.children = new ArrayList<Comment>();
                            commentReply.children.add(0, comment);
                            commentReply.count++;
                        } else {
                            if (commentReplyParent.children == null)
                                commentReplyParent.children = new ArrayList<Comment>();
                            commentReplyParent.children.add(0, comment);
                            commentReplyParent.count++;
                        }
                    }
                    notifyDataSetChanged();
                    // Closes any error view, since the list may have been showing "no data" before
                    // the first comment.
                    mErrorViewUtil.close();
                } else {
                    // A null result shows a failure toast; the error callback does nothing.
                    showToast("评论失败");
                }
            }

            @Override
            public void error(int code, String msg) {

            }
        });
    }


    @Override
    public void netData() {
        // The full-screen loading view is shown only for a first request while nothing is on
        // screen yet.
        if (page == 0 && (listComment == null || listComment.size() == 0)) {
            mErrorViewUtil.showLoadding();
        }
        // page is incremented before the request; a failed load-more decrements it again in
        // error().
        HttpManage.request(HttpManage.createApi().comm_ls("4", id, ++page, isHot ? "hot" : null), this, false, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject data) {
                // A null body is handled as code 0, the no-data case.
                if (data == null) {
                    error(0, null);
                    return;
                }
                Type type = new TypeToken<ArrayList<Comment>>() {
                }.getType();
                Gson gson = new Gson();
                List<Comment> pageComments;
                if (isHot) {
                    pageComments = gson.fromJson(data.getAsJsonArray("hot").toString(), type);
                } else {
                    pageComments = gson.fromJson(data.getAsJsonArray("new_comm").toString(), type);
                }

                // An empty page also goes to error(0): after page 1 it ends load-more as failed
                // and steps page back, and on an empty first page it shows no_data.
                if (pageComments == null || pageComments.size() == 0) {
                    error(0, null);
                    return;
                }
                if (listComment == null) {
                    listComment = new ArrayList<>();
                }
                // Page 1 is a refresh, so it replaces the list instead of appending to it.
                if (page == 1)
                    listComment.clear();

                intCommentNum = data.get("count").isJsonNull() ? 0 : data.get("count").getAsInt();
                EventBus.getDefault().post(new EvenbusMessage(COMMENT_COUNT_ACTION, intCommentNum));

                // Like state is filled in on the new page before it joins the list.
                Comment.queryIsZan(getActivity(), pageComments);
                listComment.addAll(pageComments);


                if (page == 1) {
                    finishRefresh(true);
                } else {
                    finishLoadMore(true);
                }
                notifyDataSetChanged();
                mErrorViewUtil.close();
            }

            @Override
            public void error(int code, String msg) {
                mErrorViewUtil.close();
                // The error view is shown only when page 1 fails and nothing is loaded; code 0
                // means no data, while any other code shows the network-error image.
                if (page == 1 && (listComment == null || listComment.size() == 0)) {
                    if (code == 0) {
                        mErrorViewUtil.showError(getResources().getString(R.string.no_data));
                    } else {
                        mErrorViewUtil.showError(getResources().getString(R.string.data_net_error), R.mipmap.icon_no_network);
                    }
                }
                if (page == 1) {
                    finishRefresh(false);
                } else {
                    finishLoadMore(false);
                    // the failed page is asked for again next time
                    page--;
                }
            }
        });
    }
}
