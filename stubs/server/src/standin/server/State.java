// Stand-in for the app's backend: the server's whole state, in memory, seeded from standin/seed.json.
package standin.server;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class State {

    public static class Entity {
        public String id;
    }

    /** Seeded at min minutes from the load time; at is epoch seconds. */
    public static class Timed extends Entity {
        public int min;
        public long at;
    }

    /** A match or a replay of one. */
    public static class Game extends Timed {
        public String league, home, visit;
    }

    public static class Team extends Entity {
        public String name, logo, league;
    }

    public static class League extends Entity {
        public String name, type, conf;
        public List<Team> teams;
    }

    /** A live match: status comes from the clock (live from at to at + 120 min). */
    public static class Match extends Game {
        public String score_id, content;
        public boolean hot;
    }

    /** An article or, with video set, a video. */
    public static class Item extends Timed {
        public String title, img, sport;
        public int see;
        public boolean video;
        public List<String> tags, teams, body;
    }

    public static class Replay extends Game {
        public String home_score, visit_score, score_result;
    }

    public static class Label {
        public String lxconfig_id, name, conf, show;
    }

    public static class Banner extends Entity {
        public String type, title, img, url;
    }

    public static class Tv extends Entity {
        public String name, img;
    }

    public static class Line {
        public int type;
        public String name, url;
    }

    public static class Version {
        public int number;
        public String version, content, is_force, address;
    }

    /** password null = none set; push "1" on, "2" off; follows: follow type ("1".."4") to ids, oldest first. */
    public static class User extends Entity {
        public String phone, password, nickname, photo, sex, birthday, province, city;
        public String qq_openid, qq_name, wx_openid, wx_name, wb_openid, wb_name, push = "1";
        public int is_reply;
        public Map<String, LinkedHashSet<String>> follows = new HashMap<>();
    }

    /** comment_id "0" = a root, else the root's id; parent_id = the comment replied to. */
    public static class Comment extends Timed {
        public String comment_id, compose_type, compose_id, content, user_id, to_userid, parent_id, reply_type;
        public int zan;
    }

    public static class Booking extends Entity {
        public String user_id, zhibo_id;
    }

    public static class Feedback {
        public String user_id, type, content, image, phone;
        public long at;
    }

    public static class Upload {
        public String name, type;
        public byte[] bytes;
    }

    public static class Sms {
        public String code;
        public boolean used;
    }

    public static class Room {
        public final List<Map<String, String>> messages = new ArrayList<>();
        public final transient Set<ChatSocket> sockets = new LinkedHashSet<>();
    }

    public List<League> leagues;
    public final Map<String, Team> teams = new LinkedHashMap<>();
    public List<Match> matches;
    public List<Item> articles, videos;
    public List<Replay> replays;
    public List<Line> match_lines;
    public List<Map<String, String>> match_tabs, lx_tabs;
    public Map<String, List<Map<String, String>>> lx_urls;
    public String notice, about;
    public List<String> terms, advert;
    public List<Label> labels;
    public Map<String, List<String>> tabs;
    public List<Banner> banners;
    public List<Tv> tv;
    public List<Map<String, String>> data_tabs;
    public Version version;
    public Map<String, String> splash;
    /** users by id */
    public Map<String, User> users;
    public List<Comment> comments;
    /** token to user id */
    public final Map<String, String> tokens = new HashMap<>();
    /** "purpose:phone" to the last code issued */
    public final Map<String, Sms> sms = new HashMap<>();
    public final List<Booking> bookings = new ArrayList<>();
    public final List<Feedback> feedback = new ArrayList<>();
    /** by file name */
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** by match id */
    public final Map<String, Room> rooms = new HashMap<>();
    /** the last id handed out to anything the app makes */
    public int seq = 20000;
    public transient String base;

    static State load(String base) {
        State s = new Gson().fromJson(text("standin/seed.json"), State.class);
        s.base = base;
        long now = System.currentTimeMillis() / 1000;
        for (League l : s.leagues) {
            for (Team t : l.teams) {
                t.league = l.id;
                s.teams.put(t.id, t);
            }
        }
        for (Item i : s.videos) i.video = true;
        for (List<? extends Timed> list : Arrays.asList(s.matches, s.articles, s.videos, s.replays, s.comments)) {
            for (Timed t : list) t.at = now + t.min * 60L;
        }
        for (Map.Entry<String, User> e : s.users.entrySet()) e.getValue().id = e.getKey();
        s.version.address = base + "download/raldebex.apk";
        s.splash.put("image", s.img(s.splash.get("image")));
        s.splash.put("url", s.url(s.splash.get("url")));
        return s;
    }

    static byte[] bytes(String name) {
        try (InputStream in = State.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    static String text(String name) {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }

    static <T extends Entity> T find(List<T> list, String id) {
        for (T t : list) if (t.id.equals(id)) return t;
        return null;
    }

    public League league(String id) {
        return find(leagues, id);
    }

    public Match match(String id) {
        return find(matches, id);
    }

    public Replay replay(String id) {
        return find(replays, id);
    }

    public Comment comment(String id) {
        return find(comments, id);
    }

    public Label label(String lxconfigId) {
        for (Label l : labels) if (l.lxconfig_id.equals(lxconfigId)) return l;
        return null;
    }

    public Room room(String matchId) {
        Room r = rooms.get(matchId);
        if (r == null) rooms.put(matchId, r = new Room());
        return r;
    }

    public User byPhone(String phone) {
        for (User u : users.values()) if (phone != null && phone.equals(u.phone)) return u;
        return null;
    }

    public String next() {
        return String.valueOf(++seq);
    }

    /** 0 live, 1 finished, 2 not started */
    public static int status(Match m, long now) {
        return now < m.at ? 2 : now < m.at + 7200 ? 0 : 1;
    }

    /** The score at this moment: a fixed pace per match over its 120 minutes. */
    public static int[] score(Match m, League l, long now) {
        long min = Math.max(0, Math.min(120, (now - m.at) / 60));
        int h = Integer.parseInt(m.id);
        if ("1".equals(l.type)) return new int[]{(int) (min * (80 + h % 20) / 100), (int) (min * (80 + h / 7 % 20) / 100)};
        return new int[]{(int) (min * (h % 4) / 120), (int) (min * (h / 3 % 3) / 120)};
    }

    public String img(String name) {
        return name == null || name.contains("/") ? name : base + "img/" + name + ".png";
    }

    public String url(String path) {
        return path == null || path.startsWith("http") ? path : base + path;
    }
}
