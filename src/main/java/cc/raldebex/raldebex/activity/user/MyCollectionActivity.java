/*
 * Shows the user's collections in three pages, video, article and recorded-video, in a ViewPager
 * linked to a horizontal tab strip. initDate fills the tab labels, and initViewDate builds the
 * strip, attaches the pager adapter and hands the labels to the strip. The adapter takes its page
 * count from listTab and picks a fragment by position, so labels and pages stay aligned only while
 * listTab's order matches the position test in getItem.
 */
package cc.raldebex.raldebex.activity.user;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.fragment.MyArticleCollectionFragment;
import cc.raldebex.raldebex.fragment.MyVideoCollectionFragment;
import cc.raldebex.raldebex.fragment.MyVideotapeCollectionFragment;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.view.HorizontalTabUtil;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionActivity extends BaseTitleActivity {

    View viewTabType;

    ViewPager viewPager;

    HorizontalTabUtil<String> tabUtil;

    /**
     * Labels in page order: position 0 video, 1 article, 2 recorded video.
     */
    List<String> listTab = new ArrayList<>();
    ViewPagerAdapter mAdapter;

    @Override
    protected void initView() {
        viewTabType = findViewById(R.id.viewTabType);
        viewPager = findViewById(R.id.viewPager);
        setTitleDate("我的收藏");
    }

    @Override
    protected void initDate() {
        // A fourth label would produce a fourth page, and getItem's final branch would give it
        // another MyVideotapeCollectionFragment.
        listTab.add("视频");
        listTab.add("文章");
        listTab.add("录像");
    }

    @Override
    protected void initListener() {
        super.initListener();
    }


    @Override
    protected void initViewDate() {
        // The strip must exist before setTabList; it uses the viewTabType and viewPager views
        // found in initView.
        initTabUtil();

        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);

        tabUtil.setTabList(listTab);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * 加载tabView
     */
    public void initTabUtil() {
        // Grey labels that turn dark when selected, an indicator under the selected tab that is
        // 15dp converted to pixels, filled tabs and no text zoom.
        tabUtil = new HorizontalTabUtil<>(viewTabType, viewPager);

        tabUtil.setTextColor(Color.parseColor("#7A808E"));
        tabUtil.setTextColorSelect(Color.parseColor("#383838"));
        tabUtil.setIsShowViewType(true);
        tabUtil.setViewTypeColor(getResources().getColor(R.color.title_color));
        tabUtil.setFill(true, 0);
        tabUtil.setIsZoomText(false);
        tabUtil.setViewTypeWidth(DensityUtil.dip2px(this, 15));
        tabUtil.setOnSetTextListener(new HorizontalTabUtil.OnSetTextListener<String>() {
            @Override
            public CharSequence setText(String data) {
                // A null label is shown as empty text.
                if (data != null) {
                    return data;
                }
                return "";
            }
        });
    }


    @Override
    protected int getLayoutID() {
        return R.layout.activity_my_collection;
    }


    /**
     * FragmentPagerAdapter keeps each created fragment in the fragment manager, so getItem builds
     * a fresh instance only the first time a position is needed.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the video fragment, 1 the article fragment, and any other position
            // the recorded-video fragment.
            return position == 0 ?
                    new MyVideoCollectionFragment() :
                    position == 1 ? new MyArticleCollectionFragment() : new MyVideotapeCollectionFragment();
        }

        @Override
        public int getCount() {
            return listTab.size();
        }
    }
}
