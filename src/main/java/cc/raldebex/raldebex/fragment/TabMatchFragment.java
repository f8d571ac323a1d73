/*
 * Hosts the match section: a ViewPager of match pages with a fill-width tab strip, driven by seven
 * fixed labels whose type picks each page. The first label, "关注", belongs only to signed-in users.
 * changeTab adds it at index 0 or removes it according to SPUserDate.isLogin, and shifts the
 * current item so the same page stays shown. isFirst lets whichever of changeTab or onResume runs
 * first choose the starting tab. Other code can move the pager by posting SWITCH_TAB_ACTION with a
 * position on EventBus.
 */
package cc.raldebex.raldebex.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.DataActivity;
import cc.raldebex.raldebex.base.BaseFragmnet;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.Label;
import cc.raldebex.raldebex.model.TeamInfo;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.view.HorizontalTabUtil;
import cc.raldebex.raldebex.view.HorizontalTabUtilForMatchTab;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabMatchFragment extends BaseFragmnet {

    ViewPager mViewPager;

    View viewTabType;

    View ivData;

    ViewPagerAdapter mAdapter;
    HorizontalTabUtilForMatchTab<Label> mHorizontalTabUtil;

    List<Label> listLable;
    /**
     * Kept as a field so changeTab can remove and re-insert the same instance.
     */
    Label followLabel;
    /**
     * Prefixed with the class name so this action string stays distinct from other EventBus
     * actions.
     */
    public final static String SWITCH_TAB_ACTION = TabMatchFragment.class.getName()+".SWITCH_TAB_ACTION";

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
        mViewPager = view.findViewById(R.id.mMatchViewPager);
        viewTabType = view.findViewById(R.id.viewTabType);
        ivData = view.findViewById(R.id.ivData);
        initTabUtil();
    }

    @Override
    public void initDate() {
        followLabel = new Label("关注", "-1");
        listLable = new ArrayList<>();
        listLable.add(followLabel);
        listLable.add(new Label("全部", "0"));
        listLable.add(new Label("热门", "4"));
        listLable.add(new Label("足球", "2"));
        listLable.add(new Label("篮球", "1"));
        listLable.add(new Label("其他", "3"));
        listLable.add(new Label("TV", "-2"));
    }

    @Override
    public void initListener() {
        super.initListener();
        ivData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DataActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab_match;
    }
    /**
     * True until a starting tab has been chosen.
     */
    boolean isFirst = true;

    @Override
    public void initViewDate(View view) {
        mAdapter = new ViewPagerAdapter(getChildFragmentManager());
        // Tabs fill the screen width minus 50dp, converted to pixels.
        mHorizontalTabUtil.setFill(true,DensityUtil.getScreenWidth(getActivity()) - DensityUtil.dip2px(getActivity(),50));
        mViewPager.setAdapter(mAdapter);
        mHorizontalTabUtil.setTabList(listLable);
        mAdapter.notifyDataSetChanged();
    }

    public void initTabUtil() {
        mHorizontalTabUtil = new HorizontalTabUtilForMatchTab<>(viewTabType, mViewPager);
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
    public void changeTab(){
        if(SPUserDate.isLogin()){
            // Six labels means the follow tab is absent. Inserting it at index 0 moves every page
            // right by one, so the current item is advanced to keep the same page; e.g. "全部" at 0
            // becomes 1.
            if(listLable.size() == 6){
                listLable.add(0, followLabel);
                mHorizontalTabUtil.setTabList(listLable);
                mAdapter.notifyDataSetChanged();
                mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1);
            }

            if(isFirst){
                isFirst = false;
                // On first run, a signed-in user starts on index 1, the tab right after the follow
                // tab.
                mViewPager.setCurrentItem(1);
            }
        }else{

            // Seven labels means the follow tab is present. Removing it shifts pages left, so the
            // current item drops by one, clamped at 0 when the follow tab itself was showing.
            if(listLable.size() == 7){
                listLable.remove(followLabel);
                mHorizontalTabUtil.setTabList(listLable);
                mAdapter.notifyDataSetChanged();
                int item = mViewPager.getCurrentItem()-1;
                if(item < 0){
                    item = 0;
                }
                mViewPager.setCurrentItem(item);
            }

            if(isFirst){
                isFirst = false;
                // On first run, a signed-out user starts on the first remaining tab.
                mViewPager.setCurrentItem(0);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // If onResume runs before changeTab, index 1 is chosen whatever the login state, and
        // changeTab then skips its own first-run choice.
        if(isFirst){
            isFirst = false;
            mViewPager.setCurrentItem(1);
        }
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Label mLabel = listLable.get(position);
            Fragment fragment;
            // Type "-2" gets the TV page. Every other type gets a match list, which receives its
            // type through the "type" argument.
            if ("-2".equals(mLabel.type)) {
                fragment = new MatchTVFragment();
            } else {
                fragment = new MatchListFragment();
                Bundle mBundle = new Bundle();
                mBundle.putString("type", mLabel.type);
                fragment.setArguments(mBundle);

                // Only the follow list reports a selected team. The strip stores that team and
                // redraws its tabs from the same list.
                if ("-1".equals(mLabel.type)) {
                    ((MatchListFragment) fragment).setOnSelectTeam(new MatchListFragment.OnSelectTeam() {
                        @Override
                        public void onSelect(TeamInfo mTeamInfo) {
                            mHorizontalTabUtil.setTeamInfo(mTeamInfo);
                            mHorizontalTabUtil.setTabList(listLable);
                        }
                    });
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return listLable == null ? 0 : listLable.size();
        }

        /**
         * Each label's type is its item id, so the follow tab keeps id -1 and its cached page
         * survives being moved by changeTab. The seven types are distinct numbers.
         */
        @Override
        public long getItemId(int position) {
            //获取当前条目id
            return Long.parseLong(listLable.get(position).type);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes pages be re-evaluated on each notifyDataSetChanged, which is
            // needed when changeTab inserts or removes a tab.
            return POSITION_NONE;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // EventBus
    ///////////////////////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void switchTab(EvenbusMessage msg) {
        if (SWITCH_TAB_ACTION.equals(msg.action)) {
            // The object is unboxed as an int position. The null check covers posts that arrive
            // before initView has found the pager, since registration already happens in onCreate.
            int position = (int) msg.object;
            if(mViewPager!=null)mViewPager.setCurrentItem(position);
        }
    }
}
