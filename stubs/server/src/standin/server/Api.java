// Stand-in for the app's backend: the calls of the app's net.HttpApi, answered from the State.
package standin.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import standin.server.State.Booking;
import standin.server.State.Comment;
import standin.server.State.Feedback;
import standin.server.State.Game;
import standin.server.State.Item;
import standin.server.State.Label;
import standin.server.State.League;
import standin.server.State.Line;
import standin.server.State.Match;
import standin.server.State.Replay;
import standin.server.State.Room;
import standin.server.State.Sms;
import standin.server.State.Team;
import standin.server.State.Timed;
import standin.server.State.User;

final class Api {

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** The calls whose every field the app encrypts. */
    static final Set<String> ENCRYPTED = new HashSet<>(Arrays.asList("sms_send", "sms_code_ver", "user_login", "third_login",
            "register", "forget_pwd", "up_pwd", "set_pwd", "up_phone", "bind_acc"));
    static final Object NOT_FOUND = new Object();
    private static final int PAGE = 10;
    private static final Random RANDOM = new Random();

    private final StandInServer server;
    private final State s;
    private final long now = System.currentTimeMillis() / 1000;

    Api(StandInServer server) {
        this.server = server;
        this.s = server.state;
    }

    Object call(String p, Map<String, String> f) {
        String id = p.substring(p.lastIndexOf('/') + 1);
        if (p.startsWith("V1_5/Brief/art_detail/art_id/")) return detail(s.articles, id);
        if (p.startsWith("V1_5/Video/detail/id/")) return detail(s.videos, id);
        if (p.startsWith("V2_0/Matchlist/zhiboDetail/zhibo_id/")) return map("zhibo_info", match(need(s.match(id))));
        if (p.startsWith("V2_0/Luxiang/LxDetail/luxiang_id/")) return map("luxiang_info", replay(need(s.replay(id))));
        switch (p) {
            case "V1_5/Index/load_page":
                return s.splash;
            case "V1_5/Index/get_url":
                return map("api_url", s.base);
            case "V1_5/Index/version":
                return s.version;
            case "V2_0/Index/zq_tab":
            case "V2_0/Index/lq_tab":
            case "V2_0/Index/all_tab":
                List<Label> labels = new ArrayList<>();
                for (String l : s.tabs.get(id)) labels.add(s.label(l));
                return labels;
            case "app/score.json":
                return scores();
            case "V2_0/Index/index":
                return home(page(f), f.get("tag"), sport(f.get("match_type")));
            case "V1_5/Brief/art_relevant":
                return relevant(s.articles, f.get("art_id"));
            case "V1_5/Video/relevant":
                return relevant(s.videos, f.get("id"));
            case "V1_5/Brief/art_list":
                return items(s.articles, f.get("tag"), null, page(f), null);
            case "V1_5/Video/video_list":
                String tag = "0".equals(f.get("tag")) ? null : f.get("tag");
                return items(s.videos, tag, tag == null ? sport(f.get("match_type")) : null, page(f), user(f.get("user_id")));
            case "V2_0/Matchlist/index":
                return matchList(f);
            case "V1_5/Zhibo/art":
                List<Object> ads = new ArrayList<>();
                for (String a : s.advert) ads.add(map("img", s.img(a)));
                return map("advert_info", ads, "video_adv", map());
            case "V1_5/Zhibo/history":
                return history(f.get("zhibo_id"));
            case "V1_5/Zhibo/comment_im":
                return chat(f);
            case "V1_5/Zhibo/booking":
                return booking(login(f), need(s.match(f.get("zhibo_id"))));
            case "V1_5/Zhibo/cancel_booking":
                return cancelBooking(login(f), f.get("order_id"));
            case "V1_5/Zhibo/order_list":
                return orders(login(f));
            case "V2_0/Matchlist/tv_list":
                List<Object> tv = new ArrayList<>();
                for (State.Tv t : s.tv) tv.add(map("id", t.id, "name", t.name, "img", s.img(t.img), "url", s.url("tv/" + t.id)));
                return tv;
            case "V2_0/Matchlist/data_tab":
                List<Object> tabs = new ArrayList<>();
                for (Map<String, String> t : s.data_tabs) tabs.add(map("tab_name", t.get("tab_name"), "url", s.url("page/data/" + t.get("league"))));
                return tabs;
            case "V2_0/Luxiang/lx_list":
                return replays(f);
            case "V1_5/Comment/comm_ls":
                return commentList(f.get("compose_type"), f.get("compose_id"), page(f), "hot".equals(f.get("order")));
            case "V1_5/Comment/r_ls":
                return replyList(f.get("comment_id"), page(f));
            case "V1_5/Comment/w_comm":
                return writeComment(login(f), f);
            case "V1_5/Comment/my_comment":
                return myComments(login(f), page(f));
            case "V1_5/Comment/my_comment_reply":
                return repliesToMe(login(f), page(f));
            case "V1_5/Follow/follow":
                return follow(login(f), f.get("type"), f.get("is_follow"), f.get("id"));
            case "V1_5/Follow/get_follow":
                return follows(login(f), f.get("type")).contains(f.get("id")) ? "1" : "2";
            case "V1_5/Follow/my_follow":
                return myTeams(login(f));
            case "V1_5/Follow/all_team":
                return allTeams(login(f));
            case "V1_5/Follow/follow_list":
                return followList(login(f), f.get("type"), page(f));
            case "V2_0/Team/team_list":
                return teamList(f);
            case "V1_5/User/sms_send":
                return smsSend(f.get("type"), f.get("phone"));
            case "V1_5/User/sms_code_ver":
                return smsCheck(f.get("phone"), f.get("code"));
            case "V1_5/User/user_login":
                return userLogin(f);
            case "V1_5/User/third_login":
                return thirdLogin(f);
            case "V1_5/User/register":
                return register(f);
            case "V1_5/User/forget_pwd":
                return forgetPwd(f);
            case "V1_5/User/up_pwd":
                return upPwd(login(f), f);
            case "V1_5/User/set_pwd":
                return setPwd(login(f), f);
            case "V1_5/User/up_phone":
                return upPhone(login(f), f.get("phone"), f.get("code"));
            case "V1_5/User/bind_acc":
                return bind(login(f), f);
            case "V1_5/User/user_info":
                return userInfo(login(f), f.get("token"));
            case "V1_5/User/save_user_info":
                return saveUser(login(f), f);
            case "V1_5/User/push_setting":
                return push(login(f), f.get("status"));
            case "V1_5/User/feedback":
                return feedback(login(f), f);
            default:
                return NOT_FOUND;
        }
    }

