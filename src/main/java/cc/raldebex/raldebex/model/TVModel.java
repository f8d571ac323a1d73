/*
 * One entry of the tv_list answer: an image and a url.
 */
package cc.raldebex.raldebex.model;

public class TVModel {
    public String img;
    public String url;
}
