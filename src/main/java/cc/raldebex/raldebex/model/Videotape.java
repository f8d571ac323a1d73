package cc.raldebex.raldebex.model;

import java.io.Serializable;
import java.util.List;

/**
 * Replay entry from lx_list and the replay follow and team lists; it is Serializable together with
 * all its nested types. url splits its items into luxiang and jijin lists. TabData adds nothing to
 * MatchInfo.TabData, so a replay tab can be passed wherever a match tab is expected.
 */
public class Videotape implements Serializable {
    public String luxiang_id;
    public String type;
    public String name;
    public String start_time;
    public String home_id;
    public String visit_id;
    public String home_team;
    public String visit_team;
    public String home_logo;
    public String visit_logo;
    public String home_score;
    public String visit_score;
    public String score_result;
    public List<TabData> table_all;
    public Urls url;

    public static class Urls implements Serializable {
        public List<VideotapeItem> luxiang;
        public List<VideotapeItem> jijin;
    }

    public static class VideotapeItem implements Serializable {
        public String name;
        public String url;
    }

    public static class TabData extends MatchInfo.TabData {

        public TabData(String table_name, String iframe_url) {
            super(table_name, iframe_url);
        }
    }
}
