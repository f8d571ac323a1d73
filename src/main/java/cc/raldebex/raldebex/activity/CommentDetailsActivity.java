/*
 * Shows one comment with its paged replies as a bottom sheet that slides up over a fading
 * backdrop, and lets the user reply to the comment or to any of its replies. netData fetches pages
 * using the comment id from the intent and fills the header comment mComment, the reply count and
 * listComment. getCount and getView turn these into rows: row 0 is the header, and the rest are
 * replies or a single placeholder row. A reply goes through showInputDiloag, which checks for
 * login and a bound phone, then through netSendComment, which reads its target from the shared
 * replyComments field. start and close run the slide animations, and close finishes the activity
 * only when its animation ends.
 */
package cc.raldebex.raldebex.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.user.ChangePhoneNewActivity;
import cc.raldebex.raldebex.base.BaseTitleListActivity2;
import cc.raldebex.raldebex.dialog.ImageDialgo;
import cc.raldebex.raldebex.dialog.InputCommentDialog;
import cc.raldebex.raldebex.model.Comment;
import cc.raldebex.raldebex.model.ResultData;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CommentDetailsActivity extends BaseTitleListActivity2 {

    TextView tvReplyNum;
    ImageView ivBack;
    LinearLayout llComment;
    String id;
    List<Comment> listComment = new ArrayList<>();
    /**
     * Header comment shown at row 0. It stays null until the first successful load, and several
     * methods treat null here as "not loaded yet".
     */
    Comment mComment;
    RelativeLayout rlCommentContent;
    /**
     * Set by the first back press, so later presses during the close animation are swallowed
     * instead of starting another close.
     */
    boolean isClose;
    /**
     * Reply total shown in tvReplyNum. It comes from the server's "count" and is increased locally
     * after each successful send.
     */
    int intCommentNum;
    View viewbg;
    TextView tvComment;
    /**
     * Comment that a pending reply targets. It is set by the header or row reply clicks just
     * before the input dialog opens, and read when the dialog sends.
     */
    Comment replyComments = null;

    /**
     * On Lollipop and later, the status bar is made transparent and the layout is drawn under it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //            透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //两句设置可以让layout的xml中的背景色，延伸到状态的下面
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        isShowTitle(false);
        tvReplyNum = findViewById(R.id.tvReplyNum);
        ivBack = findViewById(R.id.ivBack);
        llComment = findViewById(R.id.llComment);
        rlCommentContent = findViewById(R.id.rlCommentContent);
        viewbg = findViewById(R.id.viewbg);
    }

    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        id = intent.getStringExtra("id");
    }

    @Override
    protected void initViewDate() {
        super.initViewDate();
        setRefresh(true);
        setLoad(true);
        // netData increments page before each request, so starting from 0 makes the first request
        // ask for page 1.
        page = 0;
        netData();
    }

    /**
     * The count text is written only once a header exists; mComment is assigned before this is
     * called in netData.
     */
    private void changeCommentNum() {
        if (mComment != null) {
            tvReplyNum.setText(intCommentNum + "条回复");
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        viewbg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        llComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header area replies to the header comment itself.
                replyComments = mComment;
                if (replyComments != null)
                    showInputDiloag("回复 @" + replyComments.from_nickname);
            }
        });

    }

    /**
     * The slide-in starts when the base class reaches this stage.
     */
    @Override
    public void initViewSC() {
        super.initViewSC();
        start();
    }

    /**
     * Opens the comment input only for a logged-in user with a bound phone. When showLoginDialog()
     * returns true nothing else happens, and a null or empty phone shows the bind prompt instead.
     * The text is sent against whatever replyComments holds at send time.
     */
    public void showInputDiloag(String hint) {
        if (showLoginDialog()) {
            return;
        }
        if (SPUserDate.getUserInfo().phone == null || "".equals(SPUserDate.getUserInfo().phone)) {
            showBindPhoneDialog();
        } else {
            InputCommentDialog dialog = new InputCommentDialog();
            dialog.setCommentHint(hint);
            dialog.setOnSendCommentListener(new InputCommentDialog.onSendCommentListener() {
                @Override
                public void sendComment(String comment) {
                    netSendComment(comment, replyComments);
                }
            });
            dialog.show(getSupportFragmentManager(), "inputCommentDialog");
        }
    }


    /**
     * The positive button only dismisses the prompt; the negative one opens ChangePhoneNewActivity
     * with a title extra and then dismisses.
     */
    public void showBindPhoneDialog() {
        ImageDialgo.Builder builder = new ImageDialgo.Builder(this);
        builder.setTitle("您尚未绑定手机\n请去绑定手机再来评论吧");
        builder.setResImage(R.mipmap.image_dialog_not_login);
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton("立即绑定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(CommentDetailsActivity.this, ChangePhoneNewActivity.class);
                intent.putExtra("title", "绑定手机号码");
                startActivity(intent);
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Back runs the close animation instead of finishing at once, and isClose turns any further
     * back presses into no-ops. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isClose) {
                return true;
            }
            isClose = true;
            close();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Launch entry point. The id extra is what initIntent reads and what netData sends to the
     * server.
     */
    public static void startAction(Activity activity, String id) {
        Intent intent = new Intent(activity, CommentDetailsActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, R.anim.anim_activity_close);

    }

    /**
     * Fades the backdrop in and slides the sheet from one screen height below up to its laid-out
     * y. The root background is cleared so the previous screen shows through.
     */
    public void start() {
        moveRootView.setBackgroundColor(Color.TRANSPARENT);
        ObjectAnimator.ofFloat(viewbg, "alpha", 0f, 1f).start();
        ObjectAnimator.ofFloat(rlCommentContent, "y", 0f + DensityUtil.getScreenHeight(this), rlCommentContent.getY()).start();
    }

    /**
     * Reverse of start: fades the backdrop out and slides the sheet down by one screen height. The
     * activity finishes with the close transition only when the slide ends, so it stays visible
     * until the animation is over.
     */
    public void close() {
        ObjectAnimator.ofFloat(viewbg, "alpha", 1f, 0f).start();
        ObjectAnimator oa = ObjectAnimator.ofFloat(rlCommentContent, "y", rlCommentContent.getY(), 0f + DensityUtil.getScreenHeight(this));
        oa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                CommentDetailsActivity.this.finish();
                overridePendingTransition(0, R.anim.anim_activity_close);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        oa.start();
    }

    /**
     * Row 0 is the header. It is followed by all replies or, when there are none, by one extra row
     * that getView receives as null and draws as a placeholder. For example, a loaded header with
     * 3 replies gives 4 rows, a loaded header with none gives 2, and no header with no replies
     * gives 0.
     */
    @Override
    public int getCount() {
        int size = 0;
        if (mComment != null) {
            size = 1;
        }
        if (listComment != null && listComment.size() != 0) {
            size += listComment.size();
        } else {
            if (mComment != null) {
                size += 1;
            }
        }
        return size;
    }

    /**
     * Maps row 0 to the header and row n to listComment at index n - 1. A row past the end of the
     * list gets null, which initComment draws as the placeholder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment comment = null;

        if (position == 0) {
            comment = mComment;
        } else {
            if (listComment != null && listComment.size() > position - 1) {
                comment = listComment.get(position - 1);
            }
        }
        return initComment(position, convertView, comment);
    }

    public View initComment(final int position, View convertView, Comment comment) {
        if (convertView == null) {
            // The title's layout params are set only when a row is first inflated, so reused rows
            // keep them.
            convertView = LayoutInflater.from(this).inflate(R.layout.item_activity_base_comment, null);

            TextView tvTitle = convertView.findViewById(R.id.tvTitle);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(this, 40));
            lp.setMargins(0, 0, 0, 0);
            tvTitle.setLayoutParams(lp);

        }

        TextView tvDate = convertView.findViewById(R.id.tvDate);
        RadioButton button = convertView.findViewById(R.id.cbLike);
        TextView tvTitle = convertView.findViewById(R.id.tvTitle);
        TextView btnReply = convertView.findViewById(R.id.btnReply);
        TextView tvComment = convertView.findViewById(R.id.tvComment);
        SimpleDraweeView ivHead = convertView.findViewById(R.id.ivHead);
        TextView tvUserName = convertView.findViewById(R.id.tvUserName);
        LinearLayout layout = convertView.findViewById(R.id.llComment);
        LinearLayout llOccupySofa = convertView.findViewById(R.id.llOccupySofa);
        llOccupySofa.setVisibility(View.GONE);
        // The reply heading appears only above the first reply row, which is position 1.
        tvTitle.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        tvTitle.setText("全部回复");

        if (comment != null) {
            layout.setVisibility(View.VISIBLE);
            tvDate.setText(comment.c_time == null ? "" : comment.c_time);
            tvUserName.setText(Comment.nameSplicing(this, comment.from_nickname, null, null));
            // When a target nickname is present it is passed along with the content prefixed by
            // "："; otherwise only the content is passed.
            if (comment.to_nickname != null && !"".equals(comment.to_nickname)) {
                tvComment.setText(Comment.nameSplicing(this, null, " " + comment.to_nickname, "回复", "：" + comment.content));
            } else {
                tvComment.setText(Comment.nameSplicing(this, null, null, "回复", comment.content));
            }

            button.setText(comment.zan + "");
            button.setChecked(comment.isZan);
            // The like listener holds this row's comment object, so it acts on the comment as
            // bound here.
            button.setOnClickListener(new Comment.CommentZanClickListenern(CommentDetailsActivity.this, comment));

            // The header uses photo and has no reply button, since replying to it goes through
            // llComment. Reply rows use from_photo and keep their comment in the button tag, so
            // the click listener knows which reply to target.
            if (position == 0) {
                ivHead.setImageURI(comment.photo);
                btnReply.setVisibility(View.GONE);
            } else {
                ivHead.setImageURI(comment.from_photo);
                btnReply.setVisibility(View.VISIBLE);
                btnReply.setTag(comment);
                btnReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        replyComments = (Comment) v.getTag();
                        if (replyComments != null)
                            showInputDiloag("回复 @" + replyComments.from_nickname);
                    }
                });
            }
        } else {
            // Placeholder rows drop the reply listener so a recycled view cannot reply to a
            // comment it showed earlier.
            btnReply.setOnClickListener(null);
            layout.setVisibility(View.GONE);
            llOccupySofa.setVisibility(View.VISIBLE);
        }
        return convertView;
    }


    @Override
    protected int getLayoutID() {
        return R.layout.activity_comment_detalis;
    }

    /**
     * Loads the next page. Because page is advanced before the call, page 1 means a fresh load
     * that clears listComment and ends a refresh, while higher pages append and end a load-more.
     * The full-screen loading view appears only while no header exists yet.
     */
    @Override
    public void netData() {
        if (mComment == null) {
            mErrorViewUtil.showLoadding();
        }
        HttpManage.request(HttpManage.createApi().r_ls(id, ++page), this, false, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject object) {
                // A null body is handled as a failure through error.
                if (object == null) {
                    error(0, null);
                    return;
                }
                Type listType = new TypeToken<ArrayList<Comment>>() {
                }.getType();
                Gson gson = new Gson();
                Comment comment = gson.fromJson(object.getAsJsonObject("comment").toString(), Comment.class);
                // A response without a parsed comment keeps the header already held.
                mComment = comment == null ? mComment : comment;
                // A JSON null count becomes 0.
                intCommentNum = object.get("count").isJsonNull() ? 0 : object.get("count").getAsInt();
                List<Comment> listFromJson = gson.fromJson(object.getAsJsonArray("reply").toString(), listType);

                changeCommentNum();
                if (page == 1) {
                    listComment.clear();
                }
                // Like states are queried for the header and the new page before the page is
                // appended.
                Comment.queryIsZan(CommentDetailsActivity.this, Arrays.asList(mComment));
                Comment.queryIsZan(CommentDetailsActivity.this, listFromJson);
                listComment.addAll(listFromJson);

                if (page == 1) {
                    finishRefresh(true);
                } else {
                    finishLoadMore(true);
                }
                mErrorViewUtil.close();
                notifyDataSetChanged();
            }

            @Override
            public void error(int errorCode, String msg) {
                // Once a header is shown, a failed page only ends the refresh or load-more and
                // keeps the current rows.
                if (mComment == null) {
                    mErrorViewUtil.showError(getResources().getString(R.string.data_net_error));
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

    // Without a target comment a new comment ("c") is posted, otherwise a reply ("r") to the given comment
    public void netSendComment(final String content, final Comment target) {
        // this.mComment is the header field. The header must already be loaded here.
        final String compose_type = this.mComment.compose_type;
        final String id = this.id;
        Flowable<ResultData<Comment>> flowable = null;
        if (target == null) {
            flowable = HttpManage.createApi().w_comm("c", compose_type, id, content, SPUserDate.getUserInfo().token, "", "", "", "");
        } else {
            // If the target's comment_id is "0", its own id is the thread id and is_comment is
            // "0"; otherwise the thread is target.comment_id and is_comment is "1". For example,
            // replying to id "60" with comment_id "57" sends cc_id "57", is_comment "1" and r_id
            // "60". Replying to id "57" with comment_id "0" sends cc_id "57", is_comment "0" and
            // r_id "57".
            String cc_id = "0".equals(target.comment_id) ? target.id : target.comment_id;
            String is_comment = "0".equals(target.comment_id) ? "0" : "1";
            String r_id = target.id;
            flowable = HttpManage.createApi().w_comm("r", compose_type, id, content, SPUserDate.getUserInfo().token, cc_id, is_comment, r_id, target.from_userid);
        }
        HttpManage.request(flowable, this, true, new HttpManage.ResultListener<Comment>() {
            @Override
            public void success(Comment comment) {
                // The new comment goes to the top of the list, raises the count, and takes
                // compose_id and compose_type from the header. It is then posted on the default
                // EventBus so subscribers elsewhere learn of it. A null result shows a failure
                // toast.
                if (comment != null) {
                    listComment.add(0, comment);
                    intCommentNum++;
                    comment.compose_id = CommentDetailsActivity.this.mComment.compose_id;
                    comment.compose_type = CommentDetailsActivity.this.mComment.compose_type;
                    changeCommentNum();
                    notifyDataSetChanged();
                    EventBus.getDefault().post(comment);
                } else {
                    showToast("评论失败");
                }
            }

            @Override
            public void error(int errorCode, String msg) {

            }
        });
    }


}
