/*
 * One advert entry from a server answer, carrying only the img string.
 */
package cc.raldebex.raldebex.model;

public class Advert {
    public String img;
}
