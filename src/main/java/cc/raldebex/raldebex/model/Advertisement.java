/*
 * Shape of the getAdvertisement answer's data: the advert list plus a video advert.
 */
package cc.raldebex.raldebex.model;

import java.util.List;

public class Advertisement {
    public List<Advert> advert_info;
    public AdvertVideo video_adv;
}
