/*
 * Runs a started Android service that keeps one WebSocketEcho connection to the chat server and
 * passes its events to the app as broadcasts. Callers use serviceConnect or serviceCloseSoket,
 * which start the service with a status extra, and onStartCommand routes that extra to initConnect
 * or CloseSoket. The user and room ids are kept in fields so the listener can send authentication
 * each time the socket opens. Status changes go out on IM_STATUS_ACTION and decoded chat messages
 * on IM_MESSAGE_ACTION.
 */
package cc.raldebex.raldebex.service.im;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cc.raldebex.raldebex.model.im.ImMessage;

import com.google.gson.Gson;

public class ImService extends Service {

    public static final String IM_STATUS_ACTION = "com.raldebex.raldebex.ImService.IM_STATUS_ACTION";
    public static final String IM_MESSAGE_ACTION = "com.raldebex.raldebex.ImService.IM_MESSAGE_ACTION";
    public static final String MATCH_SEND_CHAT_ACTION = ImService.class.getName() + ".MATCH_SEND_CHAT_ACTION";
    public static final int STATUS_CONNECT = 1;
    public static final int STATUS_CLOSE = 2;

    private WebSocketEcho webSocket;

    String userId = "";
    String roomId = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients reach the service only through startService intents
        // and hear back only through broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        CloseSoket();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.print("-----------onStartCommand-----------");
        if (intent != null) {
            // A missing status extra defaults to STATUS_CONNECT, so a plain start intent also
            // connects.
            int status = intent.getIntExtra("status", STATUS_CONNECT);
            if(status==STATUS_CONNECT){
                initConnect(intent);
            }else if(status==STATUS_CLOSE){
                CloseSoket();
            }
            return super.onStartCommand(intent, flags, startId);
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    public void initConnect(Intent intent){
        String userId = intent.getStringExtra("userId");
        String roomId = intent.getStringExtra("roomId");
        if (userId != null && roomId != null) {
            // Nothing happens only when the same ids are already connected. If the ids differ but
            // the socket is still connected, only the stored ids change, and they reach the server
            // on the next open, which sends authentication.
            if (!(userId.equals(this.userId) && roomId.equals(this.roomId) && webSocket != null && webSocket.isConnect())) {
                //不同代表切换用户 或者重新进入失败了
                this.userId=userId;
                this.roomId=roomId;
                if(webSocket==null || !webSocket.isConnect()){
                    initWebSocket();
                }
            }
        } else {
            // Without ids the stored ones are kept and reused by open; they are empty strings
            // until a connect intent supplies ids.
            if(webSocket==null || !webSocket.isConnect()) {
                initWebSocket();
            }
        }
    }

    public void CloseSoket(){
        if (webSocket != null) {
            // Close also clears the echo's own listener and handler, so no queued event reaches
            // the service after this.
            webSocket.Close();
            webSocket.setOnImListener(null);
            webSocket = null;
        }
    }


    private void initWebSocket(){
        // The old connection is detached and closed before a new one is made, so its late
        // callbacks cannot report through onImListener.
        if(webSocket!=null){
            webSocket.setOnImListener(null);
            CloseSoket();
        }
        webSocket=new WebSocketEcho();
        webSocket.setOnImListener(onImListener);
        webSocket.connect();
    }

    /**
     * Runs on the main thread, because WebSocketEcho posts every event through a main-looper
     * Handler. Each status broadcast carries 0, 1 or 2 from WebSocketEcho's status constants.
     */
    WebSocketEcho.OnImListener onImListener=new WebSocketEcho.OnImListener() {
        @Override
        public void open() {
            // The stored ids start as empty strings and are set only from non-null extras, so this
            // check always passes and every open sends authentication, even with empty ids.
            if (userId != null && roomId != null) {
                //重新进入群聊认证
                webSocket.authMessage(userId, roomId);
            }
            Intent intent = new Intent(IM_STATUS_ACTION);
            intent.putExtra("status", webSocket == null ? WebSocketEcho.STATUS_NO_CONNECT :  webSocket.getStatus());
            sendBroadcast(intent);
        }

        @Override
        public void authSuccess() {
            Intent intent = new Intent(IM_STATUS_ACTION);
            intent.putExtra("status", webSocket == null ? WebSocketEcho.STATUS_NO_CONNECT :  webSocket.getStatus());
            sendBroadcast(intent);
        }

        @Override
        public void close() {
            Intent intent = new Intent(IM_STATUS_ACTION);
            intent.putExtra("status", webSocket == null ? WebSocketEcho.STATUS_NO_CONNECT :  webSocket.getStatus());
            sendBroadcast(intent);
        }

        @Override
        public void message(String result) {
            // The body is parsed as JSON into ImMessage and attached as an intent extra, which
            // compiles only because ImMessage is Serializable or Parcelable.
            ImMessage message = new Gson().fromJson(result, ImMessage.class);
            Intent intent = new Intent(IM_MESSAGE_ACTION);
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }
    };


    /**
     * Starts the service, or reaches it if it is already running, with the ids to connect and
     * authenticate. Repeating the call with the same ids while connected does nothing.
     */
    public static void serviceConnect(Context context, String userId, String roomId) {
        Intent service = new Intent(context, ImService.class);
        service.putExtra("status", STATUS_CONNECT);
        service.putExtra("userId", userId);
        service.putExtra("roomId", roomId);
        context.startService(service);
    }

    public static void serviceCloseSoket(Context context){
        Intent service = new Intent(context, ImService.class);
        service.putExtra("status", STATUS_CLOSE);
        context.startService(service);
    }

}
