/*
 * Data of the index answer; isNull is true only when all three lists are null, so empty lists
 * still count as present.
 */
package cc.raldebex.raldebex.model;

import java.util.List;

public class NetHomeModel {
    public List<Banner> banner;
    public List<MatchInfo> hot_match;
    public List<ArticleInfo> information;
    public int match_count;

    public boolean isNull() {
        return banner == null && hot_match == null && information == null;
    }
}
