/*
 * Tab label from the getTab answer; the two-argument constructor builds a label locally from name
 * and type only.
 */
package cc.raldebex.raldebex.model;

public class Label {
    public String name;
    public String type;
    public String lxconfig_id;
    public String conf;
    public String show;
    public int isShowTab;

    public Label() {
    }

    public Label(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
