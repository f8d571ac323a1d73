/*
 * Shows one list made of an optional content row, then hot comments, then latest comments, with a
 * bottom toolbar for writing a comment, jumping to the comments, sharing and a favorite checkbox.
 * Subclasses supply the content view and the id and type strings used in every request, and they
 * display the comment count. initViewDate reads the favorite state and loads page 1 through
 * net_Comment; getCount and getView map each list position onto the content, hot or latest
 * section. Writing goes through showInputDiloag, which checks login and a bound phone, after which
 * netSendComment inserts the server's returned comment into the local lists. EventBus subscribers
 * keep favorite state and replies made on other screens in step, between registration in onCreate
 * and unregistration in onDestroy.
 */
package cc.raldebex.raldebex.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.CommentDetailsActivity;
import cc.raldebex.raldebex.activity.user.ChangePhoneNewActivity;
import cc.raldebex.raldebex.dialog.ImageDialgo;
import cc.raldebex.raldebex.dialog.InputCommentDialog;
import cc.raldebex.raldebex.model.Comment;
import cc.raldebex.raldebex.model.EvenBusFollow;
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
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseCommentListActivity extends BaseTitleListActivity2 {

    /**
     * 内容部分
     **/
    protected int intCommentNum;
    /**
     * Replaced as a whole only when a loaded page brings a non-empty hot array, so an empty hot
     * array keeps the earlier hot comments.
     */
    List<Comment> listHotComment;//热门的评论
    /**
     * Grows by one page at a time and is cleared when page 1 arrives.
     */
    List<Comment> listComment;//最新的评论

    protected RelativeLayout rlTool;
    protected TextView tvComment;
    protected ImageView ivShare;
    protected ImageView ivCommentNum;
    protected CheckBox cbCollection;
    protected TextView tvCommentNum;

    /**
     * Top-level comment that receives a reply aimed at a child reply; set by the reply buttons in
     * child rows and cleared by the toolbar comment button.
     */
    Comment replyCommentsParent = null;//回复评论的父评论
    /**
     * Comment that the next sent text answers; null means the text is sent as a new top-level
     * comment.
     */
    Comment replyComments = null;//回复的评论

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the NewComment and follow subscribers below.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_base_commentlist;
    }

    //数据绑定等
    @Override
    protected void initView() {
        super.initView();
        rlTool = findViewById(R.id.rlTool);
        ivShare = findViewById(R.id.ivShare);
        ivCommentNum = findViewById(R.id.ivCommentNum);
        cbCollection = findViewById(R.id.cbCollection);
        tvCommentNum = findViewById(R.id.tvCommentNum);
        tvComment = findViewById(R.id.tvComment);

        //没有内容的时候需要
        setLoad(true);
    }

    @Override
    protected void initDate() {
        super.initDate();
        // Both lists must exist before the first getView, which reads listComment.size() without a
        // null check.
        listHotComment = new ArrayList<>();
        listComment = new ArrayList<>();
    }

    @Override
    protected void initListener() {
        super.initListener();
        cbCollection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Code that sets the box while it is disabled (login refusal, server state,
                // EventBus) returns here, so only user taps send a request: "1" when checked, "2"
                // when unchecked.
                if(!cbCollection.isEnabled()){
                    return;
                }
                net_follow(isChecked ?"1":"2");
            }
        });
        //评论
        tvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both reply targets cleared, netSendComment sends a top-level comment.
                replyCommentsParent = null;
                replyComments = null;
                showInputDiloag(null);
            }
        });
        //跳转到评论的地方
        ivCommentNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the content row is present it takes position 0, so the first comment row,
                // which carries the section title, is at position 1.
                if (hasContentView()) {
                    lvData.setSelection(1);
                } else {
                    lvData.setSelection(0);
                }
            }
        });
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
    }

    @Override
    protected void initViewDate() {
        super.initViewDate();
        netIsFollow();
        // Reset to 0 because net_Comment pre-increments it, so this request asks for page 1.
        page = 0;
        net_Comment();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no event reaches the activity after this point.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    //评论。见面
    public void showInputDiloag(String hint) {
        // A true result from showLoginDialog ends the call before any dialog opens.
        if (showLoginDialog()) {
            return;
        }
        // A non-empty phone on the stored user info is required; without one the bind-phone prompt
        // is shown instead. The send listener reads replyComments and replyCommentsParent when the
        // text is sent, not when the dialog opens.
        if (SPUserDate.getUserInfo().phone != null && !"".equals(SPUserDate.getUserInfo().phone)) {
            InputCommentDialog dialog = new InputCommentDialog();
            dialog.setCommentHint(hint);
            dialog.setOnSendCommentListener(new InputCommentDialog.onSendCommentListener() {
                @Override
                public void sendComment(String content) {
                    netSendComment(content, replyComments, replyCommentsParent);
                }
            });
            dialog.show(getSupportFragmentManager(), "inputCommentDialog");
        } else {
            showBindPhoneDialog();
        }
    }

    public void showBindPhoneDialog() {
        //提示绑定手机弹框
        ImageDialgo.Builder builder = new ImageDialgo.Builder(this);
        builder.setTitle("您尚未绑定手机\n请去绑定手机再来评论吧");
        builder.setResImage(R.mipmap.image_dialog_not_login);
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The negative button opens the phone-binding screen with a "title" extra; the positive
        // one only closes the dialog.
        builder.setNegativeButton("立即绑定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(BaseCommentListActivity.this, ChangePhoneNewActivity.class);
                intent.putExtra("title", "绑定手机号码");
                startActivity(intent);
                dialog.cancel();
            }
        });
        builder.create().show();
    }


    /**
     * 内容部分
     ***/
    //默认有内容。true，false为由无内容
    public abstract boolean hasContentView();

    //设置内容部分
    public abstract View getContentView(View convertView);

    //点击分享
    public abstract void share();

    //收藏的类型
    public abstract String getFollowType();

    //内容的id 主要是收藏和评论的时候需要
    public abstract String getId();

    //评论的类型。主要是获取评论列表和发送评论需要
    public abstract String getCommentType();

    //修改评论数量
    public abstract void changeCommentNum(int num);

    /**
     * 列表部分
     **/

    @Override
    public int getCount() {
        // Example: content row present, 2 hot, 0 latest gives 1 + 2 + 1 = 4; the extra row draws
        // the "all comments" title with the empty placeholder.
        int num = hasContentView() ? 1 : 0;
        num += listHotComment == null ? 0 : listHotComment.size();
        if (listComment != null) {
            if (listComment.size() ==0) {//添加一个普通评论的头
                num++;
            }else{
                num += listComment.size();
            }
        }
        return num;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is the content row; every comment row, including the empty placeholder, is type 1
        // so they can share recycled views.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (hasContentView() && position == 0) {
            return 0;
        }
        return 1;
    }


    /**
     * 如果有内容部分的情况下，position-1
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemType = getItemViewType(position);
        if (itemType == 0 && position == 0) {
            return getContentView(convertView);
        }
        if(hasContentView()){
            // After this shift, position counts comment rows only.
            position--;
        }
        //热门评论
        if (listHotComment != null && listHotComment.size() > position) {
            return initComment(true, position == 0, listHotComment.get(position), convertView);
        } else if (listHotComment != null) {
            position -= listHotComment.size();
        }
        //最新评论
        return initComment(false, position == 0, listComment.size()==0?null:listComment.get(position), convertView);
    }

    /**
     * 显示一条评论
     *
     * @param isHot     判断是否是热门评论
     * @param showTitle 是否显示主题
     * @param comment   评论数据
     * @return 界面
     */
    public View initComment(boolean isHot, boolean showTitle, Comment comment, View convertView) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(this).inflate(R.layout.item_activity_base_comment, null);
        } else {
            view = convertView;
        }
        TextView tvDate = view.findViewById(R.id.tvDate);
        RadioButton cbLike = view.findViewById(R.id.cbLike);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView btnReply = view.findViewById(R.id.btnReply);
        TextView tvContent = view.findViewById(R.id.tvComment);
        SimpleDraweeView ivHead = view.findViewById(R.id.ivHead);
        TextView tvUserName = view.findViewById(R.id.tvUserName);
        TextView tvAllComment = view.findViewById(R.id.tvAllComment);
        LinearLayout llCommentReply = view.findViewById(R.id.llCommentReply);
        LinearLayout llComment = view.findViewById(R.id.llComment);
        LinearLayout llOccupySofa = view.findViewById(R.id.llOccupySofa);
        // Hidden first because a recycled row may still show the placeholder from an earlier null
        // comment.
        llOccupySofa.setVisibility(View.GONE);
        View flAllComment = view.findViewById(R.id.flAllComment);
        tvTitle.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        tvTitle.setText(isHot ? "热门评论" : "所有评论");
        Drawable drawable;
        if (isHot) {
            drawable = getResources().getDrawable(R.mipmap.icon_comment_hot);
        } else {
            drawable = getResources().getDrawable(R.mipmap.icon_comment_new);
        }
        //必须设置图片大小，否则不显示
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        //画到控件上
        tvTitle.setCompoundDrawables(drawable, null, null, null);

        if (comment != null) {
            llComment.setVisibility(View.VISIBLE);
            tvDate.setText(comment.c_time==null?"":comment.c_time);
            // The target nickname is added only when it is non-empty.
            if (comment.to_nickname == null || "".equals(comment.to_nickname)) {
                tvUserName.setText(Comment.nameSplicing(this, comment.from_nickname + " ", null, null));
            } else {
                tvUserName.setText(Comment.nameSplicing(this, comment.from_nickname + " ", " " + comment.to_nickname, null));
            }
            cbLike.setText(comment.zan + "");
            cbLike.setChecked(comment.isZan);
            cbLike.setOnClickListener(new Comment.CommentZanClickListenern(this,comment));
            tvContent.setText(comment.content==null?"":comment.content);
            ivHead.setImageURI(comment.photo);
            //添加子级评论
            if (addReplyComment(llCommentReply, comment, comment.children)) {
                llCommentReply.setVisibility(View.VISIBLE);
                flAllComment.setVisibility(View.VISIBLE);
                // More than three replies adds the link with the total count, which opens the full
                // reply screen.
                if (comment.count > 3) {
                    tvAllComment.setText("全部回复(" + comment.count + ")");
                    tvAllComment.setVisibility(View.VISIBLE);
                } else {
                    tvAllComment.setVisibility(View.GONE);
                }
            } else {
                llCommentReply.setVisibility(View.GONE);
                flAllComment.setVisibility(View.GONE);
            }
            //回复
            btnReply.setTag(comment);
            btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // replyCommentsParent is left as last set; netSendComment reads it only when
                    // the target's comment_id is not "0".
                    replyComments = (Comment) view.getTag();
                    if (replyComments != null) {
                        showInputDiloag("回复 @" + replyComments.from_nickname);
                    }
                }
            });
            //全部回复
            tvAllComment.setTag(comment);
            tvAllComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Comment comment = (Comment) view.getTag();
                    //启动回复界面
                    CommentDetailsActivity.startAction(BaseCommentListActivity.this, comment.id);
                }
            });
        } else {
            // Placeholder rows have no comment, so the reply listener is removed.
            btnReply.setOnClickListener(null);
            llComment.setVisibility(View.GONE);
            llOccupySofa.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /***
     * 回复部分处理
     */
    //添加回复View，true为添加了回复view,false没有
    public boolean addReplyComment(LinearLayout llCommentReply, Comment parent, List<Comment> listReplyComment) {
        if (listReplyComment != null && listReplyComment.size() != 0) {
            // num is at most three for the reply count, raised to the number of rows already in
            // the layout so leftover rows are visited. Example: 1 reply and 3 existing rows gives
            // num 3; row 0 is refreshed and rows 1 and 2 are hidden.
            int num = listReplyComment.size() > 3 ? 3 : listReplyComment.size();
            num = num > llCommentReply.getChildCount() ? num : llCommentReply.getChildCount();
            for (int i = 0; i < num; i++) {
                View viewChild = llCommentReply.getChildAt(i);
                if (listReplyComment.size() <= i) {
                    if (viewChild != null) {
                        viewChild.setVisibility(View.GONE);
                    }
                } else if(viewChild == null){
                    // Rows fill from index 0, so a missing row at i means i equals the child count
                    // and the new row is appended at that index.
                    llCommentReply.addView(initReplyCommentView(viewChild, parent, listReplyComment.get(i)));
                }else{
                    viewChild.setVisibility(View.VISIBLE);
                    initReplyCommentView(viewChild, parent, listReplyComment.get(i));
                }
            }
            return true;
        }
        return false;
    }

    //添加回复View
    public View initReplyCommentView(View convertView, Comment parent, Comment comment) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(R.layout.item_activity_base_comment_reply, null);
        }
        TextView tvUserName = convertView.findViewById(R.id.tvUserName);
        TextView tvContent = convertView.findViewById(R.id.tvComment);
        TextView btnReply = convertView.findViewById(R.id.btnReply);
        RadioButton cbLike = convertView.findViewById(R.id.cbLike);
        // reply_type "1" marks a reply to another reply, so the target nickname is shown;
        // otherwise only the author is shown.
        if ("1".equals(comment.reply_type)) {
            tvUserName.setText(Comment.nameSplicing(this, comment.from_nickname + " ", " " + comment.to_nickname, "回复"));
        } else {
            tvUserName.setText(Comment.nameSplicing(this, comment.from_nickname, null, "回复"));
        }
        tvContent.setText(comment.content==null?"":comment.content.trim());
        cbLike.setText(comment.zan + "");
        cbLike.setChecked(comment.isZan);
        cbLike.setOnClickListener(new Comment.CommentZanClickListenern(this,comment));

        //因为子类中关联的是子类回复的都是父类
        comment.commentParent = parent;
        btnReply.setTag(comment);
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replyComments = (Comment) view.getTag();
                replyCommentsParent = replyComments.commentParent;
                if (replyComments != null) {
                    showInputDiloag("回复 @" + replyComments.from_nickname);
                }
            }
        });
        return convertView;
    }


    //收藏
    public void net_follow(String type) {
        if (showLoginDialog()) {
            // On login refusal the box is forced back to unchecked while disabled, so the listener
            // sends nothing.
            cbCollection.setEnabled(false);
            cbCollection.setChecked(false);
            cbCollection.setEnabled(true);
            return;
        }
        // Kept disabled until the request ends, so taps cannot start a second request meanwhile.
        cbCollection.setEnabled(false);
        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().follow(token, getFollowType(), type, getId())
                , this, false, new HttpManage.ResultListener<JsonObject>() {
                    @Override
                    public void success(JsonObject object) {
                        cbCollection.setEnabled(true);
                        showToast("1".equals(type) ? "收藏成功" : "取消收藏成功");
                        // The posted event also reaches follow() in this activity and any other
                        // registered screen showing the same item.
                        EventBus.getDefault().post(new EvenBusFollow(getFollowType(), type, getId()));
                    }

                    @Override
                    public void error(int errno, String error) {
                        showToast(error);
                        // The check is reverted while still disabled, so the listener does not
                        // send the opposite request.
                        cbCollection.setChecked(!cbCollection.isChecked());
                        cbCollection.setEnabled(true);
                        notifyDataSetChanged();
                    }
                });
    }

    //获取是否收藏
    public void netIsFollow() {
        // Without login the request is skipped and the box keeps its layout state.
        if (!SPUserDate.isLogin()) {
            return;
        }
        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().get_follow(token, getFollowType(), getId())
                , this, false, new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String object) {
                        cbCollection.setEnabled(false);
                        // A server answer of "1" means the item is a favorite; any other answer
                        // unchecks the box.
                        cbCollection.setChecked("1".equals(object));
                        cbCollection.setEnabled(true);
                    }

                    @Override
                    public void error(int errno, String error) {
                    }
                });
    }

    //上拉加载更多
    @Override
    public void netData() {
        // Load more asks for the next page through the same request as the first load.
        net_Comment();
    }

    public void net_Comment() {
        // Without an id no request is made and page is not advanced.
        if (getId() == null || "".equals(getId())) {
            return;
        }
        // page is pre-incremented, so it holds the number of the page being requested in both
        // callbacks.
        HttpManage.request(HttpManage.createApi().comm_ls(getCommentType(), getId(), ++page, null)
                , this, false, new HttpManage.ResultListener<JsonObject>() {
                    @Override
                    public void success(JsonObject result) {
                        // A null result is handled as an error with errno 0, which also turns
                        // loading more off.
                        if (result == null) {
                            error(0, null);
                            return;
                        }
                        //热门
                        Type type = new TypeToken<ArrayList<Comment>>() {
                        }.getType();
                        Gson gson = new Gson();
                        List listHotComment = gson.fromJson(result.getAsJsonArray("hot").toString(), type);
                        List listComment = gson.fromJson(result.getAsJsonArray("new_comm").toString(), type);
                        // A JSON null count is treated as 0.
                        intCommentNum = result.get("count").isJsonNull() ? 0 : result.get("count").getAsInt();
                        changeCommentNum(intCommentNum);

                        // Both new lists go through Comment.queryIsZan before they are shown,
                        // which sets their like state.
                        Comment.queryIsZan(BaseCommentListActivity.this, listHotComment);
                        Comment.queryIsZan(BaseCommentListActivity.this, listComment);

                        //刷新列表
                        if (page == 1) {
                            BaseCommentListActivity.this.listComment.clear();
                        }
                        if (listHotComment != null && listHotComment.size() > 0) {
                            BaseCommentListActivity.this.listHotComment = listHotComment;
                        }
                        BaseCommentListActivity.this.listComment.addAll(listComment);
                        //设置加载类型
                        if (page == 1) {
                            finishRefresh(true);
                            //刷新的时候没有数据
                            if (BaseCommentListActivity.this.listComment.size() == 0 && (listHotComment == null || listHotComment.size() == 0)) {
                                setLoad(false);
                            }
                        } else {
                            finishLoadMore(true);
                            // A page that brings no new comments ends loading more.
                            if (listComment.size() == 0) {
                                setLoad(false);
                            }
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void error(int errno, String error) {
                        // A failed refresh keeps page at 1; a failed later page is undone so the
                        // same number is requested next.
                        if (page == 1) {
                            finishRefresh(false);
                        } else {
                            finishLoadMore(false);
                            // the failed page is asked for again next time
                            page--;
                        }
                        // errno 0, which the success path uses for a null result, turns loading
                        // more off.
                        if (errno == 0) {
                            setLoad(false);
                        }
                    }
                });
    }

    public void netSendComment(String commentText, Comment replyComments, Comment replyCommentsParent) {
        String compose_type = getCommentType();
        String compose_id = getId();
        Flowable<ResultData<Comment>> observable;
        if (replyComments == null) {
            // "c" sends a top-level comment, with the four reply fields left empty.
            observable = HttpManage.createApi().w_comm("c", compose_type, compose_id, commentText, SPUserDate.getUserInfo().token, "", "", "", "");
        } else {
            // A target whose comment_id is "0" is top-level: its own id becomes comment_id and
            // reply_type is "0". Otherwise comment_id stays the target's top-level id and
            // reply_type is "1". parent_id is always the target's id and to_userid its author.
            String comment_id = "0".equals(replyComments.comment_id) ? replyComments.id : replyComments.comment_id;
            String reply_type = "0".equals(replyComments.comment_id) ? "0" : "1";
            String parent_id = replyComments.id;
            String to_userid = replyComments.from_userid;
            //回复
            observable = HttpManage.createApi().w_comm("r", compose_type, compose_id, commentText, SPUserDate.getUserInfo().token, comment_id, reply_type, parent_id, to_userid);
        }
        HttpManage.request(observable, this, true, new HttpManage.ResultListener<Comment>() {
            @Override
            public void success(Comment comment) {
                if (comment != null) {
                    // A new top-level comment goes to the head of the latest list. A reply goes to
                    // the head of its top-level comment's children: the target itself when it is
                    // top-level, otherwise its stored parent. Every branch adds one to
                    // intCommentNum before it is passed on.
                    if(replyComments==null){
                        listComment.add(0, comment);
                        intCommentNum++;
                    }else if ("0".equals(replyComments.comment_id)) {
                        replyComments.children.add(0, comment);
                        replyComments.count++;
                        intCommentNum++;
                    } else {
                        replyCommentsParent.children.add(0, comment);
                        replyCommentsParent.count++;
                        intCommentNum++;
                    }
                    //改变评论数量
                    changeCommentNum(intCommentNum);
                    notifyDataSetChanged();
                } else {
                    // A null comment from a successful request shows a failure toast; the error
                    // callback shows nothing.
                    showToast("评论失败");
                }
            }

            @Override
            public void error(int errno, String error) {
            }
        });
    }


    //新评论接收，只能接收全部回复的
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void NewComment(Comment comment) {
        //先判断类型是否相同
        if (!getId().equals(comment.compose_id) || !getCommentType().equals(comment.compose_type)) {
            return;
        }
        //全部评论
        for (Comment c2 : listComment) {
            if (comment.comment_id.equals(c2.id)) {
                c2.children.add(0, comment);
                c2.count++;
                break;
            }
        }
        //热门评论
        if (listHotComment != null) {
            // The hot list is searched as well, so a comment present in both lists gets the reply
            // in each.
            for (Comment c2 : listHotComment) {
                if (comment.comment_id.equals(c2.id)) {
                    c2.children.add(0, comment);
                    c2.count++;
                    break;
                }
            }
        }
        //改变评论数量
        changeCommentNum(++intCommentNum);
        notifyDataSetChanged();
    }

    //收藏改变
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void follow(EvenBusFollow follow) {
        // Only events for this item's follow type and id change the box; the disable/enable
        // wrapper keeps the listener from sending the change back to the server.
        if (getFollowType().equals(follow.follow) && getId().equals(follow.id)) {
            cbCollection.setEnabled(false);
            cbCollection.setChecked("1".equals(follow.type));
            cbCollection.setEnabled(true);
        }
    }
}
