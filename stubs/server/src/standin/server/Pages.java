// Stand-in for the app's backend: the web pages its WebViews open and the files it fetches, made from the State.
package standin.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import standin.server.State.Item;
import standin.server.State.Label;
import standin.server.State.League;
import standin.server.State.Match;
import standin.server.State.Replay;
import standin.server.State.Team;

final class Pages {

    private final State s;
    private final HttpUrl url;
    private final long now = System.currentTimeMillis() / 1000;

    Pages(State s, HttpUrl url) {
        this.s = s;
        this.url = url;
    }

    /** The page or file at this path, or null when the path is an API call. */
    MockResponse serve(String path) {
        String[] p = path.split("/");
        String id = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "img":
                return file(State.bytes("standin/img/" + id), "image/png");
            case "upload":
                State.Upload u = s.uploads.get(id);
                return u == null ? missing() : file(u.bytes, u.type);
            case "download":
                return file(State.bytes("standin/raldebex.apk"), "application/vnd.android.package-archive");
            case "terms":
                StringBuilder terms = new StringBuilder("<h3>用户协议</h3>");
                for (String t : s.terms) terms.append("<p>").append(esc(t)).append("</p>");
                return html("用户协议", terms.toString());
            case "live":
                Match m = s.match(id);
                return m == null ? missing() : html(title(m), "<h3>" + esc(title(m)) + "</h3>" + video(s.url("stream/" + id + ".m3u8"))
                        + "<p>" + esc(status(m)) + "</p>");
            case "tv":
                State.Tv tv = State.find(s.tv, id);
                return tv == null ? missing() : html(tv.name, "<h3>" + esc(tv.name) + "</h3>" + video(s.url("stream/tv" + id + ".m3u8")));
            case "replay":
                Replay r = s.replay(id);
                String kind = p.length > 2 && p[2].equals("best") ? "精彩集锦" : "全场录像";
                return r == null ? missing() : html(kind, "<h3>" + esc(title(r) + " " + kind) + "</h3>"
                        + video(s.url("media/lx" + id + "-" + (p.length > 2 ? p[2] : "full") + ".mp4")));
            case "video":
                Item v = State.find(s.videos, id);
                return v == null ? missing() : html(v.title, "<h3>" + esc(v.title) + "</h3>" + video(s.url("media/" + id + ".mp4")));
            case "page":
                return page(p);
            case "app":
                if (id.equals("zixun2.html")) return article(State.find(s.articles, url.queryParameter("id")));
                if (id.equals("about")) {
                    return html("关于", "<h3>关于</h3><p>" + esc(s.about) + "</p><p>当前版本：<span id=\"v\"></span></p><p>最新版本："
                            + esc(s.version.version) + "</p><script>document.getElementById('v').textContent="
                            + "window.androidJs?androidJs.getAppVersion():'';</script>");
                }
                return null;
            default:
                return null;
        }
    }

    private MockResponse page(String[] p) {
        String kind = p.length > 1 ? p[1] : "", id = p.length > 2 ? p[2] : "";
        if (kind.equals("promo")) {
            StringBuilder b = new StringBuilder("<h3>今日赛程</h3><table>");
            String today = day(now);
            for (Match m : Api.sorted(s.matches, false)) {
                if (day(m.at).equals(today)) b.append(row(time(m.at), title(m), status(m)));
            }
            return html("今日赛程", b.append("</table>").toString());
        }
        if (kind.equals("data")) return standings(s.league(id));
        if (kind.equals("match")) {
            Match m = s.match(id);
            if (m == null) return missing();
            if (p.length > 3 && p[3].equals("h2h")) {
                StringBuilder b = new StringBuilder("<h3>近期交锋与战绩</h3><table>");
                for (Replay r : s.replays) {
                    if (r.home.equals(m.home) || r.visit.equals(m.home) || r.home.equals(m.visit) || r.visit.equals(m.visit)) {
                        b.append(row(day(r.at), title(r), r.home_score + " - " + r.visit_score));
                    }
                }
                return html("交锋", b.append("</table>").toString());
            }
            return html("赛况", "<h3>" + esc(title(m)) + "</h3><table>" + row("赛事", s.league(m.league).name) + row("开赛", time(m.at))
                    + row("状态", status(m)) + "</table>");
        }
        if (kind.equals("lx")) {
            Replay r = s.replay(id);
            if (r == null) return missing();
            return html("赛况", "<h3>" + esc(title(r)) + "</h3><table>" + row("赛事", s.league(r.league).name) + row("日期", time(r.at))
                    + row("比分", r.score_result != null ? r.score_result : r.home_score + " - " + r.visit_score) + "</table>");
        }
        return missing();
    }

    /** A table of the league's teams from its replayed results: 3 points a win, 1 a draw. */
    private MockResponse standings(League l) {
        if (l == null) return missing();
        final Map<String, int[]> table = new LinkedHashMap<>();
        for (Team t : l.teams) table.put(t.id, new int[4]);
        for (Replay r : s.replays) {
            if (!r.league.equals(l.id)) continue;
            int h = Integer.parseInt(r.home_score), v = Integer.parseInt(r.visit_score);
            record(table.get(r.home), Integer.compare(h, v));
            record(table.get(r.visit), Integer.compare(v, h));
        }
        List<String> ids = new ArrayList<>(table.keySet());
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return points(table.get(b)) - points(table.get(a));
            }
        });
        StringBuilder b = new StringBuilder("<h3>" + esc(l.name) + " 积分榜</h3><table><tr><th>球队</th><th>赛</th><th>胜</th><th>平</th><th>负</th><th>积分</th></tr>");
        for (String id : ids) {
            int[] t = table.get(id);
            b.append(row(s.teams.get(id).name, "" + t[0], "" + t[1], "" + t[2], "" + t[3], "" + points(t)));
        }
        return html(l.name, b.append("</table>").toString());
    }

    private static void record(int[] t, int result) {
        t[0]++;
        t[result > 0 ? 1 : result == 0 ? 2 : 3]++;
    }

    private static int points(int[] t) {
        return t[1] * 3 + t[2];
    }

    private MockResponse article(Item a) {
        if (a == null) return missing();
        StringBuilder b = new StringBuilder("<h3>" + esc(a.title) + "</h3><p style=\"color:#999\">" + time(a.at) + " · 阅读 " + a.see + "</p>");
        b.append("<img src=\"").append(s.img(a.img)).append("\">");
        for (String text : a.body) b.append("<p>").append(esc(text)).append("</p>");
        b.append("<p>");
        for (String conf : a.tags) {
            for (Label l : s.labels) {
                if (l.conf.equals(conf)) {
                    b.append("<a href=\"javascript:androidJs.JumpLabel('").append(esc(conf)).append("','").append(esc(l.name))
                            .append("')\">#").append(esc(l.name)).append("</a> ");
                }
            }
        }
        return html(a.title, b.append("</p><script>window.androidJs&&androidJs.log();</script>").toString());
    }

    private String title(State.Game g) {
        return s.teams.get(g.home).name + " VS " + s.teams.get(g.visit).name;
    }

    private String status(Match m) {
        int status = State.status(m, now);
        if (status == 2) return "未开赛";
        int[] score = State.score(m, s.league(m.league), now);
        return (status == 0 ? "进行中 " : "已结束 ") + score[0] + " - " + score[1];
    }

    private static String day(long at) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(at * 1000));
    }

    private static String time(long at) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(at * 1000));
    }

    private static String video(String src) {
        return "<video controls src=\"" + esc(src) + "\"></video>";
    }

    private static String row(String... cells) {
        StringBuilder b = new StringBuilder("<tr>");
        for (String c : cells) b.append("<td>").append(esc(c)).append("</td>");
        return b.append("</tr>").toString();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static MockResponse html(String title, String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title)
                + "</title><style>body{font-family:sans-serif;margin:12px;color:#333}table{width:100%;border-collapse:collapse}"
                + "td,th{border-bottom:1px solid #ddd;padding:6px;text-align:center}img,video{width:100%}a{color:#d22}</style>"
                + "</head><body>" + body + "</body></html>");
    }

    private static MockResponse file(byte[] bytes, String type) {
        return bytes == null ? missing() : new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }

    private static MockResponse missing() {
        return new MockResponse().setResponseCode(404);
    }
}
