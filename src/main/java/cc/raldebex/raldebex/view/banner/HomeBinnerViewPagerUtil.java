/*
 * Fills the base banner with Banner items, each page showing small_img and an optional title, and
 * a tap opens a detail screen chosen by the banner's type. It changes the pager height, page
 * margin and padding so that the neighbouring pages show at the sides. listBanner is assigned only
 * after the base constructor has run, and the base saw a count of 0 during it, so the caller has
 * to call upData before any pages appear.
 */
package cc.raldebex.raldebex.view.banner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.ArticleDetailsActivity;
import cc.raldebex.raldebex.activity.LiveVideoWebActivity;
import cc.raldebex.raldebex.activity.MatchDetailsActivity;
import cc.raldebex.raldebex.activity.VideoDetailsActivity;
import cc.raldebex.raldebex.activity.VideotapeDetailsActivity;
import cc.raldebex.raldebex.model.Banner;
import cc.raldebex.raldebex.util.DensityUtil;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class HomeBinnerViewPagerUtil extends BinnerViewPagerUtil {
    List<Banner> listBanner;
    public HomeBinnerViewPagerUtil(View rootView, List<Banner> listBanner) {
        super(rootView);
        int padding =DensityUtil.dip2px(mContext,40);
        int pageMargin =DensityUtil.dip2px(mContext,10);
        // Half of the screen width less 60 dp, plus two margins; for example, if 60 dp is 180 px
        // and 10 dp is 30 px on a 1080 px screen, the height is (1080-180)/2 + 60 = 510.
        int pagerHeight =(DensityUtil.getScreenWidth((Activity) mContext)-DensityUtil.dip2px(mContext,60))/2+pageMargin*2;
        LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,pagerHeight);
        rlPager.setLayoutParams(layoutParams);
        viewPager.setPageMargin(pageMargin);
        // Side padding of 40 dp frames the current page, and the top padding is 8/10 of the
        // margin; for example, a 30 px margin gives 24 px at the top and 30 px at the bottom.
        viewPager.setPadding(padding,pageMargin*8/10,padding,pageMargin);
       this.listBanner =listBanner;
    }

    @Override
    public View getView(int position) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_fragment_home_binner,null);
        SimpleDraweeView ivImage =v.findViewById(R.id.ivImage);
        TextView tvTitle =v.findViewById(R.id.tvTitle);
        // The adapter has already reduced position modulo the count, so it is a valid list index.
        Banner item = listBanner.get(position);
        ivImage.setImageURI(item.small_img);
        // Only a null title hides the text view; an empty string is still shown.
        if (item.title==null){
            tvTitle.setVisibility(View.GONE);
        }else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(item.title);
        }
        // The click listener reads the banner back from the tag rather than capturing this item.
        v.setTag(item);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Banner item = (Banner) view.getTag();
                // Types 1 to 4 open a detail screen by id, type 5 opens a web page by url, and any
                // other or null type does nothing.
                if ("1".equals(item.type)){
                    ArticleDetailsActivity.startAction(mContext,item.id,null);
                } else  if ("2".equals(item.type)){
                    VideoDetailsActivity.startAction(mContext,item.id,null);
                } else  if ("3".equals(item.type)){
                    MatchDetailsActivity.startAction(mContext,item.id,null);
                } else  if ("4".equals(item.type)){
                    VideotapeDetailsActivity.startAction(mContext,item.id,null);
                } else  if ("5".equals(item.type)){
                    LiveVideoWebActivity.startAction(mContext,item.url);
                }
            }
        });
        return v;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, which the base class treats as having no pages and no
        // automatic turning.
        if (listBanner ==null)return 0;
        return listBanner.size();
    }
}
