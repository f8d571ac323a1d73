/*
 * Shows a tabbed set of web pages whose tabs come from the server. netTab loads the tab list into
 * listTabData, which both HorizontalTabUtil and ViewPagerAdapter read, so the tab strip and the
 * pager stay in step. Each page is a WebFragment that loads its tab's url. While loading, on an
 * empty list or on failure, ErrorViewUtil covers the screen, and tapping its error view runs
 * netTab again.
 */
package cc.raldebex.raldebex.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.fragment.WebFragment;
import cc.raldebex.raldebex.model.TabData;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.view.ErrorViewUtil;
import cc.raldebex.raldebex.view.HorizontalTabUtil;

import java.util.ArrayList;
import java.util.List;

public class DataActivity extends BaseActivity {
    ViewPager mViewPager;
    HorizontalTabUtil<TabData> mHorizontalTabUtil;
    View viewTabType;
    List<TabData> listTabData = new ArrayList<>();
    ViewPagerAdapter mAdapter;
    View flTitle, ivBack, errorLayout;
    ErrorViewUtil mErrorViewUtil;

    @Override
    protected void initView() {
        mViewPager = findViewById(R.id.viewPagerData);
        viewTabType = findViewById(R.id.viewTabType);
        ivBack = findViewById(R.id.ivBack);
        flTitle = findViewById(R.id.flTitle);
        errorLayout = findViewById(R.id.errorLayout);
        // initTabUtil needs mViewPager and viewTabType, so it runs after they are found.
        mErrorViewUtil = new ErrorViewUtil(this, errorLayout);
        initTabUtil();
    }

    @Override
    protected void initListener() {
        super.initListener();
        mErrorViewUtil.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                netTab();
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initDate() {

    }

    @Override
    protected void initViewDate() {
        // The adapter and tab strip are bound to the still empty list first; netTab fills that
        // same list later.
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mHorizontalTabUtil.setTabList(listTabData);
        netTab();
    }


    public void initTabUtil() {
        mHorizontalTabUtil = new HorizontalTabUtil<>(viewTabType, mViewPager);
        mHorizontalTabUtil.setTextColor(Color.parseColor("#949AA7"));
        mHorizontalTabUtil.setIsShowViewType(false);
        mHorizontalTabUtil.setOnSetTextListener(new HorizontalTabUtil.OnSetTextListener<TabData>() {
            @Override
            public CharSequence setText(TabData tabData) {
                // A null tab gets an empty label.
                return tabData != null ? tabData.tab_name : "";
            }
        });

    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_data;
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page is a new WebFragment given its tab's url, with isMove set to false.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f = new WebFragment();
            TabData item = listTabData.get(position);
            Bundle bundle = new Bundle();
            bundle.putString("url", item.url);
            bundle.putBoolean("isMove",false);
            f.setArguments(bundle);
            return f;
        }

        @Override
        public int getCount() {
            return listTabData == null ? 0 : listTabData.size();
        }

        /**
         * FragmentPagerAdapter tags a page's fragment by this id. Because the id is the position,
         * a fragment that already exists at a position is reused rather than rebuilt by getItem.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Shows the loading view, then replaces the tab list when the request succeeds.
     */
    public void netTab() {
        mErrorViewUtil.showLoadding();

        HttpManage.request(HttpManage.createApi().getDataTab(), this, false, new HttpManage.ResultListener<List<TabData>>() {
            @Override
            public void success(List<TabData> tabDataList) {
                // An empty list is sent to error with code 0, the same code that selects the
                // no-data message below. Other codes show the network error with its icon.
                if (tabDataList.size() == 0) {
                    error(0, null);
                    return;
                }
                mErrorViewUtil.close();
                // The list is cleared and refilled in place, because the adapter reads this field
                // and the tab util is handed the same list.
                listTabData.clear();
                listTabData.addAll(tabDataList);
                mHorizontalTabUtil.setTabList(listTabData);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void error(int errorCode, String msg) {
                if (errorCode == 0) {
                    mErrorViewUtil.showError(getResources().getString(R.string.no_data));
                } else {
                    mErrorViewUtil.showError(getResources().getString(R.string.data_net_error), R.mipmap.icon_no_network);
                }
            }
        });

    }
}
