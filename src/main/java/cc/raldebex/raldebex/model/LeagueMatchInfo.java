/*
 * Named group of teams as returned by all_team.
 */
package cc.raldebex.raldebex.model;

import java.util.List;

public class LeagueMatchInfo {
    public String name;
    public List<TeamInfo> ch_data;
}
