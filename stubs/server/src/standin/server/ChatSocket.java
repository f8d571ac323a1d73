// Stand-in for the app's backend: one chat socket at /sub, framed with the app's 16-byte big-endian header.
package standin.server;

import com.google.gson.GsonBuilder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public final class ChatSocket extends WebSocketListener {

    static final int HEARTBEAT = 2, HEARTBEAT_REPLY = 3, INNER = 5, AUTH = 7, AUTH_REPLY = 8, MESSAGE = 9;

    private final StandInServer server;
    private WebSocket socket;
    /** the room this socket authenticated in, and the user it named (null until op 7) */
    public String room, user;

    ChatSocket(StandInServer server) {
        this.server = server;
    }

    static byte[] packet(int op, byte[] body) {
        return ByteBuffer.allocate(16 + body.length).putInt(16 + body.length).putShort((short) 16).putShort((short) 1)
                .putInt(op).putInt(1).put(body).array();
    }

    /** An op 9 frame holding one inner packet; the outer length is the whole frame. */
    static byte[] message(Map<String, String> json) {
        return packet(MESSAGE, packet(INNER, new GsonBuilder().disableHtmlEscaping().create().toJson(json).getBytes(StandardCharsets.UTF_8)));
    }

    void send(byte[] frame) {
        socket.send(ByteString.of(frame));
    }

    void close() {
        socket.close(1001, null);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        if (bytes.size() < 16) return;
        ByteBuffer in = bytes.asByteBuffer();
        int len = Math.min(in.getInt(0), bytes.size());
        int headerLen = in.getShort(4);
        int op = in.getInt(8);
        String body = bytes.substring(Math.min(headerLen, len), len).utf8();
        if (op == HEARTBEAT) {
            send(packet(HEARTBEAT_REPLY, new byte[0]));
        } else if (op == AUTH) {
            String[] ids = body.split(",", 2);
            synchronized (server) {
                leave();
                user = ids[0];
                room = ids.length > 1 ? ids[1] : "";
                server.state.room(room).sockets.add(this);
                send(packet(AUTH_REPLY, new byte[0]));
                server.pushCount(room);
            }
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        gone();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        gone();
    }

    private void gone() {
        synchronized (server) {
            String was = room;
            leave();
            if (was != null) server.pushCount(was);
        }
    }

    private void leave() {
        if (room != null) server.state.room(room).sockets.remove(this);
        room = null;
    }
}