    // ---- helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Fail fail(String msg) {
        return new Fail(1, msg);
    }

    static <T> T need(T x) {
        if (x == null) throw fail("内容不存在");
        return x;
    }

    private static int page(Map<String, String> f) {
        try {
            return Math.max(1, Integer.parseInt(f.get("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static <T> List<T> page(List<T> list, int page) {
        int from = (page - 1) * PAGE;
        return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + PAGE));
    }

    static <T extends Timed> List<T> sorted(Collection<T> in, final boolean newest) {
        List<T> out = new ArrayList<>(in);
        Collections.sort(out, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return newest ? Long.compare(b.at, a.at) : Long.compare(a.at, b.at);
            }
        });
        return out;
    }

    /** The app's recommend type (1 football, 2 basketball) as a league type ("2" football, "1" basketball). */
    private static String sport(String matchType) {
        return "1".equals(matchType) ? "2" : "2".equals(matchType) ? "1" : null;
    }

    private User user(String token) {
        String id = token == null ? null : s.tokens.get(token);
        return id == null ? null : s.users.get(id);
    }

    private User login(Map<String, String> f) {
        User u = user(f.get("token"));
        if (u == null) throw new Fail(1001, "请先登录");
        return u;
    }

    private LinkedHashSet<String> follows(User u, String type) {
        if (u == null) return new LinkedHashSet<>();
        LinkedHashSet<String> set = u.follows.get(type);
        if (set == null) u.follows.put(type, set = new LinkedHashSet<>());
        return set;
    }

    private String followed(User u, String type, String id) {
        return follows(u, type).contains(id) ? "1" : "2";
    }

    private String day(long at) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(at * 1000));
    }

    private String ago(long at) {
        long d = now - at;
        if (d < 60) return "刚刚";
        if (d < 3600) return d / 60 + "分钟前";
        if (d < 86400) return d / 3600 + "小时前";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(at * 1000));
    }

    // ---- content

    Map<String, Object> team(Team t, User u) {
        return map("id", t.id, "name", t.name, "logo", s.img(t.logo), "is_follow", followed(u, "1", t.id));
    }

    Map<String, Object> match(Match m) {
        League l = s.league(m.league);
        Team home = s.teams.get(m.home), visit = s.teams.get(m.visit);
        int status = State.status(m, now);
        List<Line> lines = new ArrayList<>();
        for (Line t : s.match_lines) {
            Line line = new Line();
            line.type = t.type;
            line.name = t.name;
            line.url = s.url(t.url.replace("{id}", m.id));
            lines.add(line);
        }
        return map("zhibo_id", m.id, "name", l.name, "type", l.type, "home_id", home.id, "visit_id", visit.id,
                "home_team", home.name, "visit_team", visit.name, "home_logo", s.img(home.logo), "visit_logo", s.img(visit.logo),
                "status", status, "status_ch", status == 0 ? "进行中" : status == 1 ? "已结束" : "未开赛", "score_id", m.score_id,
                "start_time", String.valueOf(m.at), "content", m.content != null ? m.content : s.notice,
                "url", lines, "table_all", fill(s.match_tabs, m.id));
    }

    private List<Map<String, String>> fill(List<Map<String, String>> templates, String id) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> t : templates) {
            Map<String, String> m = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : t.entrySet()) {
                String v = e.getValue().replace("{id}", id);
                m.put(e.getKey(), e.getKey().endsWith("url") ? s.url(v) : v);
            }
            out.add(m);
        }
        return out;
    }

    Map<String, Object> replay(Replay r) {
        League l = s.league(r.league);
        Team home = s.teams.get(r.home), visit = s.teams.get(r.visit);
        return map("luxiang_id", r.id, "type", l.type, "name", l.name, "start_time", String.valueOf(r.at),
                "home_id", home.id, "visit_id", visit.id, "home_team", home.name, "visit_team", visit.name,
                "home_logo", s.img(home.logo), "visit_logo", s.img(visit.logo), "home_score", r.home_score,
                "visit_score", r.visit_score, "score_result", r.score_result, "table_all", fill(s.lx_tabs, r.id),
                "url", map("luxiang", fill(s.lx_urls.get("luxiang"), r.id), "jijin", fill(s.lx_urls.get("jijin"), r.id)));
    }

    Map<String, Object> item(Item i, User u) {
        List<Object> tags = new ArrayList<>();
        for (String conf : i.tags) {
            for (Label l : s.labels) if (l.conf.equals(conf)) tags.add(map("tag_name", l.name, "conf", conf));
        }
        return map("id", i.id, "type", i.video ? "2" : "1", "title", i.title, "video_title", i.video ? i.title : null,
                "see_num", String.valueOf(i.see), "comment_num", String.valueOf(countComments(i.video ? "2" : "1", i.id)),
                "small_img", s.img(i.img), "video_url", i.video ? s.url("media/" + i.id + ".mp4") : null,
                "fen_url", s.url(i.video ? "video/" + i.id : "app/zixun2.html?id=" + i.id),
                "is_follow", followed(u, i.video ? "2" : "4", i.id), "c_time", String.valueOf(i.at), "tag_", tags);
    }

    private List<Object> items(Collection<Item> in, String tag, String sport, int page, User u) {
        List<Object> out = new ArrayList<>();
        for (Item i : page(filter(in, tag, sport), page)) out.add(item(i, u));
        return out;
    }

    private List<Item> filter(Collection<Item> in, String tag, String sport) {
        List<Item> out = new ArrayList<>();
        for (Item i : sorted(in, true)) {
            if ((tag == null || i.tags.contains(tag)) && (sport == null || sport.equals(i.sport))) out.add(i);
        }
        return out;
    }

    private Object detail(List<Item> list, String id) {
        Item i = need(State.find(list, id));
        i.see++;
        return item(i, null);
    }

    private List<Object> relevant(List<Item> list, String id) {
        final Item of = need(State.find(list, id));
        List<Item> near = new ArrayList<>();
        for (Item i : sorted(list, true)) if (i != of && (shared(of, i) > 0 || of.sport.equals(i.sport))) near.add(i);
        Collections.sort(near, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return shared(of, b) - shared(of, a);
            }
        });
        List<Object> out = new ArrayList<>();
        for (Item i : near.subList(0, Math.min(3, near.size()))) out.add(item(i, null));
        return out;
    }

    private static int shared(Item a, Item b) {
        int n = 0;
        for (String t : a.tags) if (b.tags.contains(t)) n++;
        return n;
    }

    private Object home(int page, String tag, String sport) {
        List<Item> feed = new ArrayList<>(s.articles);
        feed.addAll(s.videos);
        List<Object> hot = new ArrayList<>();
        int today = 0;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long dayStart = c.getTimeInMillis() / 1000;
        for (Match m : sorted(s.matches, false)) {
            League l = s.league(m.league);
            if (!m.hot || tag != null && !tag.equals(l.conf) || sport != null && !sport.equals(l.type)) continue;
            if (day(m.at).equals(day(now))) today++;
            if (m.at >= dayStart || State.status(m, now) == 0) hot.add(match(m));
        }
        List<Object> banners = new ArrayList<>();
        for (State.Banner b : s.banners) {
            banners.add(map("id", b.id, "type", b.type, "title", b.title, "small_img", s.img(b.img), "url", s.url(b.url)));
        }
        return map("banner", banners, "hot_match", hot, "information", items(feed, tag, tag == null ? sport : null, page, null),
                "match_count", today);
    }

    private List<Object> scores() {
        List<Object> out = new ArrayList<>();
        for (Match m : s.matches) {
            if (State.status(m, now) != 0) continue;
            int[] score = State.score(m, s.league(m.league), now);
            out.add(map("id", m.score_id, "home_score", String.valueOf(score[0]), "visit_score", String.valueOf(score[1])));
        }
        return out;
    }

    private Object matchList(Map<String, String> f) {
        String type = f.get("type");
        Set<String> teams = null;
        if ("-1".equals(type)) {
            teams = follows(login(f), "1");
            if (teams.isEmpty()) throw new Fail(203, "您暂未关注任何球队");
            String team = f.get("team_id");
            if (team != null && !"0".equals(team)) teams = Collections.singleton(team);
        }
        List<Match> list = new ArrayList<>();
        for (Match m : sorted(s.matches, false)) {
            String kind = s.league(m.league).type;
            boolean in = teams != null ? teams.contains(m.home) || teams.contains(m.visit)
                    : "4".equals(type) ? m.hot
                    : "1".equals(type) || "2".equals(type) ? type.equals(kind)
                    : "3".equals(type) ? !"1".equals(kind) && !"2".equals(kind) : true;
            if (in) list.add(m);
        }
        List<Object> out = new ArrayList<>();
        for (Match m : page(list, page(f))) out.add(match(m));
        return out;
    }

    private Object replays(Map<String, String> f) {
        Label label = f.get("tag") == null || "0".equals(f.get("tag")) ? null : need(s.label(f.get("tag")));
        String sport = label == null ? sport(f.get("type")) : null, key = f.get("keyword");
        List<Replay> list = new ArrayList<>();
        for (Replay r : sorted(s.replays, true)) {
            League l = s.league(r.league);
            String names = l.name + " " + s.teams.get(r.home).name + " " + s.teams.get(r.visit).name;
            if ((label == null || label.conf.equals(l.conf)) && (sport == null || sport.equals(l.type))
                    && (key == null || names.contains(key.trim()))) list.add(r);
        }
        List<Object> out = new ArrayList<>();
        for (Replay r : page(list, page(f))) out.add(replay(r));
        return out;
    }

    // ---- live rooms and bookings

    private Object history(String matchId) {
        need(s.match(matchId));
        Room r = s.room(matchId);
        List<Map<String, String>> last = r.messages.subList(Math.max(0, r.messages.size() - 50), r.messages.size());
        return map("history", new ArrayList<>(last), "room", map("Count", String.valueOf(r.sockets.size())));
    }

    private Object chat(Map<String, String> f) {
        User u = login(f);
        String room = need(s.match(f.get("room_id"))).id;
        String type = f.get("type") == null ? "1" : f.get("type"), content = f.get("content") == null ? "" : f.get("content").trim();
        String nickname = f.get("nickname") != null ? f.get("nickname") : u.nickname;
        if (content.isEmpty() && !"2".equals(type)) throw fail("内容不能为空");
        Map<String, String> msg = new LinkedHashMap<>();
        msg.put("type", type);
        msg.put("content", content);
        msg.put("user_id", u.id);
        msg.put("nickname", nickname);
        msg.put("photo", f.get("photo"));
        s.room(room).messages.add(msg);
        server.push(room, msg);
        return map("room_id", room, "Count", String.valueOf(s.room(room).sockets.size()));
    }

    private Object booking(User u, Match m) {
        for (Booking b : s.bookings) if (b.user_id.equals(u.id) && b.zhibo_id.equals(m.id)) return map("order_id", b.id);
        if (State.status(m, now) != 2) throw fail("比赛已开始，无法预约");
        Booking b = new Booking();
        b.id = s.next();
        b.user_id = u.id;
        b.zhibo_id = m.id;
        s.bookings.add(b);
        return map("order_id", b.id);
    }

    private Object cancelBooking(User u, String ids) {
        List<String> cancel = Arrays.asList(ids == null ? new String[0] : ids.split(","));
        for (Iterator<Booking> it = s.bookings.iterator(); it.hasNext(); ) {
            Booking b = it.next();
            if (b.user_id.equals(u.id) && cancel.contains(b.id)) it.remove();
        }
        return map();
    }

    private Object orders(User u) {
        List<Match> booked = new ArrayList<>();
        final Map<Match, String> ids = new LinkedHashMap<>();
        for (Booking b : s.bookings) {
            if (!b.user_id.equals(u.id)) continue;
            Match m = s.match(b.zhibo_id);
            booked.add(m);
            ids.put(m, b.id);
        }
        List<Object> out = new ArrayList<>();
        for (Match m : sorted(booked, false)) {
            Team home = s.teams.get(m.home), visit = s.teams.get(m.visit);
            out.add(map("id", ids.get(m), "zhibo_id", m.id, "name", s.league(m.league).name, "home_team", home.name,
                    "visit_team", visit.name, "home_logo", s.img(home.logo), "visit_logo", s.img(visit.logo), "start_time", m.at));
        }
        return out.isEmpty() ? null : out;
    }

    // ---- comments

    private String title(String composeType, String id) {
        if ("1".equals(composeType) || "2".equals(composeType)) {
            Item i = State.find("1".equals(composeType) ? s.articles : s.videos, id);
            return i == null ? null : i.title;
        }
        Replay r = "4".equals(composeType) ? s.replay(id) : null;
        return r == null ? null : s.teams.get(r.home).name + " VS " + s.teams.get(r.visit).name;
    }

    private int countComments(String composeType, String id) {
        int n = 0;
        for (Comment c : s.comments) if (c.compose_type.equals(composeType) && c.compose_id.equals(id)) n++;
        return n;
    }

    /** A root's replies, newest first. */
    private List<Comment> replies(Comment root) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : sorted(s.comments, true)) if (c.comment_id.equals(root.id)) out.add(c);
        return out;
    }

    Map<String, Object> comment(Comment c) {
        User from = s.users.get(c.user_id), to = c.to_userid == null ? null : s.users.get(c.to_userid);
        return map("id", c.id, "comment_id", c.comment_id, "compose_type", c.compose_type, "compose_id", c.compose_id,
                "compose", map("id", c.compose_id, "title", title(c.compose_type, c.compose_id)), "from_userid", c.user_id,
                "from_nickname", from.nickname, "photo", s.img(from.photo), "from_photo", s.img(from.photo),
                "to_nickname", "1".equals(c.reply_type) && to != null ? to.nickname : null, "reply_type", c.reply_type,
                "content", c.content, "c_time", ago(c.at), "_time", String.valueOf(c.at), "zan", c.zan,
                "count", "0".equals(c.comment_id) ? replies(c).size() : 0, "children", new ArrayList<>());
    }

    private Map<String, Object> root(Comment c) {
        Map<String, Object> m = comment(c);
        List<Object> children = new ArrayList<>();
        for (Comment r : replies(c)) if (children.size() < 3) children.add(comment(r));
        m.put("children", children);
        return m;
    }

    private Object commentList(String composeType, String composeId, int page, boolean hotOrder) {
        need(title(composeType, composeId));
        List<Comment> roots = new ArrayList<>();
        for (Comment c : sorted(s.comments, true)) {
            if ("0".equals(c.comment_id) && c.compose_type.equals(composeType) && c.compose_id.equals(composeId)) roots.add(c);
        }
        List<Comment> byZan = new ArrayList<>(roots);
        Collections.sort(byZan, new Comparator<Comment>() {
            @Override
            public int compare(Comment a, Comment b) {
                return a.zan != b.zan ? b.zan - a.zan : replies(b).size() - replies(a).size();
            }
        });
        List<Object> hot = new ArrayList<>(), fresh = new ArrayList<>();
        if (hotOrder) {
            for (Comment c : page(byZan, page)) hot.add(root(c));
        } else {
            for (Comment c : byZan) if (c.zan > 0 && hot.size() < 3) hot.add(root(c));
        }
        for (Comment c : page(roots, page)) fresh.add(root(c));
        return map("hot", hot, "new_comm", fresh, "count", countComments(composeType, composeId));
    }

    private Comment rootOf(String id) {
        Comment c = need(s.comment(id));
        return "0".equals(c.comment_id) ? c : need(s.comment(c.comment_id));
    }

    private Object replyList(String commentId, int page) {
        Comment root = rootOf(commentId);
        List<Comment> replies = replies(root);
        List<Object> out = new ArrayList<>();
        for (Comment r : page(replies, page)) out.add(comment(r));
        return map("comment", comment(root), "count", replies.size(), "reply", out);
    }

    private Object writeComment(User u, Map<String, String> f) {
        String content = f.get("content") == null ? "" : f.get("content").trim();
        if (content.isEmpty()) throw fail("评论内容不能为空");
        Comment c = new Comment();
        c.id = s.next();
        c.user_id = u.id;
        c.content = content;
        c.at = now;
        if ("r".equals(f.get("kind"))) {
            Comment root = rootOf(f.get("comment_id"));
            Comment parent = f.get("parent_id") == null ? root : need(s.comment(f.get("parent_id")));
            c.comment_id = root.id;
            c.compose_type = root.compose_type;
            c.compose_id = root.compose_id;
            c.parent_id = parent.id;
            c.to_userid = f.get("to_userid") != null && !f.get("to_userid").isEmpty() ? f.get("to_userid") : parent.user_id;
            c.reply_type = parent == root ? "0" : "1";
            User to = s.users.get(c.to_userid);
            if (to != null && to != u) to.is_reply = 1;
        } else {
            need(title(f.get("compose_type"), f.get("compose_id")));
            c.comment_id = "0";
            c.compose_type = f.get("compose_type");
            c.compose_id = f.get("compose_id");
        }
        s.comments.add(c);
        return comment(c);
    }

    private Object myComments(User u, int page) {
        List<Comment> mine = new ArrayList<>();
        for (Comment c : sorted(s.comments, true)) if (c.user_id.equals(u.id)) mine.add(c);
        List<Object> out = new ArrayList<>();
        for (Comment c : page(mine, page)) out.add(comment(c));
        return out;
    }

    private Object repliesToMe(User u, int page) {
        if (page == 1) u.is_reply = 0;
        List<Comment> list = new ArrayList<>();
        for (Comment c : sorted(s.comments, true)) {
            Comment parent = c.parent_id == null ? null : s.comment(c.parent_id);
            if (parent != null && parent.user_id.equals(u.id) && !c.user_id.equals(u.id)) list.add(c);
        }
        List<Object> out = new ArrayList<>();
        for (Comment c : page(list, page)) {
            Map<String, Object> m = comment(c);
            m.put("m_content", s.comment(c.parent_id).content);
            out.add(m);
        }
        return out;
    }

    // ---- follows and teams

    private Object follow(User u, String type, String action, String id) {
        boolean exists = "1".equals(type) ? s.teams.containsKey(id) : "2".equals(type) ? State.find(s.videos, id) != null
                : "3".equals(type) ? s.replay(id) != null : "4".equals(type) && State.find(s.articles, id) != null;
        if (!exists) throw fail("内容不存在");
        if ("1".equals(action)) follows(u, type).add(id);
        else follows(u, type).remove(id);
        return map();
    }

    private Object myTeams(User u) {
        List<Object> out = new ArrayList<>();
        for (String id : follows(u, "1")) out.add(team(s.teams.get(id), u));
        return out;
    }

    private Object allTeams(User u) {
        List<Object> out = new ArrayList<>();
        for (League l : s.leagues) {
            List<Object> teams = new ArrayList<>();
            for (Team t : l.teams) teams.add(team(t, u));
            out.add(map("id", l.id, "name", l.name, "ch_data", teams));
        }
        return out;
    }

    private Object followList(User u, String type, int page) {
        String followType = "1".equals(type) ? "2" : "2".equals(type) ? "4" : "3";
        List<String> ids = new ArrayList<>(follows(u, followType));
        Collections.reverse(ids);
        List<Object> out = new ArrayList<>();
        for (String id : page(ids, page)) {
            out.add("3".equals(followType) ? replay(s.replay(id)) : item(State.find("2".equals(followType) ? s.videos : s.articles, id), u));
        }
        return out;
    }

    private Object teamList(Map<String, String> f) {
        Team t = need(s.teams.get(f.get("id")));
        User u = user(f.get("token"));
        String kind = f.get("list_type");
        int page = page(f);
        List<Object> data = new ArrayList<>();
        if ("1".equals(kind) || "3".equals(kind)) {
            List<Game> mine = new ArrayList<>();
            for (Game g : "1".equals(kind) ? sorted(s.matches, false) : sorted(s.replays, true)) {
                if (t.id.equals(g.home) || t.id.equals(g.visit)) mine.add(g);
            }
            for (Game g : page(mine, page)) data.add(g instanceof Match ? match((Match) g) : replay((Replay) g));
        } else {
            List<Item> mine = new ArrayList<>();
            for (Item i : filter("2".equals(kind) ? s.videos : s.articles, null, null)) if (i.teams.contains(t.id)) mine.add(i);
            for (Item i : page(mine, page)) data.add(item(i, u));
        }
        return map("team", team(t, u), "data", data);
    }

    // ---- accounts

    private static void phone(String phone) {
        if (phone == null || !phone.matches("\\d{11}")) throw fail("请输入正确的手机号");
    }

    private static void password(String pwd, String confirm) {
        if (pwd == null || pwd.length() < 6 || pwd.length() > 14) throw fail("密码长度为6-14位");
        if (!pwd.equals(confirm)) throw fail("两次输入的密码不一致");
    }

    private void useCode(String purpose, String phone, String code) {
        Sms sms = s.sms.get(purpose + ":" + phone);
        if (sms == null || sms.used || !sms.code.equals(code)) throw fail("验证码错误");
        sms.used = true;
    }

    private Object smsSend(String type, String phone) {
        phone(phone);
        if (!Arrays.asList("register", "login", "forget", "up_phone").contains(type)) throw fail("参数错误");
        User u = s.byPhone(phone);
        if ("register".equals(type) && u != null) throw fail("该手机号已注册");
        if ("forget".equals(type) && u == null) throw fail("该手机号未注册");
        if ("up_phone".equals(type) && u != null) throw fail("该手机号已被绑定");
        Sms sms = new Sms();
        sms.code = String.format("%06d", RANDOM.nextInt(1000000));
        s.sms.put(type + ":" + phone, sms);
        // The code is only printed to standard output, whereas the backend delivers it to the
        // phone by text message.
        System.out.println("SMS " + type + " " + phone + ": " + sms.code);
        return "验证码已发送";
    }

    private Object smsCheck(String phone, String code) {
        for (Map.Entry<String, Sms> e : s.sms.entrySet()) {
            if (e.getKey().endsWith(":" + phone) && !e.getValue().used && e.getValue().code.equals(code)) return "验证成功";
        }
        throw fail("验证码错误");
    }

    private User newUser(String phone, String nickname, String photo) {
        User u = new User();
        u.id = s.next();
        u.phone = phone;
        u.nickname = nickname != null && !nickname.isEmpty() ? nickname : "球迷" + (phone != null ? phone.substring(7) : u.id);
        u.photo = photo != null && !photo.isEmpty() ? photo : s.img("avatar");
        s.users.put(u.id, u);
        return u;
    }

    private Object signIn(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        s.tokens.put(token, u.id);
        return userInfo(u, token);
    }

    private Object userLogin(Map<String, String> f) {
        String phone = f.get("phone");
        User u = s.byPhone(phone);
        if ("sms".equals(f.get("type"))) {
            phone(phone);
            useCode("login", phone, f.get("sms"));
            return signIn(u != null ? u : newUser(phone, null, null));
        }
        if (u == null || u.password == null || !u.password.equals(f.get("password"))) throw fail("手机号或密码错误");
        return signIn(u);
    }

    private Object thirdLogin(Map<String, String> f) {
        String type = f.get("user_type"), openid = f.get("openid");
        if (!Arrays.asList("wx", "qq", "wb").contains(type) || openid == null || openid.isEmpty()) throw fail("授权失败");
        for (User u : s.users.values()) if (openid.equals(openid(u, type))) return signIn(u);
        User u = newUser(null, f.get("name"), f.get("photo"));
        setOpenid(u, type, openid, f.get("name"));
        return signIn(u);
    }

    private static String openid(User u, String type) {
        return "wx".equals(type) ? u.wx_openid : "qq".equals(type) ? u.qq_openid : u.wb_openid;
    }

    private static void setOpenid(User u, String type, String openid, String name) {
        if ("wx".equals(type)) {
            u.wx_openid = openid;
            u.wx_name = name;
        } else if ("qq".equals(type)) {
            u.qq_openid = openid;
            u.qq_name = name;
        } else {
            u.wb_openid = openid;
            u.wb_name = name;
        }
    }

    private Object register(Map<String, String> f) {
        String phone = f.get("phone");
        phone(phone);
        password(f.get("pwd"), f.get("confirm_pwd"));
        if (s.byPhone(phone) != null) throw fail("该手机号已注册");
        useCode("register", phone, f.get("code"));
        User u = newUser(phone, null, null);
        u.password = f.get("pwd");
        return signIn(u);
    }

    private Object forgetPwd(Map<String, String> f) {
        User u = s.byPhone(f.get("phone"));
        if (u == null) throw fail("该手机号未注册");
        password(f.get("pwd"), f.get("confirm_pwd"));
        useCode("forget", u.phone, f.get("code"));
        u.password = f.get("pwd");
        return "密码已重置";
    }

    private Object upPwd(User u, Map<String, String> f) {
        if (u.password == null || !u.password.equals(f.get("old_pwd"))) throw fail("原密码错误");
        password(f.get("pwd"), f.get("confirm_pwd"));
        u.password = f.get("pwd");
        return "密码已修改";
    }

    private Object setPwd(User u, Map<String, String> f) {
        password(f.get("pwd"), f.get("confirm_pwd"));
        u.password = f.get("pwd");
        return "密码已设置";
    }

    private Object upPhone(User u, String phone, String code) {
        phone(phone);
        if (s.byPhone(phone) != null) throw fail("该手机号已被绑定");
        useCode("up_phone", phone, code);
        u.phone = phone;
        return "手机号已绑定";
    }

    private Object bind(User u, Map<String, String> f) {
        String type = f.get("bind_type"), openid = f.get("openid");
        if (!Arrays.asList("wx", "qq", "wb").contains(type)) throw fail("参数错误");
        if ("1".equals(f.get("type"))) {
            if (openid == null || openid.isEmpty()) throw fail("授权失败");
            for (User other : s.users.values()) {
                if (other != u && openid.equals(openid(other, type))) throw fail("该账号已绑定其他用户");
            }
            setOpenid(u, type, openid, f.get("name"));
        } else {
            setOpenid(u, type, null, null);
        }
        return map();
    }

    Map<String, Object> userInfo(User u, String token) {
        int collected = follows(u, "2").size() + follows(u, "3").size() + follows(u, "4").size(), comments = 0, orders = 0;
        for (Comment c : s.comments) if (c.user_id.equals(u.id)) comments++;
        for (Booking b : s.bookings) if (b.user_id.equals(u.id)) orders++;
        return map("token", token, "user_id", u.id, "nickname", u.nickname, "photo", s.img(u.photo), "phone", u.phone,
                "sex", u.sex, "birthday", u.birthday, "province", u.province, "city", u.city, "pwd", u.password != null,
                "is_reply", u.is_reply, "user_follow", map("follow", String.valueOf(collected),
                        "team", String.valueOf(follows(u, "1").size()), "comm", String.valueOf(comments), "order", String.valueOf(orders)),
                "qq_openid", u.qq_openid, "qq_name", u.qq_name, "wx_openid", u.wx_openid, "wx_name", u.wx_name,
                "wb_openid", u.wb_openid, "wb_name", u.wb_name);
    }

    private Object saveUser(User u, Map<String, String> f) {
        if (f.get("nickname") != null) u.nickname = f.get("nickname");
        if (f.get("photo") != null) u.photo = f.get("photo");
        if (f.get("sex") != null) u.sex = f.get("sex");
        if (f.get("birthday") != null) u.birthday = f.get("birthday");
        if (f.get("province") != null) u.province = f.get("province");
        if (f.get("city") != null) u.city = f.get("city");
        return map();
    }

    private Object push(User u, String status) {
        if (status != null) u.push = status;
        return map("scalar", u.push);
    }

    private Object feedback(User u, Map<String, String> f) {
        Feedback fb = new Feedback();
        fb.user_id = u.id;
        fb.type = f.get("type");
        fb.content = f.get("content");
        fb.image = f.get("image");
        fb.phone = f.get("phone");
        fb.at = now;
        s.feedback.add(fb);
        return map();
    }
}
