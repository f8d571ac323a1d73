/*
 * Holds the app's binary WebSocket link to the chat server: it opens the socket, sends a heartbeat
 * every 30 seconds, authenticates with user and room ids, and decodes incoming packets. Every
 * packet starts with a 16-byte big-endian header holding total length, header length, version,
 * operation and sequence, followed by the body. Socket callbacks arrive on OkHttp and Timer
 * threads, and open, close, auth and message events are handed to ImHander on the main looper,
 * which calls the OnImListener. Status moves from 0 to 1 on open, to 2 on an auth reply, and back
 * to 0 on failure or Close.
 */
package cc.raldebex.raldebex.service.im;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import cc.raldebex.raldebex.net.HttpManage;

public final class WebSocketEcho extends WebSocketListener {

    /**
     * Heartbeat count, with no binary reply in between, at which the next timer tick closes the
     * connection.
     */
    private static final int CHAT_MAX_NUM =  2;
    private static final int heartbeat_time =  30;
    /**
     * Static, so it is shared by every instance; connect, Close and isConnect all act on this one
     * socket, and connect on any instance cancels the previous one.
     */
    private static WebSocket sWebSocket;

    /**
     * Raised when a heartbeat is built and reset to zero by any binary frame from the server.
     */
    private int UnresponsiveNumber;
    private Timer heartbeatTime;
    /**
     * Set to null by Close, which makes every later send* call do nothing.
     */
    private Handler handler = new ImHander();
    private OnImListener mOnImListener;
    public void setOnImListener(OnImListener onImListener) {
        mOnImListener = onImListener;
    }

