/*
 * Wrapper for getMatchDetails data; zhibo_info holds the match itself.
 */
package cc.raldebex.raldebex.model;

public class MatchDetails {
    public MatchInfo zhibo_info;
}
