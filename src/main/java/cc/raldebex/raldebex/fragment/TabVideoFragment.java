/*
 * Shows a tabbed video pager: one fixed "推荐" label with id "0" first, followed by labels stored
 * under key "2". Each label becomes a VideoListFragment page and a tab in a HorizontalTabUtil row
 * bound to the same pager. A posted non-empty List<Label> rebuilds the labels from storage and
 * returns to the first page, and a fullscreen message hides or shows the title bar. Page changes
 * post a close-video message, and the fragment stays registered on EventBus from onCreate to
 * onDestroy.
 */
package cc.raldebex.raldebex.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.ChoiceLabelActivity;
import cc.raldebex.raldebex.base.BaseFragmnet;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.Label;
import cc.raldebex.raldebex.util.sp.SPLable;
import cc.raldebex.raldebex.view.HorizontalTabUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabVideoFragment extends BaseFragmnet {

    View ivFilter;
    ViewPager mViewPager;

    View viewTabType;

    View flTitle;
    HorizontalTabUtil<Label> mHorizontalTabUtil;

    ViewPagerAdapter mAdapter;
    List<Label> listLable = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab_video;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void initView(View view) {
        mViewPager = view.findViewById(R.id.mVideoViewPager);
        viewTabType = view.findViewById(R.id.viewTabType);
        ivFilter = view.findViewById(R.id.ivFilter);
        flTitle = view.findViewById(R.id.flTitle);

        initTabUtil();
    }

    /**
     * The fixed first label always takes page 0; stored labels follow it, and a null stored list
     * leaves that label alone.
     */
    @Override
    public void initDate() {
        listLable.clear();

        Label mLabel = new Label();
        mLabel.name = "推荐";
        mLabel.lxconfig_id = "0";
        listLable.add(mLabel);

        List<Label> list = SPLable.getListLable("2");
        if (list != null) {
            listLable.addAll(list);
        }
    }

    @Override
    public void initListener() {
        super.initListener();
        ivFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceLabelActivity.startActivity(getActivity());
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Every page change posts the close-video message, so a video started on the previous
            // page is asked to stop.
            @Override
            public void onPageSelected(int position) {
                closeVideo();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void initViewDate(View view) {
        mAdapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mHorizontalTabUtil.setTabList(listLable);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each page gets a fresh VideoListFragment whose "tag" argument is the label's conf value.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            VideoListFragment fragment = new VideoListFragment();
            Label label = listLable.get(position);
            Bundle bundle = new Bundle();
            bundle.putString("tag", label.conf);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return listLable == null ? 0 : listLable.size();
        }

        /**
         * Page ids come from lxconfig_id so that a fragment stays tied to its label when the list
         * changes; for example "0" for the first label gives 0. An unparseable id falls back to
         * the position.
         */
        @Override
        public long getItemId(int position) {
            long id = position;
            try {
                id = Long.parseLong(listLable.get(position).lxconfig_id);
            } catch (Exception e) {
            }

            return id;
        }

        /**
         * Returning POSITION_NONE makes every notifyDataSetChanged rebuild all pages, which the
         * label reload in getLabel relies on.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    /**
     * The tab row is bound to the pager here, before initViewDate supplies the labels; a null
     * label shows as an empty tab.
     */
    public void initTabUtil() {
        mHorizontalTabUtil = new HorizontalTabUtil<Label>(viewTabType, mViewPager);
        mHorizontalTabUtil.setTextColor(Color.parseColor("#949AA7"));
        mHorizontalTabUtil.setIsShowViewType(false);
        mHorizontalTabUtil.setOnSetTextListener(new HorizontalTabUtil.OnSetTextListener<Label>() {
            @Override
            public CharSequence setText(Label mLabel) {
                if (mLabel != null) {
                    return mLabel.name;
                }
                return "";
            }
        });
    }

    public void closeVideo() {
        EventBus.getDefault().post(new EvenbusMessage(VideoListFragment.VIDEO_CLOSE_VIDEO_ACTION, null));
    }

    /**
     * An empty posted list is ignored. Otherwise the posted list only triggers the reload: the
     * labels are read again from SPLable key "2" behind the fixed first label, the tabs and pages
     * are refreshed, and the pager goes back to page 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLabel(List<Label> list) {
        if (list.size() == 0) return;
        listLable.removeAll(listLable);

        Label mLabel = new Label();
        mLabel.name = "推荐";
        mLabel.lxconfig_id = "0";
        listLable.add(mLabel);
        listLable.addAll(SPLable.getListLable("2"));
        mHorizontalTabUtil.setTabList(listLable);
        mAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(0);
    }

    /**
     * For the fullscreen action, an object of true hides the title bar and false shows it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VideoFullScreen(EvenbusMessage message) {
        if (VideoListFragment.VIDEO_FULLSCREEN_ACTION.equals(message.action)) {
            if ((Boolean) message.object) {
                flTitle.setVisibility(View.GONE);
            } else {
                flTitle.setVisibility(View.VISIBLE);
            }
        }
    }
}