    public void connect() {
        if (sWebSocket != null) {
            sWebSocket.cancel();
        }
        // A read timeout of 0 disables it, so a quiet socket stays open and the heartbeat counter
        // decides when to give up.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        // The HTTP base URL becomes a WebSocket URL by swapping only the leading "http", so https
        // maps to wss; then "sub" is appended.
        Request request = new Request.Builder()
                .url(HttpManage.BASE_URL.replaceFirst("^http", "ws") + "sub")
                .build();
        sWebSocket = client.newWebSocket(request, this);
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void onOpen(final WebSocket webSocket, Response response) {
        Log.e("webSoketEcho", "连接成功");
        //每隔30秒发心跳包
        if (heartbeatTime != null) {
            heartbeatTime.cancel();
            heartbeatTime = null;
        }
        // A delay of 0 sends the first heartbeat at once on open; later ones follow every
        // heartbeat_time*1000 = 30000 ms on the Timer thread.
        heartbeatTime = new Timer();
        heartbeatTime.schedule(new TimerTask() {
            @Override
            public void run() {
                heartbeatMessage();
            }
        }, 0, heartbeat_time*1000);

        // Set before the open event is posted, so the listener sees a connected status when it
        // handles open.
        status=STATUS_ALREADY_CONNECT;
        sendopen();

    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Text frames are only logged and do not reset UnresponsiveNumber; only binary frames are
        // decoded.
        Log.e("webSoketEcho", "获取到消息: " + text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        Log.e("webSoketEcho", "获取到消息:onMessage ");
        UnresponsiveNumber=0;
        splitData(bytes.toByteArray());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.e("webSoketEcho", "--------------------onClosing-----------");
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        t.printStackTrace();
        Log.e("webSoketEcho", "--------------------onFailure-----------");
        // Status drops to 0 before the close event is posted, so the listener's close handler
        // reads STATUS_NO_CONNECT.
        status=STATUS_NO_CONNECT;
        sendClose();
    }

    /**
     * Detaches the listener and handler before cancelling the socket and timer, so no event is
     * delivered after it returns, and repeated calls find nulls and do nothing more.
     */
    public synchronized void Close() {
        Log.e("webSoketEcho", "连接关闭");
        mOnImListener=null;
        handler=null;
        if (sWebSocket != null) {
            sWebSocket.cancel();
            sWebSocket = null;
        }

        if (heartbeatTime != null) {
            heartbeatTime.cancel();
            heartbeatTime = null;
        }

        status=STATUS_NO_CONNECT;
        System.gc();
    }

    public boolean isConnect(){
        // Connected means the shared socket exists and status is 1 or 2; authentication is not
        // required.
        return (sWebSocket!=null && (status==STATUS_ALREADY_CONNECT || status==STATUS_ALREADY_AUTH));
    }

    public boolean isAuth(){
        return (sWebSocket!=null && status==STATUS_ALREADY_AUTH);
    }

    //0 未连接 1已连接未认证 2 已认证
    public static final int STATUS_NO_CONNECT = 0;
    public static final int STATUS_ALREADY_CONNECT = 1;
    public static final int STATUS_ALREADY_AUTH = 2;
    private int status = STATUS_NO_CONNECT;
    public int getStatus() {
        return status;
    }


    //websocket内容开始
    //定义协议部类偏移
    public static final int packetOffset = 0;
    public static final int headerOffset = 4;
    public static final int verOffset = 6;
    public static final int opOffset = 8;
    public static final int seqOffset = 12;
    //协议包头大小
    public static final int rawHeaderLen = 16;
    //websocket内容结束

    public  void splitData(final byte[] data) {
        messageHandle(data);
    }

    //服务器发送消息操作
    public void messageHandle(final byte[] data) {
        // Anything shorter than one header is ignored.
        if (data == null || data.length < rawHeaderLen) {
            return;
        }
        //获取包总长度
        int packetLen = (int) BruteForceCoding.decodeIntBigEndian(data, packetOffset, 4);
        //获取头部长度
        int headerPac = (int) BruteForceCoding.decodeIntBigEndian(data, headerOffset, 2);
        //获取客户端版本
        int ver = (int) BruteForceCoding.decodeIntBigEndian(data, verOffset, 2);
        //获取操作类型
        int operation = (int) BruteForceCoding.decodeIntBigEndian(data, opOffset, 4);
        //发包递增id号
        int sequenceId = (int) BruteForceCoding.decodeIntBigEndian(data, seqOffset, 4);

        // Only operations 3, 8 and 9 are handled; any other code is dropped.
        if (BRIDGE_Ipc_ACTION_HEARTBEAT_REPLY == operation) {
            Log.e("webSoketEcho", "心跳回复 ");
        } else if (BRIDGE_Ipc_ACTION_AUTH_REPLY == operation) {
            authSuccess();
        } else if (BRIDGE_Ipc_ACTION_MESSAGE == operation) {
            //取出是消息内容去掉头部剩下就是消息
            if (packetLen <= 0) {
                return;
            }
            // For operation 9 the bytes after the outer header hold one or more inner packets,
            // each with its own header. Example: 37 bytes with an inner length of 21 and an inner
            // header of 16 give a body at 32..37 (5 bytes), then position becomes 37 and the loop
            // ends.
            for (int position = rawHeaderLen; position < data.length; ) {
                byte[] remaining = Arrays.copyOfRange(data, position, data.length);
                if (remaining.length < rawHeaderLen) {
                    return;
                }
                int packetLenp = (int) BruteForceCoding.decodeIntBigEndian(remaining, packetOffset, 4);
                int headerPacp = (int) BruteForceCoding.decodeIntBigEndian(remaining, headerOffset, 2);
                int verp = (int) BruteForceCoding.decodeIntBigEndian(remaining, verOffset, 2);
                int operationp = (int) BruteForceCoding.decodeIntBigEndian(remaining, opOffset, 4);
                int sequenceIdp = (int) BruteForceCoding.decodeIntBigEndian(remaining, seqOffset, 4);
                // Rejects an inner packet whose lengths do not fit in the bytes left, so the body
                // slice always stays within data.
                if (headerPacp < 0 || packetLenp < headerPacp || packetLenp > remaining.length) {
                    return;
                }
                // body.
                byte[] body = Arrays.copyOfRange(data, position + headerPacp, position + packetLenp);
                position += packetLenp;
                //提取出消息
                Log.e("webSoketEcho", "收到message");
                // Decoded with the platform default charset.
                String res = new String(body);
                Log.e("webSoketEcho", "收到message=" + res);
                // An empty body ends the whole loop, including any packets after it. This also
                // stops the case where both inner lengths are 0 and position would not advance.
                if (res.length() == 0) {
                    return;
                }
                sendMessage(res);
            }

        }
    }

    //认证通过
    public void authSuccess(){
        Log.e("webSoketEcho", "认证通过！");
        // Status 2 is set on the socket thread before the auth event is posted to the main thread.
        status=STATUS_ALREADY_AUTH;
        sendAuth();
    }

    /**
     * 发送消息包（不携带消息内容）
     */
    public void sendMessage(String msg,int position){
        WebSocket webSocket;
        // Copies the shared socket to a local before the null check, so the send uses the same
        // reference even if the field is cleared meanwhile.
        synchronized (WebSocketEcho.class){
            webSocket = sWebSocket;
        }
        if(webSocket != null) {
            sendMessage(webSocket,msg,position);
        }
    }

    private void sendMessage(WebSocket webSocket,String msg,int position){
        // Builds a header-only packet with operation 4, sequence 1 and version 1, whose total
        // length equals rawHeaderLen, 16.
        byte[] body = "".getBytes();
        int bodyLen = body.length;
        int bodeLenFullSize = rawHeaderLen + bodyLen;
        byte[] buffSizeArray = new byte[rawHeaderLen];
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, 1, seqOffset, 4); //序列号
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, 4, opOffset, 4);  //操作类型
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, 1, verOffset, 2); //协议版本
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, rawHeaderLen, headerOffset, 2);//头部大小
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, bodeLenFullSize, packetOffset, 4);//一个包的长度
        byte[] data = BruteForceCoding.add(buffSizeArray,body);
        webSocket.send(ByteString.of(data));

    }


    //心跳包对象
    private static final int BRIDGE_Ipc_ACTION_HEARTBEAT = 2;
    //心跳回复
    private static final int BRIDGE_Ipc_ACTION_HEARTBEAT_REPLY = 3;
    public void heartbeatMessage() {
        heartbeatMessage(sWebSocket);
    }
    //发送心跳包
    private void heartbeatMessage(WebSocket webSocket) {
        // Each heartbeatWrite adds two to the count, so with CHAT_MAX_NUM of 2, one heartbeat that
        // gets no binary frame back makes the next tick call Close, which also cancels this timer.
        if (UnresponsiveNumber >= CHAT_MAX_NUM||webSocket==null) {
            Close();
        } else {
            try {
                webSocket.send(ByteString.of(heartbeatWrite()));
            } catch (Exception e) {
                Log.e("webSoketEcho", "authMessage failure: " + e.getMessage());
            }
        }
    }

    //心跳包
    public synchronized byte[] heartbeatWrite() throws IOException {
        UnresponsiveNumber++;
        byte[] body = new byte[0];
        int bodyLen = body.length;
        int bodeLenFullSize = rawHeaderLen + bodyLen;
        byte[] buffSizeArray = new byte[rawHeaderLen];
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, 1, seqOffset, 4); //序列号
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, BRIDGE_Ipc_ACTION_HEARTBEAT, opOffset, 4);  //操作类型
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, 1, verOffset, 2); //协议版本
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, rawHeaderLen, headerOffset, 2);//头部大小
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, bodeLenFullSize, packetOffset, 4);//一个包的长度
        Log.e("webSoketEcho", "心跳发送 ");
        UnresponsiveNumber++;
        return BruteForceCoding.add(buffSizeArray,body);
    }

    //认证对象
    private static final int BRIDGE_Ipc_ACTION_AUTH = 7;  //连接认证对象
    private static final int BRIDGE_Ipc_ACTION_AUTH_REPLY = 8;     //连接认证reply
    private static final int BRIDGE_Ipc_ACTION_MESSAGE = 9;      //消息

    //握手认证
    public void authMessage(String userid,String roomId) {
        try {
            if(sWebSocket!=null) {
                Log.e("webSoketEcho", "发送认证 ");
                byte[] sendByte = authWrite(userid,roomId);
                sWebSocket.send(ByteString.of(sendByte));
            }else {
                // With no socket the connection is closed instead, which also clears the listener.
                Close();
            }
        } catch (Exception e) {
            Log.e("webSoketEcho", "authMessage failure: " + e.getMessage());
        }
    }



    //握手认证
    public static synchronized byte[] authWrite(String userid,String roomid) throws IOException {
        // The body is the ids joined by a comma; for example "7" and "3" give "7,3", 3 bytes, so
        // the total length is 19.
        String body = userid+","+roomid;
        byte[] msgByte = body.getBytes();
        int msgLen = msgByte.length;
        int bodeLenFullSize = rawHeaderLen + msgLen;
        byte[] buffSizeArray = new byte[rawHeaderLen];
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, 1, seqOffset, 4); //序列号
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, BRIDGE_Ipc_ACTION_AUTH, opOffset, 4);  //操作类型
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, 1, verOffset, 2); //协议版本
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, rawHeaderLen, headerOffset, 2);//头部大小
        BruteForceCoding.encodeIntBigEndian(buffSizeArray, bodeLenFullSize, packetOffset, 4);//一个包的长度
        return BruteForceCoding.add(buffSizeArray,msgByte);
    }


    class ImHander extends Handler {
        private ImHander() {
            // Bound to the main looper, so every listener call runs on the UI thread, whichever
            // thread posted it.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Close nulls the listener, so events already queued before it are dropped.
            if (mOnImListener == null) return;
            if (msg.what == 1) {
                mOnImListener.open();
            } else if (msg.what == 2) {
                mOnImListener.close();
                // A close event also tears down the socket and timer after the listener is told.
                Close();
            }else if(msg.what == 3){
                mOnImListener.authSuccess();
            }else if(msg.what == 4){
                String result = msg.getData().getString("msg");
                mOnImListener.message(result);
            }
        }
    }

    /**
     * Message codes are 1 open, 2 close, 3 auth and 4 message, matching the cases in ImHander.
     */
    public void sendopen() {
        if (handler != null) handler.sendEmptyMessage(1);
    }

    public void sendClose(){
        if (handler != null) handler.sendEmptyMessage(2);
    }

    public void sendAuth() {
        if (handler != null) handler.sendEmptyMessage(3);
    }

    public void sendMessage(final String msg) {
        if (handler != null) {
            // The text travels in a Bundle under "msg", which case 4 reads back.
            Message send = handler.obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            send.setData(bundle);
            handler.sendMessage(send);
        }
    }

    public interface OnImListener {
        void open();

        void close();

        void authSuccess();

        void message(String msg);
    }

}
