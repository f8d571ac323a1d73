/*
 * Hosts the recommended tab strip: a ViewPager with one HomeListFragment per label, plus a
 * HorizontalTabUtil strip bound to the same pager. initDate puts a fixed "推荐" label with id "0"
 * first and appends the labels SPLable returns for "1". initViewDate then attaches the adapter and
 * hands the same list to the strip, so both read one shared listLable. The fragment stays
 * registered on EventBus for its whole lifetime. A List<Label> post rebuilds the tabs, a
 * fullscreen message hides or shows the title bar, and every page change posts a close-video
 * message.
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

public class Tab1Fragment extends BaseFragmnet
{

    ViewPager mViewPager;

    View    viewTabType;

    View ivFilter;

    View flTitle;

    /**
     * Shared by the adapter and the tab strip. It is refilled in place rather than replaced, so
     * both keep pointing at the same list.
     */
    List<Label> listLable = new ArrayList<>();

    ViewPagerAdapter mAdapter;
    HorizontalTabUtil<Label> mHorizontalTabUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration in onCreate, released in onDestroy, means events can arrive before the view
        // is built.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initView(View v)
    {
        mViewPager = v.findViewById(R.id.ViewPager);
        viewTabType = v.findViewById(R.id.viewTabType);
        ivFilter = v.findViewById(R.id.ivFilter);
        flTitle = v.findViewById(R.id.flTitle);
        // The tab strip needs the pager and tab container found above, and must exist before
        // initViewDate calls setTabList on it.
        initTabUtil();
    }

    @Override
    public void initDate() {
        listLable.clear();
        Label lable_0 = new Label();
        lable_0.name = "推荐";
        lable_0.lxconfig_id = "0";
        listLable.add(lable_0);

        // A null stored list leaves only the recommended tab.
        List<Label > list = SPLable.getListLable("1");
        if(list != null){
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

            @Override
            public void onPageSelected(int position) {
                // Any page switch broadcasts the close-video action, so list pages stop playback.
                closeVideo();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void initViewDate(View v)
    {
        // The child fragment manager keeps the page fragments nested under this fragment.
        mAdapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mHorizontalTabUtil.setTabList(listLable);
        mAdapter.notifyDataSetChanged();

    }

    public void initTabUtil() {
        mHorizontalTabUtil = new HorizontalTabUtil<>(viewTabType, mViewPager);
        mHorizontalTabUtil.setTextColor(Color.parseColor("#949AA7"));
        mHorizontalTabUtil.setIsShowViewType(false);
        mHorizontalTabUtil.setOnSetTextListener(new HorizontalTabUtil.OnSetTextListener<Label>() {
            @Override
            public CharSequence setText(Label mElement) {
                if (mElement != null) {
                    return mElement.name;
                }
                return "";
            }
        });

    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_tab_1;
    }

    class ViewPagerAdapter extends FragmentPagerAdapter
    {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {

            // Each page gets a new HomeListFragment with the label's conf as its "tag" argument.
            // The adapter calls this only when no fragment is cached under the item id.
            HomeListFragment mHomeListFragment = new HomeListFragment();
            Label lable = listLable.get(position);
            Bundle args = new Bundle();
            args.putString("tag",lable.conf);
            mHomeListFragment.setArguments(args);

            return mHomeListFragment;
        }

        @Override
        public int getCount() {
            return listLable == null ? 0 : listLable.size();
        }

        /**
         * lxconfig_id serves as a stable id, so a cached page stays with its label when the tabs
         * are rebuilt. A non-numeric id falls back to the position; "推荐" gives 0 either way.
         */
        @Override
        public long getItemId(int position) {
            //获取当前条目id
            long id = position;
            try {
                id = Long.parseLong(listLable.get(position).lxconfig_id);
            }catch (Exception e){
            }
            return id;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged re-evaluate all pages. Pages are then
            // looked up again by item id, and ids that no longer exist are dropped.
            return POSITION_NONE;
        }
    }

    public void closeVideo(){
        EventBus.getDefault().post(new EvenbusMessage(HomeListFragment.VIDEO_CLOSE_VIDEO_ACTION,null));
    }

    ///////////////////////////////////////////////////////////////////////////
    // EventBus
    ///////////////////////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLabel(List<Label> list) {
         // The posted list only gates the refresh: an empty post is ignored, and the tabs are
         // rebuilt from SPLable rather than from the list itself.
         if (list .size() == 0) return;
         // Removing the list from itself empties it while keeping the instance shared with the
         // strip and adapter.
         listLable.removeAll(listLable);
         Label lable_0 = new Label();
         lable_0.name = "推荐";
         lable_0.lxconfig_id="0";
         listLable.add(lable_0);
         listLable.addAll(SPLable.getListLable("1"));
        mHorizontalTabUtil.setTabList(listLable);
        mAdapter.notifyDataSetChanged();
        // After a rebuild the pager returns to the recommended tab.
        mViewPager.setCurrentItem(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VideoFullScreen(EvenbusMessage msg) {

         // Only the fullscreen action is handled; the close-video messages this fragment posts
         // itself also arrive here and are skipped. The object is read as a Boolean: true hides
         // the title bar and false shows it.
         if(HomeListFragment.VIDEO_FULLSCREEN_ACTION.equals(msg.action)){
             Boolean isFull = (Boolean)msg.object;
             if(isFull){
                 flTitle.setVisibility(View.GONE);
             }else{
                 flTitle.setVisibility(View.VISIBLE);
             }
         }
    }
}
