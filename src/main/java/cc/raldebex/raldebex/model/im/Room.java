/*
 * Room info carrying only Count, kept as a string.
 */
package cc.raldebex.raldebex.model.im;

public class Room {
    public String Count;
}
