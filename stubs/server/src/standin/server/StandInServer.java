// Stand-in for the app's backend: an HTTP server on loopback answering the app's API, pages, files and chat socket.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public final class StandInServer {

    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Everything the server holds; replaced by reset(). */
    public volatile State state;
    private final MockWebServer server = new MockWebServer();
    private final Rsa rsa;
    private String base;

    private StandInServer() throws Exception {
        rsa = new Rsa(State.text("standin/server_key.b64"));
    }

    public static StandInServer start(int port) throws Exception {
        QUIET.setLevel(Level.WARNING);
        final StandInServer s = new StandInServer();
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.dispatch(request);
            }
        });
        synchronized (s) {
            s.server.start(InetAddress.getByName("127.0.0.1"), port);
            s.base = "http://127.0.0.1:" + s.server.getPort() + "/";
            s.state = State.load(s.base);
        }
        return s;
    }

    public String baseUrl() {
        return base;
    }

    public synchronized void reset() {
        for (State.Room room : state.rooms.values()) {
            for (ChatSocket socket : new ArrayList<>(room.sockets)) socket.close();
        }
        state = State.load(base);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The last code sent to this phone for this purpose (register, login, forget, up_phone). */
    public synchronized String smsCode(String phone, String purpose) {
        State.Sms sms = state.sms.get(purpose + ":" + phone);
        return sms == null ? null : sms.code;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(Integer.getInteger("raldebex.server.port", 8080));
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    /** Sends a chat message to every socket authenticated in the room. */
    synchronized void push(String room, Map<String, String> message) {
        for (ChatSocket socket : state.room(room).sockets) socket.send(ChatSocket.message(message));
    }

    synchronized void pushCount(String room) {
        Map<String, String> count = new LinkedHashMap<>();
        count.put("type", "3");
        count.put("Count", String.valueOf(state.room(room).sockets.size()));
        push(room, count);
    }

    private MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().substring(1);
        if (path.equals("sub")) return new MockResponse().withWebSocketUpgrade(new ChatSocket(this));
        synchronized (this) {
            try {
                MockResponse page = new Pages(state, url).serve(path);
                if (page != null) return page;
                Object data = path.equals("V1_5/Upload/image") ? upload(request) : new Api(this).call(path, form(request, path));
                if (data == Api.NOT_FOUND) return new MockResponse().setResponseCode(404);
                return envelope(0, "请求成功", data);
            } catch (Api.Fail e) {
                return envelope(e.code, e.getMessage(), null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return envelope(1, "服务器错误", null);
            }
        }
    }

    private MockResponse envelope(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", msg);
        // no data key when there is none: Gson's JsonObject adapter rejects a JSON null
        if (data != null) o.addProperty("data", rsa.encrypt(data instanceof String ? (String) data : GSON.toJson(data)));
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString());
    }

    private Map<String, String> form(RecordedRequest request, String path) {
        Map<String, String> f = new HashMap<>();
        String type = request.getHeader("Content-Type");
        if (type == null || !type.startsWith("application/x-www-form-urlencoded")) return f;
        boolean encrypted = path.startsWith("V1_5/User/") && Api.ENCRYPTED.contains(path.substring(10));
        for (String pair : request.getBody().readUtf8().split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String value = decode(eq < 0 ? "" : pair.substring(eq + 1));
            f.put(decode(eq < 0 ? pair : pair.substring(0, eq)), encrypted ? rsa.decrypt(value) : value);
        }
        return f;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** multipart/form-data with a "file" part and an "ext" part; answers the file's address. */
    private Object upload(RecordedRequest request) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(request.getHeader("Content-Type")));
        if (!b.find()) throw Api.fail("上传失败");
        ByteString all = request.getBody().readByteString();
        ByteString delimiter = ByteString.encodeUtf8("--" + b.group(1));
        State.Upload file = new State.Upload();
        String ext = "jpg";
        for (int at = all.indexOf(delimiter); at >= 0; ) {
            int start = at + delimiter.size() + 2;
            int next = all.indexOf(delimiter, start);
            int split = all.indexOf(ByteString.encodeUtf8("\r\n\r\n"), start);
            if (next < 0 || split < 0) break;
            String headers = all.substring(start, split).utf8();
            ByteString content = all.substring(split + 4, next - 2);
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type: *(\\S+)").matcher(headers);
            String field = name.find() ? name.group(1) : "";
            if (field.equals("file")) {
                file.bytes = content.toByteArray();
                file.type = type.find() ? type.group(1) : "application/octet-stream";
            } else if (field.equals("ext")) {
                ext = content.utf8().trim();
            }
            at = next;
        }
        if (file.bytes == null) throw Api.fail("上传失败");
        file.name = state.next() + "." + ext;
        state.uploads.put(file.name, file);
        return base + "upload/" + file.name;
    }
}
