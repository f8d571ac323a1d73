/*
 * Team record from follow and team answers. The three-argument constructor builds one locally and
 * sets resImage rather than logo.
 */
package cc.raldebex.raldebex.model;

import java.io.Serializable;

public class TeamInfo implements Serializable {
    public String id;
    public String name;
    public String logo;
    public String resImage;
    public String is_follow;

    public TeamInfo() {
    }

    public TeamInfo(String id, String resImage, String name) {
        this.id = id;
        this.resImage = resImage;
        this.name = name;
    }
}
