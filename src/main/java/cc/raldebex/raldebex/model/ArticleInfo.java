/*
 * Article or video entry from list and detail answers. It is Serializable so it can be passed
 * whole, and counts and flags stay as server strings.
 */
package cc.raldebex.raldebex.model;

import java.io.Serializable;
import java.util.List;

public class ArticleInfo implements Serializable {
    public String id;
    public String type;
    public String title;
    public String video_title;
    public String see_num;
    public String comment_num;
    public String small_img;
    public String video_url;
    public String fen_url;
    public String is_follow;
    public String c_time;
    public List<Tag> tag_;

    public String getTitle() {
        // Falls back to video_title when title is null, so both shapes of entry yield a title.
        return title != null ? title : video_title;
    }
}
