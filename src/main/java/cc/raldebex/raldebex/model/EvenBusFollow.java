/*
 * Event object carrying a follow value, a type and a target id, all strings set once in the
 * constructor.
 */
package cc.raldebex.raldebex.model;

public class EvenBusFollow {
    public String follow;
    public String type;
    public String id;

    public EvenBusFollow(String follow, String type, String id) {
        this.follow = follow;
        this.type = type;
        this.id = id;
    }
}
