/*
 * Entry of the order_list answer; start_time is a long here, while MatchInfo keeps it as a string.
 */
package cc.raldebex.raldebex.model;

public class BookingMatch {
    public String id;
    public String zhibo_id;
    public String name;
    public String home_team;
    public String visit_team;
    public String home_logo;
    public String visit_logo;
    public long start_time;
    public boolean isBooking;
}
