/*
 * Serializable tag attached to an ArticleInfo: a name plus a conf string.
 */
package cc.raldebex.raldebex.model;

import java.io.Serializable;

public class Tag implements Serializable {
    public String tag_name;
    public String conf;
}
