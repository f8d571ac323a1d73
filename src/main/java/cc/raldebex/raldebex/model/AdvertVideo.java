/*
 * Has no fields, so Gson drops whatever the video_adv object holds.
 */
package cc.raldebex.raldebex.model;

public class AdvertVideo {
}
