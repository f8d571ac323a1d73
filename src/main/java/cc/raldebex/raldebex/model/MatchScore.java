/*
 * Score pair for one match id, with both scores kept as strings.
 */
package cc.raldebex.raldebex.model;

public class MatchScore {
    public String id;
    public String home_score;
    public String visit_score;
}
