/*
 * Shows a swipeable set of video-list pages, one per label, with a matching tab strip, plus a
 * search box whose results fill the list managed by the base list fragment. The labels are a fixed
 * first label with id "0" followed by the labels stored under SPLable, and the pager adapter and
 * tab util share that one list so pages and tabs line up by index. Typing new text resets paging,
 * writes a highlighted header and requests page 1, and each response fills listVideotape, which
 * getCount and getView render. A posted List<Label> event rebuilds the labels from storage and
 * returns the pager to its first page.
 */
package cc.raldebex.raldebex.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.ChoiceLabelActivity;
import cc.raldebex.raldebex.activity.VideotapeDetailsActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.model.Label;
import cc.raldebex.raldebex.model.Videotape;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.SearchStyleSpan;
import cc.raldebex.raldebex.util.TimeUtil;
import cc.raldebex.raldebex.util.sp.SPLable;
import cc.raldebex.raldebex.view.HorizontalTabUtil;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabVideotapeFragment extends BaseListFragment2 {
    ViewPager mViewPager;
    ViewPagerAdapter mAdapter;
    /**
     * Read by the pager adapter, the tab util and getItemId, so it must only be changed together
     * with notifying the adapter and the tab util.
     */
    List<Label> listLable = new ArrayList<>();
    HorizontalTabUtil<Label> mHorizontalTabUtil;
    //视图
    View viewTabType, ivFilter;
    //筛选视图
    View flTitle;
    ImageView ivClose;
    EditText etSearch;
    TextWatcher textWatcher;
    TextView tvSearchKey;
    View rlSearchResult;
    /**
     * The last search text sent; it keeps repeat text from resending and lets a response tell
     * whether it still belongs to the current search.
     */
    String strSearch;

    /**
     * Search results; null until the first successful response.
     */
    List<Videotape> listVideotape;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so getLabel only receives events while
        // this fragment exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        mViewPager = view.findViewById(R.id.mVideotapeViewPager);
        viewTabType = view.findViewById(R.id.viewTabType);
        ivFilter = view.findViewById(R.id.ivFilter);

        //头部筛选初始化
        flTitle = view.findViewById(R.id.flTitle);
        ivClose = view.findViewById(R.id.ivClose);
        etSearch = view.findViewById(R.id.etSearch);
        tvSearchKey = view.findViewById(R.id.tvSearchKey);
        rlSearchResult = view.findViewById(R.id.rlSearchResult);

        initTabUtil();
    }

    @Override
    public void initDate() {
        super.initDate();

        // Cleared first so repeated calls rebuild the list rather than appending a second copy of
        // every label.
        listLable.clear();
        Label label = new Label();
        label.name = "推荐";
        label.lxconfig_id = "0";
        listLable.add(label);

        // The stored list can be null, in which case only the fixed first label remains.
        List<Label> savedLabels = SPLable.getListLable("3");
        if (savedLabels != null) {
            listLable.addAll(savedLabels);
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

        //搜索功能
        if (textWatcher != null) etSearch.removeTextChangedListener(textWatcher);
        // The previous watcher is removed first, so running initListener again leaves one watcher
        // and a single request per edit.
        etSearch.addTextChangedListener(textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty: the results panel is hidden and the error
                // view closed, while strSearch keeps its old value.
                if ("".equals(etSearch.getText().toString().trim())) {
                    rlSearchResult.setVisibility(View.GONE);
                    mErrorViewUtil.close();
                } else {
                    rlSearchResult.setVisibility(View.VISIBLE);

                    // The untrimmed text is compared, so "ab" and "ab " are different searches and
                    // each one sends a request.
                    if (!etSearch.getText().toString().equals(strSearch)) {
                        // Set to 0 so netData's ++page asks for page 1, and the success handler
                        // then replaces the list.
                        page = 0;
                        strSearch = etSearch.getText().toString();
                        SpannableStringBuilder ssb = new SpannableStringBuilder("关于 " + strSearch + " 的搜索结果");
                        // The span covers only the search text after the three-character prefix;
                        // for "abc" the header is "关于 abc 的搜索结果" and the span runs from 3 to 6.
                        ssb.setSpan(new SearchStyleSpan(0), 3, strSearch.length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvSearchKey.setText(ssb);


                        netData();
                        // Old rows are cleared and the list redrawn right away, so the previous
                        // search's results are not shown while the new request is pending.
                        if (listVideotape != null) listVideotape.clear();
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Returns false so the touch still reaches the list for scrolling and clicks after the
        // keyboard is hidden.
        lvData.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides the results panel.
                etSearch.setText("");
            }
        });
    }

    @Override
    public void initViewDate(View view) {
        super.initViewDate(view);

        // The 10 dp gap between pages is converted to pixels for the current screen density.
        mViewPager.setPageMargin(DensityUtil.dip2px(getActivity(), 10.0F));
        mAdapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        // The tab util gets the same list instance the adapter reads, then the adapter is told to
        // rebuild its pages.
        mHorizontalTabUtil.setTabList(listLable);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a fresh VideotapeListFragment per page, passing the label's lxconfig_id under the
     * "tag" argument.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            VideotapeListFragment videotapeListFragment = new VideotapeListFragment();
            Label label = listLable.get(position);
            Bundle bundle = new Bundle();
            bundle.putString("tag", label.lxconfig_id);
            videotapeListFragment.setArguments(bundle);
            return videotapeListFragment;
        }

        @Override
        public int getCount() {
            return listLable == null ? 0 : listLable.size();
        }

        // 解决 view  刷新 ，包括 2个方法
        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter uses this id to find an existing page fragment, so a label
            // keeps its page fragment while the label list changes.
            long id;
            try {
                //Long.parseLong()返回的是基本数据类型 long，Long.valueOf返回的是 Long包装类型。
                id = Long.parseLong(listLable.get(position).lxconfig_id);
            } catch (Exception e) {
                // An id that does not parse as a long falls back to the position; a label "abc" at
                // position 2 gets id 2.
                id = position;
            }
            return id;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed on notifyDataSetChanged, so the pager rebuilds its pages
            // after the label list is replaced.
            return POSITION_NONE;
        }
    }

    /**
     * Must run after viewTabType and mViewPager are found, since the tab util is built from both.
     */
    public void initTabUtil() {
        mHorizontalTabUtil = new HorizontalTabUtil<Label>(viewTabType, mViewPager);
        // 设置Text未选中颜色
        mHorizontalTabUtil.setTextColor(Color.parseColor("#949AA7"));
        mHorizontalTabUtil.setIsShowViewType(false);
        mHorizontalTabUtil.setOnSetTextListener(new HorizontalTabUtil.OnSetTextListener<Label>() {
            @Override
            public CharSequence setText(Label label) {
                // A null label shows as an empty tab title.
                if (label != null) {
                    return label.name;
                }
                return "";
            }
        });
    }

    /**
     * 下面开始就要根据数据来适配和操作ListView了
     */
    @Override
    public int getCount() {
        return listVideotape == null ? 0 : listVideotape.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_videotape_list, null);
        }

        // 如果 与上个一item日期 不相同，显示时间
        TextView tvData = view.findViewById(R.id.tvData);

        //时间
        TextView tvTime = view.findViewById(R.id.tvTime);
        //联赛名称
        TextView tvMatchName = view.findViewById(R.id.tvMatchName);

        //主队
        SimpleDraweeView ivTeamHome = view.findViewById(R.id.ivTeamHome);
        //主队比分
        TextView tvScoreHome = view.findViewById(R.id.tvScoreHome);
        //主队名称
        TextView tvTeamHomeName = view.findViewById(R.id.tvTeamHomeName);

        //客队
        SimpleDraweeView ivTeamVisiting = view.findViewById(R.id.ivTeamVisiting);
        //客队名称
        TextView tvTeamVisitingName = view.findViewById(R.id.tvTeamVisitingName);
        //客队比分
        TextView tvScoreVisiting = view.findViewById(R.id.tvScoreVisiting);

        // Reset first because a recycled row may still have the header visible from its earlier
        // position.
        tvData.setVisibility(View.GONE);
        Videotape videotape = listVideotape.get(position);
        Videotape previous = null;
        if (position != 0) previous = listVideotape.get(position - 1);
        if (previous == null) {
            tvData.setVisibility(View.VISIBLE);
        } else {
            // Three zeros are appended to start_time before it is passed to TimeUtil; "1500000000"
            // becomes "1500000000000".
            int day = TimeUtil.getDayOfYear(videotape.start_time + "000");
            int previousDay = TimeUtil.getDayOfYear(previous.start_time + "000");
            // The date header appears on the first row and wherever the day of the year differs
            // from the row above, so one header leads each day's group.
            if (day != previousDay)
                tvData.setVisibility(View.VISIBLE);
        }

        tvData.setText(TimeUtil.getDate(videotape.start_time + "000"));

        tvTime.setText(TimeUtil.getTime(videotape.start_time + "000"));
        tvMatchName.setText(videotape.name == null ? "" : videotape.name);
        tvScoreHome.setText(videotape.home_score == null ? "" : videotape.home_score);
        tvTeamHomeName.setText(videotape.home_team == null ? "" : videotape.home_team);
        tvTeamVisitingName.setText(videotape.visit_team == null ? "" : videotape.visit_team);
        tvScoreVisiting.setText(videotape.visit_score == null ? "" : videotape.visit_score);

        ivTeamHome.setImageURI(videotape.home_logo);
        ivTeamVisiting.setImageURI(videotape.visit_logo);

        // The click listener reads the item from the tag, so a recycled row opens the item it
        // currently shows.
        view.setTag(videotape);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Videotape videotape = (Videotape) v.getTag();
                VideotapeDetailsActivity.startAction(getActivity(), videotape.luxiang_id, videotape);
            }
        });

        return view;
    }

    @Override
    public void netData() {
        // The full loading view appears only for a first request with nothing on screen; a
        // load-more keeps the current rows visible.
        if (page == 0 && (listVideotape == null || listVideotape.size() == 0)) {
            mErrorViewUtil.showLoadding();
        }
        // The text is captured when the request is sent so the callbacks can compare it with
        // strSearch when they run.
        final String search = strSearch;
        HttpManage.request(HttpManage.createApi().lx_list(
                ++page, null, strSearch, null),
                this, false, new HttpManage.ResultListener<List<Videotape>>() {
                    @Override
                    public void success(List<Videotape> list) {
                        // An answer for an earlier search text is dropped; the newer search's own
                        // answer fills the list.
                        if (!TextUtils.equals(search, strSearch)) return;
                        // A null body is handled as error code 0, which shows the no-results
                        // message with the search icon.
                        if (list == null) {
                            error(0, null);
                            return;
                        }

                        if (listVideotape == null)
                            listVideotape = new ArrayList<>();
                        // Page 1 replaces the list; later pages are appended.
                        if (page == 1) listVideotape.clear();
                        listVideotape.addAll(list);

                        if (page == 1)
                            finishRefresh(true);
                        else
                            finishLoadMore(true);

                        if (listVideotape == null || listVideotape.size() == 0) {
                            mErrorViewUtil.showError(getString(R.string.search_no_data));
                        } else
                            mErrorViewUtil.close();
                        notifyDataSetChanged();
                    }

                    @Override
                    public void error(int errorcode, String msg) {
                        if (!TextUtils.equals(search, strSearch)) return;
                        // The error view appears only when nothing is listed; with rows on screen,
                        // only the refresh or load-more state is ended.
                        if (listVideotape == null || listVideotape.size() == 0) {
                            if (errorcode == 0)
                                mErrorViewUtil.showError(getString(R.string.search_no_data), R.mipmap.icon_search_error);
                            else
                                mErrorViewUtil.showError(getString(R.string.data_net_error), R.mipmap.icon_no_network);
                        }

                        if (page == 1)
                            finishRefresh(false);
                        else
                            finishLoadMore(false);
                    }
                }
        );
    }

    /**
     * Delivered on the main thread for any posted List<Label>; the tabs are rebuilt from stored
     * labels, and the posted list only decides, by being non-empty, whether to rebuild.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLabel(List<Label> listLabel) {
        if (listLabel.size() == 0) return;
        if (listLabel.size() > 0) {
            flTitle.setVisibility(View.VISIBLE);
        }
        listLable.clear();
        Label label = new Label();
        label.name = "推荐";
        label.lxconfig_id = "0";
        listLable.add(label);
        listLable.addAll(SPLable.getListLable("3"));
        mHorizontalTabUtil.setTabList(listLable);
        mAdapter.notifyDataSetChanged();
        // The pager returns to the first page, the fixed label, after the tabs change.
        mViewPager.setCurrentItem(0);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab_videotape;
    }
}
