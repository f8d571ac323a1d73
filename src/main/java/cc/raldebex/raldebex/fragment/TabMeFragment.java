/*
 * Builds the "me" tab: a header whose layout, text, avatar, gender box, reply dot and four
 * counters switch between a logged-in and a logged-out form, and below it a list of function rows
 * built from UserFunction entries. initDate fills the row list and initViewDate turns it into
 * views and draws the header from the stored user. Each time the tab is shown again, the header is
 * redrawn at once and again after the profile is fetched and saved. A broadcast receiver,
 * registered in onCreate and removed in onDestroy, toggles the reply dot while the fragment lives.
 */
package cc.raldebex.raldebex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.WebTitleActivity;
import cc.raldebex.raldebex.activity.user.AccountSettingActivity;
import cc.raldebex.raldebex.activity.user.FeedbackActivity;
import cc.raldebex.raldebex.activity.user.LoginActivity;
import cc.raldebex.raldebex.activity.user.MyAppointmentActivity;
import cc.raldebex.raldebex.activity.user.MyCollectionActivity;
import cc.raldebex.raldebex.activity.user.MyCommentActivity;
import cc.raldebex.raldebex.activity.user.MyDataActivity;
import cc.raldebex.raldebex.activity.user.MyFollowActivity;
import cc.raldebex.raldebex.activity.user.MyMessageActivity;
import cc.raldebex.raldebex.activity.user.SystemSetupActivity;
import cc.raldebex.raldebex.base.BaseFragmnet;
import cc.raldebex.raldebex.dialog.UpdateAppDialog;
import cc.raldebex.raldebex.model.UserInfo;
import cc.raldebex.raldebex.model.Version;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.receiver.JpushReceiver;
import cc.raldebex.raldebex.service.UpdateApkService;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabMeFragment extends BaseFragmnet {

    ImageView ivMessage;
    SimpleDraweeView ivUserHead;
    TextView tvName;
    TextView tvID;
    TextView tvFollowNum;
    TextView tvCollectionNum;
    TextView tvCommentNum;
    TextView tvAppointmentNum;
    CheckBox cbSex;
    LinearLayout llFunction;
    LinearLayout llUserData;
    RelativeLayout rlUser;
    View flTitle;
    View viewDot;
    LinearLayout llFollow;
    LinearLayout llCollection;
    LinearLayout llComment;
    LinearLayout llAppointment;

    /**
     * Refreshed from SPUserDate each time initViewUser runs, so it mirrors the last drawn header
     * state.
     */
    boolean isLogin = false;

    /**
     * Built once in initDate and read by addFunction; row order on screen follows insertion order.
     */
    List<UserFunction> listUserFunction;

    /**
     * The receiver is registered against the host activity here and released in onDestroy, so it
     * lives for the whole fragment, not only while the view is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNoticeReceiver = new NoticeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(JpushReceiver.COMMENT_NOTICE_ACTION);
        getActivity().registerReceiver(mNoticeReceiver, filter);
    }

    /**
     * Must unregister the same instance registered in onCreate; skipping it leaves the activity
     * holding a receiver that touches this fragment's views.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mNoticeReceiver);
        super.onDestroy();
    }

    @Override
    public void initView(View view) {
        flTitle = view.findViewById(R.id.flTitle);
        ivUserHead = view.findViewById(R.id.ivUserHead);
        tvName = view.findViewById(R.id.tvName);
        tvID = view.findViewById(R.id.tvID);
        tvFollowNum = view.findViewById(R.id.tvFollowNum);
        tvCollectionNum = view.findViewById(R.id.tvCollectionNum);
        tvCommentNum = view.findViewById(R.id.tvCommentNum);
        tvAppointmentNum = view.findViewById(R.id.tvAppointmentNum);
        cbSex = view.findViewById(R.id.cbSex);
        llFunction = view.findViewById(R.id.llFunction);
        llUserData = view.findViewById(R.id.llUserData);
        rlUser = view.findViewById(R.id.rlUser);
        ivMessage = view.findViewById(R.id.ivMessage);
        viewDot = view.findViewById(R.id.viewDot);
        llFollow = view.findViewById(R.id.llFollow);
        llCollection = view.findViewById(R.id.llCollection);
        llComment = view.findViewById(R.id.llComment);
        llAppointment = view.findViewById(R.id.llAppointment);
    }

    /**
     * Seven rows with ids 1 to 7. Rows 1, 2 and 7 use the seven-argument constructor with isLogin
     * true and open an activity. Row 3 opens an activity without a login check. Rows 4 to 6 carry
     * their own click listener. Rows 3 and 7 are the ones set apart with a wider gap.
     */
    @Override
    public void initDate() {
        listUserFunction = new ArrayList<>();
        listUserFunction.add(new UserFunction(1, R.mipmap.icon_me_ziliao, "我的资料", false, true, MyDataActivity.class, null));
        listUserFunction.add(new UserFunction(2, R.mipmap.icon_me_zhanghaoshezhi, "账号设置", false, true, AccountSettingActivity.class, null));
        listUserFunction.add(new UserFunction(3, R.mipmap.icon_me_yijianfankui, "意见反馈", true, FeedbackActivity.class, null));
        listUserFunction.add(new UserFunction(4, R.mipmap.icon_me_jianchagengxin, "检查更新", false, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateApk();
            }
        }));
        listUserFunction.add(new UserFunction(5, R.mipmap.icon_me_tonghuxieyi, "用户协议", false, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebTitleActivity.startAction(getActivity(), HttpManage.BASE_URL + "terms/", "用户协议");
            }
        }));
        listUserFunction.add(new UserFunction(6, R.mipmap.icon_me_guanyuwomen, "关于我们", false, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebTitleActivity.startAction(getActivity(), HttpManage.BASE_URL + "app/about/", "关于");
            }
        }));
        listUserFunction.add(new UserFunction(7, R.mipmap.icon_me_xitongshezhi, "系统设置", true, true, SystemSetupActivity.class, null));
    }

    /**
     * Each header shortcut returns early when showLoginDialog() reports true, before opening its
     * screen; the comment shortcut has no such check.
     */
    @Override
    public void initListener() {
        super.initListener();
        ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showLoginDialog()) return;
                Intent intent = new Intent(getActivity(), MyMessageActivity.class);
                startActivity(intent);
            }
        });
        // Tapping the user block leads to the profile screen when logged in and to the login
        // screen otherwise.
        rlUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SPUserDate.isLogin()) {
                    Intent intent = new Intent(getActivity(), MyDataActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        llAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showLoginDialog()) return;
                Intent intent = new Intent(getActivity(), MyAppointmentActivity.class);
                startActivity(intent);
            }
        });
        llCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showLoginDialog()) return;
                Intent intent = new Intent(getActivity(), MyCollectionActivity.class);
                startActivity(intent);
            }
        });
        llFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showLoginDialog()) return;
                Intent intent = new Intent(getActivity(), MyFollowActivity.class);
                startActivity(intent);
            }
        });
        llComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyCommentActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Rows are added before the header is drawn; addFunction clears llFunction first, so calling
     * this again does not duplicate rows.
     */
    @Override
    public void initViewDate(View view) {
        addFunction();
        initViewUser();
    }

    /**
     * Runs when the tab is switched back into view. The header is redrawn at once from stored
     * data, and netGetUser redraws it again once fresh data arrives or the request fails.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            netGetUser();
            initViewUser();
        }
    }

    /**
     * Single entry point for redrawing the header; isLogin is recorded so the fragment keeps the
     * state it last showed.
     */
    public void initViewUser() {
        isLogin = SPUserDate.isLogin();
        if (isLogin) {
            initViewLogin();
        } else {
            initViewNotLogin();
        }
    }

    public void initViewNotLogin() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getActivity(), 175));
        flTitle.setLayoutParams(layoutParams);
        flTitle.setBackgroundResource(R.drawable.selector_me_title_bg_not_login);
        llUserData.setVisibility(View.GONE);
        cbSex.setVisibility(View.GONE);
        FrameLayout.LayoutParams userParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        userParams.setMargins(DensityUtil.dip2px(getActivity(), 15), 0, 0, DensityUtil.dip2px(getActivity(), 20));
        userParams.gravity = Gravity.BOTTOM;
        rlUser.setLayoutParams(userParams);
        tvName.setText("登录/注册");
        tvID.setText("登录可查看更多功能");
        ivUserHead.setImageURI(Uri.parse("res:///" + R.mipmap.icon_default_head));
        viewDot.setVisibility(View.GONE);
    }

    /**
     * Logged-in form: the title area grows to 200dp and the user block's bottom margin to 55dp,
     * leaving room for the visible llUserData row below it.
     */
    public void initViewLogin() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getActivity(), 200));
        flTitle.setLayoutParams(layoutParams);
        flTitle.setBackgroundResource(R.drawable.selector_me_title_bg);
        llUserData.setVisibility(View.VISIBLE);
        cbSex.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams userParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        userParams.setMargins(DensityUtil.dip2px(getActivity(), 15), 0, 0, DensityUtil.dip2px(getActivity(), 55));
        userParams.gravity = Gravity.BOTTOM;
        rlUser.setLayoutParams(userParams);

        // Null nickname or user id show as empty text instead of "null"; the ID line keeps its
        // "ID:" prefix either way.
        UserInfo userInfo = SPUserDate.getUserInfo();
        tvName.setText(userInfo.nickname == null ? "" : userInfo.nickname);
        tvID.setText("ID:" + (userInfo.user_id == null ? "" : userInfo.user_id));
        ivUserHead.setImageURI(userInfo.photo);

        // sex "1" shows the box checked, "2" shows it unchecked, and any other value, including
        // null, hides it.
        if ("1".equals(userInfo.sex)) {
            cbSex.setVisibility(View.VISIBLE);
            cbSex.setChecked(true);
        } else if ("2".equals(userInfo.sex)) {
            cbSex.setVisibility(View.VISIBLE);
            cbSex.setChecked(false);
        } else {
            cbSex.setVisibility(View.GONE);
        }
        // The dot is shown only when is_reply equals 1; NoticeReceiver later updates it from
        // pushed broadcasts.
        viewDot.setVisibility(userInfo.is_reply == 1 ? View.VISIBLE : View.GONE);

        // Without a user_follow map the counters are left as they were and not reset.
        if (SPUserDate.getUserInfo().user_follow == null) return;

        // Missing keys show as "0". The keys map to views crosswise: "team" fills the follow
        // count, "follow" the collection count, "order" the appointment count and "comm" the
        // comment count.
        String follow = SPUserDate.getUserInfo().user_follow.get("follow") == null ? "0" : SPUserDate.getUserInfo().user_follow.get("follow");
        String team = SPUserDate.getUserInfo().user_follow.get("team") == null ? "0" : SPUserDate.getUserInfo().user_follow.get("team");
        String comm = SPUserDate.getUserInfo().user_follow.get("comm") == null ? "0" : SPUserDate.getUserInfo().user_follow.get("comm");
        String order = SPUserDate.getUserInfo().user_follow.get("order") == null ? "0" : SPUserDate.getUserInfo().user_follow.get("order");

        tvFollowNum.setText(team);
        tvAppointmentNum.setText(order);
        tvCollectionNum.setText(follow);
        tvCommentNum.setText(comm);
    }

    /**
     * Rebuilds the whole row list so it always matches listUserFunction.
     */
    public void addFunction() {
        llFunction.removeAllViews();
        for (UserFunction mUserFunction : listUserFunction) {
            llFunction.addView(initFuntionView(mUserFunction));
        }
    }

    /**
     * Each row is 40dp high; rows set apart get a 10dp top margin and the rest 1dp, which shows as
     * a thin divider above them.
     */
    public View initFuntionView(final UserFunction mUserFunction) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_me_function, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getActivity(), 40f));
        if (mUserFunction.isKeepApart) {
            layoutParams.setMargins(0, DensityUtil.dip2px(getActivity(), 10f), 0, 0);
        } else {
            layoutParams.setMargins(0, DensityUtil.dip2px(getActivity(), 1f), 0, 0);
        }
        view.setLayoutParams(layoutParams);
        ImageView ivIcon = view.findViewById(R.id.ivIcon);
        TextView tvFunctionName = view.findViewById(R.id.tvName);
        // A logo of 0 leaves the layout's own icon in place.
        if (mUserFunction.logo != 0) {
            ivIcon.setImageResource(mUserFunction.logo);
        }
        tvFunctionName.setText(mUserFunction.name == null ? "" : mUserFunction.name);
        // Rows with a target class open it, and those flagged isLogin first ask for login when
        // SPUserDate reports no user.
        if (mUserFunction.classz != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mUserFunction.isLogin) {
                        if (!SPUserDate.isLogin()) {
                            showLoginDialog();
                            return;
                        }
                    }
                    Intent intent = new Intent(getActivity(), mUserFunction.classz);
                    startActivity(intent);
                }
            });
        }

        // Set after the class listener, so when a row has both, its own listener replaces the
        // class launch.
        if (mUserFunction.onClickListener != null) {
            view.setOnClickListener(mUserFunction.onClickListener);
        }
        return view;
    }

    /**
     * Shows a progress dialog, fetches the server version and compares its number with the
     * installed versionCode. For example, a server number of 12 against an installed 11 opens the
     * update dialog, while 11 against 11 shows the up-to-date toast. If the package lookup fails,
     * versionCode stays 0 and any positive server number counts as newer.
     */
    public void updateApk() {
        showDialog("正在检查最新版本");
        HttpManage.request(HttpManage.createApi().getVersion(), this, true, new HttpManage.ResultListener<Version>() {
            @Override
            public void success(final Version data) {
                cancelDialog();
                PackageManager manager = getActivity().getPackageManager();
                int versionCode = 0;
                try {
                    PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                    versionCode = info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (data.number > versionCode) {
                    UpdateAppDialog.Builder builder = new UpdateAppDialog.Builder(getActivity());
                    builder.setVersion(data);
                    builder.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The static download URL and file name are assigned before
                            // startService so they hold this version's values when the service is
                            // launched.
                            UpdateApkService.APP_DOWNLOAD_URL = data.address;
                            UpdateApkService.APP_PACKAGE = getActivity().getPackageName() + ".apk";
                            Intent intent = new Intent(getActivity(), UpdateApkService.class);
                            getActivity().startService(intent);
                            showToast("正在下载应用最新安装包");
                        }
                    });
                    builder.create().show();
                } else {
                    showToast("已是最新版本");
                }
            }

            // On failure the progress dialog is only closed; no message is shown.
            @Override
            public void error(int code, String msg) {
                cancelDialog();
            }
        });
    }

    /**
     * Skipped when logged out. Uses the stored token to fetch the profile; a non-null result
     * replaces SPUserDate.userInfo and is saved before the header is redrawn. On error the header
     * is redrawn from the stored data.
     */
    public void netGetUser() {
        if (!SPUserDate.isLogin()) return;
        HttpManage.request(HttpManage.createApi().getUserInfo(SPUserDate.getUserInfo().token), this, false, new HttpManage.ResultListener<UserInfo>() {
            @Override
            public void success(UserInfo data) {
                if (data != null) {
                    SPUserDate.userInfo = data;
                    SPUserDate.save();
                    initViewUser();
                }
            }

            @Override
            public void error(int code, String msg) {
                initViewUser();
            }
        });
    }

    /**
     * One row of the function list: either classz (an activity to start, optionally behind the
     * login check) or onClickListener (a custom action) decides what a tap does.
     */
    class UserFunction implements Serializable {
        public int id;
        public int logo;
        public String name;
        public boolean isKeepApart; //是否与其它选项隔离，隔离为true
        public Class classz;
        public View.OnClickListener onClickListener;
        public boolean isLogin;

        /**
         * Leaves isLogin false, so rows built this way never ask for login.
         */
        public UserFunction(int id, int logo, String name, boolean isKeepApart, Class classz, View.OnClickListener onClickListener) {
            this.id = id;
            this.logo = logo;
            this.name = name;
            this.isKeepApart = isKeepApart;
            this.classz = classz;
            this.onClickListener = onClickListener;
        }

        public UserFunction(int id, int logo, String name, boolean isKeepApart, boolean isLogin, Class classz, View.OnClickListener onClickListener) {
            this.id = id;
            this.logo = logo;
            this.name = name;
            this.isKeepApart = isKeepApart;
            this.isLogin = isLogin;
            this.classz = classz;
            this.onClickListener = onClickListener;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab_me;
    }

    NoticeReceiver mNoticeReceiver;

    /**
     * Reacts only while logged in; an is_reply extra of 1 shows the reply dot, and anything else,
     * including a missing extra, hides it.
     */
    class NoticeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !SPUserDate.isLogin()) return;
            int isReply = intent.getIntExtra("is_reply", 0);
            viewDot.setVisibility(isReply == 1 ? View.VISIBLE : View.GONE);
        }
    }

}
