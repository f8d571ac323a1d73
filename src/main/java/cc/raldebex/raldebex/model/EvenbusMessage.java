/*
 * Event object pairing an action string with an untyped payload that the receiver has to cast.
 */
package cc.raldebex.raldebex.model;

public class EvenbusMessage {
    public String action;
    public Object object;

    public EvenbusMessage(String action, Object object) {
        this.action = action;
        this.object = object;
    }
}
