/*
 * Match entry used by the match list, hot matches and team lists. It is Serializable together with
 * its nested line and tab types, so a match can be passed as one object.
 */
package cc.raldebex.raldebex.model;

import java.io.Serializable;
import java.util.List;

public class MatchInfo implements Serializable {
    public String zhibo_id;
    public String name;
    public String home_id;
    public String visit_id;
    public String home_team;
    public String visit_team;
    public String home_logo;
    public String visit_logo;
    public String type;
    public int status;
    public String status_ch;
    public String score_id;
    public String start_time;
    public String content;
    public List<Line> url;
    public List<TabData> table_all;

    public boolean isStart() {
        // Any status other than 2 counts as started, so an unknown value or the default 0 also
        // reads as started.
        return status != 2;
    }

    public static class Line implements Serializable {
        public int type;
        public String name;
        public String url;
    }

    public static class TabData implements Serializable {
        public String table_name;
        public String iframe_url;

        public TabData(String table_name, String iframe_url) {
            this.table_name = table_name;
            this.iframe_url = iframe_url;
        }
    }
}
