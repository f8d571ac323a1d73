/*
 * Team header plus one page of generic items, so the four team_list calls share one shape.
 */
package cc.raldebex.raldebex.model;

import java.util.List;

public class TeamDetais<T> {
    public TeamInfo team;
    public List<T> data;
}
