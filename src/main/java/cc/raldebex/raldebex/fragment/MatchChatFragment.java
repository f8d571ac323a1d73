/*
 * Shows a match's live chat room as a list and lets a logged-in user with a bound phone post to
 * it. Messages reach listMessage from several places: ImMessageReceiver broadcasts from ImService,
 * the MATCH_HISTORY_CHAT_ACTION and MATCH_SEND_CHAT_ACTION EventBus events, and setListMessage
 * from the host. Posting goes through showInputDiloag, then sendMessage, then the server; on
 * success an event is posted that eventBusMessage appends, so a sent message appears only once it
 * is accepted. The system-message checkbox is stored in SPUtils and broadcast with
 * CHAT_WELCOME_ACTION so every registered instance stays in step. onStart connects ImService for
 * roomId, and ImStatusReceiver reconnects whenever it reports status 0.
 */
package cc.raldebex.raldebex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.MatchDetailsActivity;
import cc.raldebex.raldebex.activity.user.ChangePhoneNewActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.dialog.ImageDialgo;
import cc.raldebex.raldebex.dialog.InputCommentDialog;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.MatchInfo;
import cc.raldebex.raldebex.model.im.ImMessage;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.service.im.ImService;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MatchChatFragment  extends BaseListFragment2{

    TextView tvComment,tvSend;
    View inputComment;

    ImageView ivClose,ivChatEdit;
    RelativeLayout rlNotice;
    TextView tvNotice;
    CheckBox cbWelcome;
    TextView tvBottomNewMessage;
    /**
     * Pending task that hides the new-message banner; it is null when none is pending and is kept
     * so a click or a newer arrival can cancel it.
     */
    Runnable runBottomNewMessage;

    /**
     * Passed to ImService.serviceConnect and to the comment_im request, so the host sets it before
     * onStart and before any send.
     */
    String roomId;

    /**
     * Minimum gap between two posts, in seconds; the check multiplies it by 1000, so 10 becomes
     * 10000 ms.
     */
    int im_interval = 10;

    MatchInfo matchInfo;

    /**
     * Backing data for getCount and getView; it starts empty rather than null.
     */
    List<ImMessage> listMessage = new ArrayList<>();

    ImMessageReceiver  mImMessageReceiver;
    ImStatusReceiver  mImStatusReceiver;

    /**
     * isSendWelcome makes initViewDate post a type "2" entry for the current user, and a false
     * isShowInputLayout swaps the input bar for the edit icon.
     */
    boolean isSendWelcome= false,isShowInputLayout = true;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_match_chat;
    }

    /**
     * The message receiver is registered here and unregistered in onDestroy, so chat keeps
     * collecting while the fragment is stopped; only the status receiver follows onStart and
     * onStop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);

        mImMessageReceiver = new ImMessageReceiver();
        IntentFilter imFilter = new IntentFilter(ImService.IM_MESSAGE_ACTION);
        // Chat messages come only from the app's own ImService, so from API 33 on the receiver is
        // not exported to other apps.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(mImMessageReceiver,imFilter,Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(mImMessageReceiver,imFilter);
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        tvNotice = view.findViewById(R.id.tvNotice);
        ivClose = view.findViewById(R.id.ivClose);
        ivChatEdit = view.findViewById(R.id.ivChatEdit);
        rlNotice = view.findViewById(R.id.rlNotice);
        inputComment = view.findViewById(R.id.inputComment);
        cbWelcome = view.findViewById(R.id.cbWelcome);
        tvBottomNewMessage = view.findViewById(R.id.tvBottomNewMessage);

        tvComment = inputComment.findViewById(R.id.tvComment);
        tvSend = inputComment.findViewById(R.id.tvSend);
    }

    @Override
    public void initDate() {
        super.initDate();
        // Created here but registered only in onStart, so onStart must not run before this.
        mImStatusReceiver = new ImStatusReceiver();
        cbWelcome.setChecked(SPUtils.instance().getBoolean("SP_OPEN_WELCOME_CHAT",false));
    }

    @Override
    public void initListener() {
        super.initListener();

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlNotice.setVisibility(View.GONE);
            }
        });

        tvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag lookup stops a quick double tap from stacking a second input dialog.
                if(getFragmentManager().findFragmentByTag("inputCommentDialog")==null){
                    showInputDiloag("吐个槽呗~~~");
                }
            }
        });

        ivChatEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getFragmentManager().findFragmentByTag("inputCommentDialog")==null){
                    showInputDiloag("吐个槽呗~~~");
                }
            }
        });

        tvBottomNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no messages the scroll target would be -1, so the click does nothing.
                if(listMessage==null||listMessage.size()<1){
                    return;
                }

                lvData.smoothScrollToPosition(listMessage.size() - 1);

                v.setVisibility(View.GONE);

                // The banner is already hidden, so its pending hide task is dropped.
                if(runBottomNewMessage!=null)
                    v.removeCallbacks(runBottomNewMessage);
            }
        });

        cbWelcome.setOnCheckedChangeListener(OnWelComeCheckListener);
    }


    /**
     * Held in a field so eventBusMessage can detach it and attach it again around programmatic
     * changes.
     */
    CompoundButton.OnCheckedChangeListener OnWelComeCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showToast(isChecked?"已开启接收系统消息":"已关闭接收系统消息");
            SPUtils.instance().put("SP_OPEN_WELCOME_CHAT",isChecked).apply();
            // Every subscribed instance gets this, including this one; since its checkbox already
            // matches, the handler skips setChecked and nothing loops.
            EventBus.getDefault().post(new EvenbusMessage(CHAT_WELCOME_ACTION,isChecked));
        }
    };

    @Override
    public void netData() {

    }

    @Override
    public void initViewDate(View view) {
        super.initViewDate(view);

        if(!isShowInputLayout){
            inputComment.setVisibility(View.GONE);
            ivChatEdit.setVisibility(View.VISIBLE);
        }

        int padding = DensityUtil.dip2px(getActivity(),5);
        setPadding(padding,padding);
        setDivider(padding,getResources().getColor(R.color.bg));

        tvComment.setText("吐个槽呗~~~");
        tvSend.setText("发送");

        if(matchInfo!=null){
            // The text is applied only when tvNotice is already visible; it becomes visible
            // through the layout or through setMatchInfo.
            if(matchInfo.content!=null&&tvNotice.getVisibility()==View.VISIBLE) {
                tvNotice.setText(matchInfo.content);
                tvNotice.setSelected(true);
                tvNotice.setVisibility(View.VISIBLE);
            }
        }

        // The welcome entry is type "2" with no photo and empty content.
        if(SPUserDate.getUserInfo()!=null&&isSendWelcome){
            sendMessage(SPUserDate.getUserInfo().nickname, null, "2", SPUserDate.getUserInfo().user_id, roomId,"");
        }

        // Posting defers the click until after layout, so the list scrolls to its last row and the
        // banner hides with its pending task cancelled.
        tvBottomNewMessage.post(new Runnable() {
            @Override
            public void run() {
                tvBottomNewMessage.performClick();
            }
        });
    }

    public void setRoomId(String roomId){
        this.roomId = roomId;
    }

    public void setSendWelcome(boolean isSendWelcome){
        this.isSendWelcome = isSendWelcome;
    }

    public void setShowInputLayout(boolean isShowInputLayout){
        this.isShowInputLayout = isShowInputLayout;
    }

    /**
     * An existing list is refilled in place, so everything holding that reference sees the new
     * data; a null argument just empties it.
     */
    public void setListMessage(List<ImMessage> listMessage) {
        if(this.listMessage!=null){
            this.listMessage.clear();
            if(listMessage!=null)
                this.listMessage.addAll(listMessage);
        }else{
            if(listMessage!=null)
                this.listMessage = listMessage;
        }


        // Adapter can still be null when this is called before the list view exists.
        if(Adapter!=null){
            Adapter.notifyDataSetChanged();
        }
    }

    public List<ImMessage> getListMessage() {
        return listMessage;
    }

    /**
     * May be called before initView; tvNotice is then null and initViewDate applies the content
     * later.
     */
    public void setMatchInfo(MatchInfo matchInfo) {
        this.matchInfo = matchInfo;
        if(tvNotice!=null){
            if(matchInfo!=null&&matchInfo.content!=null) {
                tvNotice.setText(matchInfo.content);
                tvNotice.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Prefixed with the class name so the action string cannot clash with other EventBus actions.
     */
    public static String CHAT_WELCOME_ACTION = MatchChatFragment.class.getName()+"CHAT_WELCOME_ACTION";
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBusMessage(EvenbusMessage message){
        // History goes in front of existing messages; selecting its last index keeps the view at
        // the seam, e.g. 20 older messages select position 19.
        if(MatchDetailsActivity.MATCH_HISTORY_CHAT_ACTION.equals(message.action)&&message.object!=null){
            List<ImMessage> listHistory = (List<ImMessage>) message.object;
            listMessage.addAll(0,listHistory);
            notifyDataSetChanged();
            lvData.setSelection(listHistory.size()-1);
        }else if(ImService.MATCH_SEND_CHAT_ACTION.equals(message.action)&&message.object!=null){
            ImMessage sentMessage = (ImMessage) message.object;
            listMessage.add(sentMessage);
            notifyDataSetChanged();
            moveListView();
        }else if(CHAT_WELCOME_ACTION.equals(message.action)){
            // The listener is detached so syncing from another instance does not toast, write
            // SPUtils or post the event again.
            cbWelcome.setOnCheckedChangeListener(null);
            boolean isChecked = (boolean) message.object;
            if(cbWelcome.isChecked()!=isChecked)
                cbWelcome.setChecked(isChecked);
            cbWelcome.setOnCheckedChangeListener(OnWelComeCheckListener);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop, so it is registered again on each start.
        IntentFilter statusFilter = new IntentFilter(ImService.IM_STATUS_ACTION);
        getActivity().registerReceiver(mImStatusReceiver,statusFilter);
        // Without a logged-in user id the connection uses "0" as the user id.
        if(SPUserDate.getUserInfo()!=null&&SPUserDate.getUserInfo().user_id!=null){
            ImService.serviceConnect(getActivity(),SPUserDate.getUserInfo().user_id,roomId);
        }else{
            ImService.serviceConnect(getActivity(),"0",roomId);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mImStatusReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(runBottomNewMessage!=null)
            tvBottomNewMessage.removeCallbacks(runBottomNewMessage);

        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(mImMessageReceiver);
    }

    @Override
    public int getCount() {
        if(listMessage==null){
            return 0;
        }else
            return listMessage.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, but the child views are looked up on every call.
        if(convertView==null){
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_chat_rom,null);
        }

        SimpleDraweeView ivHead = convertView.findViewById(R.id.ivHead);
        TextView tvMessage = convertView.findViewById(R.id.tvMessage);

        ImMessage imMessage = listMessage.get(position);
        CharSequence roomText = imMessage.getRoomText();
        tvMessage.setText(roomText==null?"":roomText);

        // Type "2" entries have no avatar, so the head image is hidden; other types show the
        // sender's photo.
        if("2".equals(imMessage.type)){
            ivHead.setVisibility(View.GONE);
        }else{
            ivHead.setVisibility(View.VISIBLE);
            ivHead.setImageURI(imMessage.photo);
        }

        return convertView;
    }

    public void moveListView(){
        // Scrolls only when the last visible row is within three of the end: with 50 messages, a
        // last visible row of 47 scrolls to 49, while 40 leaves the view alone.
        if(lvData.getLastVisiblePosition()>=listMessage.size()-3)
        lvData.smoothScrollToPosition(listMessage.size() - 1);
    }

    public void showBottomNewMessage(){
        // Cancelling the earlier task restarts the 3 second timer from the newest arrival.
        if(runBottomNewMessage!=null)
            tvBottomNewMessage.removeCallbacks(runBottomNewMessage);

        tvBottomNewMessage.setVisibility(View.VISIBLE);
        tvBottomNewMessage.postDelayed(runBottomNewMessage = new Runnable() {
            @Override
            public void run() {
                tvBottomNewMessage.setVisibility(View.GONE);
                // Clearing the field tells later callers that no hide is pending.
                tvBottomNewMessage.removeCallbacks(this);
                runBottomNewMessage = null;
            }
        },3000);
    }

    public void showInputDiloag(String hint) {

        // The checks run in order: login, then phone binding, and only then is the dialog built.
        if (!SPUserDate.isLogin()) {
            showLoginDialog();
            return;
        }

        if (SPUserDate.getUserInfo().phone == null || "".equals(SPUserDate.getUserInfo().phone)) {
            showBindPhoneDialog();
            return;
        }

        InputCommentDialog dialog = new InputCommentDialog();
        dialog.setCommentHint(hint);
        dialog.setOnSendCommentListener(new InputCommentDialog.onSendCommentListener() {
            @Override
            public void sendComment(String comment) {
                if(SPUserDate.getUserInfo()!=null){
                    // The last send time defaults to 0, so the first post passes; a post 4000 ms
                    // after the last one is rejected because 4000 < 10000.
                    long previousTime = SPUtils.instance().getLong("SP_SEND_CHAT_ROOM_TIME", 0);
                    if(System.currentTimeMillis()-previousTime<im_interval*1000){
                        showToast("发言频率过快,两次发言时间间隔不少于"+im_interval+"秒");
                        return;
                    }

                    // The time is saved before the request is made, so a post that then fails
                    // still starts the wait.
                    SPUtils.instance().put("SP_SEND_CHAT_ROOM_TIME",System.currentTimeMillis()).apply();

                    try{
                        // Trims the text and collapses runs of line breaks, e.g. "a\n\n\nb"
                        // becomes "a\nb".
                        comment = comment.trim();
                        comment = comment.replaceAll("\r+", "\r");
                        comment = comment.replaceAll("\n+","\n");
                    }catch (Exception e){

                    }

                    sendMessage(SPUserDate.getUserInfo().nickname, SPUserDate.getUserInfo().photo, "1", SPUserDate.getUserInfo().user_id,roomId, comment);
                    // The dialog stays open when the post is rejected for frequency, so the text
                    // is not lost.
                    dialog.close();
                }
            }
        });


            dialog.show(getFragmentManager(), "inputCommentDialog");


    }

    public void showBindPhoneDialog() {
        ImageDialgo.Builder builder = new ImageDialgo.Builder(getActivity());
        builder.setTitle("您尚未绑定手机\n请去绑定手机再来发言吧");
        builder.setResImage(R.mipmap.image_dialog_not_login);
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
                        intent.putExtra("title", "绑定手机号");
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * The roomId parameter shadows the field. Nothing happens without user info, and errors are
     * dropped silently.
     */
    public void sendMessage(final String nickname, final String photo, final String type, final String user_id, String roomId, final String content) {

        if (SPUserDate.getUserInfo() == null) return;
        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().comment_im(token, nickname, photo, type, user_id, roomId, content), this, true, new HttpManage.ResultListener<HashMap<String, String>>() {
            @Override
            public void success(HashMap<String, String> stringStringHashMap) {
                // Rebuilt locally from the sent values, since the response map is not read.
                ImMessage imMessage = new ImMessage();
                imMessage.type = type;
                imMessage.content = content;
                imMessage.user_id = user_id;
                imMessage.nickname = nickname;
                imMessage.photo = photo;

                // Posted instead of added directly, so every subscriber, including other
                // instances, appends the same message.
                EventBus.getDefault().post(new EvenbusMessage(ImService.MATCH_SEND_CHAT_ACTION,imMessage));
            }

            @Override
            public void error(int code, String msg) {
            }
        });
    }

    class ImMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages arrive as a serializable "message" extra from ImService.
            ImMessage imMessage =(ImMessage) intent.getSerializableExtra("message");

            if(imMessage!=null){

                // Type "3" is only logged and never shown.
                if(imMessage.type.equals("3")){
                    Log.e("ImMessageReceiver","3");
                }else if(imMessage.type.equals("2")&&!cbWelcome.isChecked()){
                    // system messages are ignored while receiving them is switched off
                }else{
                    if(listMessage==null){
                        listMessage = new ArrayList<>();
                    }

                    Log.e("ImMessageReceiver","2 OR 1");

                    // A logged-in user's own messages are skipped because they already arrive
                    // through MATCH_SEND_CHAT_ACTION; without a user only types "1" and "2" are
                    // added.
                    if(SPUserDate.getUserInfo()!=null&&SPUserDate.getUserInfo().user_id!=null){
                        if(!SPUserDate.getUserInfo().user_id.equals(imMessage.user_id))
                            listMessage.add(imMessage);
                    }else{
                        if("2".equals(imMessage.type)||"1".equals(imMessage.type))
                            listMessage.add(imMessage);
                    }

                    // The banner shows when more than three messages lie past the last visible
                    // row, e.g. 50 messages with row 45 visible gives 48 < 50.
                    if(lvData.getLastVisiblePosition()+3<listMessage.size()){
                        showBottomNewMessage();
                    }

                    // keep at most the latest 1000 messages
                    while(listMessage.size()>1000){
                        listMessage.remove(0);
                    }

                    notifyDataSetChanged();
                    moveListView();
                }
            }
        }
    }

    class ImStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent!=null){
                // A missing extra reads as 0 and so also triggers a reconnect.
                int status = intent.getIntExtra("status",0);
                if(status==0){
                    if(SPUserDate.getUserInfo()!=null&&SPUserDate.getUserInfo().user_id!=null){
                        ImService.serviceConnect(getActivity(),SPUserDate.getUserInfo().user_id,roomId);
                    }else{
                        ImService.serviceConnect(getActivity(),"0",roomId);
                    }
                }
            }

        }
    }
}
