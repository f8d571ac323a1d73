/*
 * One banner from the index answer: id, type, image, title and url.
 */
package cc.raldebex.raldebex.model;

public class Banner {
    public String id;
    public String type;
    public String small_img;
    public String title;
    public String url;
}
