/*
 * Same list base as the pull-to-refresh version, but the gestures come from a SmartRefreshLayout
 * wrapped around a plain ListView. The inner Adapter forwards every call to the fragment's own
 * list methods. Refresh, load-more and the error-view retry all end in the subclass's netData, and
 * refresh and retry set page to 0 first. Refresh and load-more are turned off in initView and stay
 * off until setRefresh or setLoad turns them on. The subclass reports each outcome through
 * finishRefresh and finishLoadMore.
 */
package cc.raldebex.raldebex.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.view.ErrorViewUtil;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public abstract class BaseListFragment2 extends BaseFragmnet {
    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return BaseListFragment2.this.getCount();
        }

        @Override
        public Object getItem(int position) {
            return BaseListFragment2.this.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return BaseListFragment2.this.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return BaseListFragment2.this.getView(position, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return BaseListFragment2.this.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return BaseListFragment2.this.getItemViewType(position);
        }
    }

    protected ListView lvData;

    protected BaseAdapter Adapter;
    protected int page;
    protected View LoadView;
    protected View RefreshView;
    protected ErrorViewUtil mErrorViewUtil;
    View errorLayout;
    protected RefreshLayout refreshLayout;

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public abstract int getCount();

    public Object getItem(int position) {
        return null;
    }

    public abstract void netData();

    public long getItemId(int position) {
        return position;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public void initView(View rootView) {
        lvData = rootView.findViewById(R.id.lvData);
        // The cast requires the view with this id to implement RefreshLayout; any other view type
        // throws ClassCastException here.
        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.viewRefreshLayout);
        errorLayout = rootView.findViewById(R.id.errorLayout);
        mErrorViewUtil = new ErrorViewUtil(getActivity(), errorLayout);
        // Both gestures start disabled, so a subclass that never calls setRefresh or setLoad gets
        // a list with no pull actions.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
    }

    @Override
    public void initDate() {
        // init calls this after initView has found refreshLayout. Header and footer are built from
        // getActivity().
        refreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
        refreshLayout.setRefreshFooter(new ClassicsFooter(getActivity()));
    }

    @Override
    public void initViewDate(View view) {
        mErrorViewUtil.setErrorClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                page = 0;
                netData();
                mErrorViewUtil.showLoadding();
            }
        });

        // Adapter is assigned here. Before this point, notifyDataSetChanged skips the refresh.
        lvData.setAdapter(Adapter = new Adapter());
        // These two label views are inflated but not attached to refreshLayout here. The visible
        // header and footer come from initDate.
        RefreshView = LayoutInflater.from(getActivity()).inflate(R.layout.view_refresh_layout, null);
        LoadView = LayoutInflater.from(getActivity()).inflate(R.layout.view_refresh_layout, null);
        // List defaults are no selector highlight and a 5dp transparent gap between rows.
        // setDivider and setPadding replace them.
        lvData.setSelector(new ColorDrawable(Color.TRANSPARENT));

        lvData.setDividerHeight(DensityUtil.dip2px(getActivity(), 5));

        lvData.setDivider(new ColorDrawable(Color.TRANSPARENT));

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Pull-down restarts paging at 0 before asking for data. The load-more listener
                // below leaves page for the subclass to advance.
                page = 0;
                netData();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                netData();
            }
        });
    }

    /**
     * On success the header closes at once. On failure, finishRefresh(2000, false, false) finishes
     * after a 2000 ms delay, marked as failed, without setting the no-more-data state.
     */
    public void finishRefresh(boolean isSuccess) {
        if (isSuccess) {
            refreshLayout.finishRefresh();
        }else {
            refreshLayout.finishRefresh(2000, isSuccess, false);
        }
    }

    /**
     * Same pattern for the footer. With isSuccess false the third argument is also false, so a
     * failed load never sets the no-more-data state.
     */
    public void finishLoadMore(boolean isSuccess) {
        if (isSuccess) {
            refreshLayout.finishLoadMore();
        } else {
            refreshLayout.finishLoadMore(2000, isSuccess,isSuccess);
        }
    }

    public void setDivider(int height, int color) {
        lvData.setDivider(new ColorDrawable(color));
        lvData.setDividerHeight(height);
    }

    public void setPadding(int top, int bottom) {
        lvData.setClipToPadding(false);
        lvData.setPadding(0, top, 0, bottom);
    }

    public void setOnItemClick(AdapterView.OnItemClickListener onItemClickListener) {
        lvData.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Toggles only the pull-down gesture. The header set in initDate stays in place.
     */
    public void setRefresh(boolean isRefresh) {
        refreshLayout.setEnableRefresh(isRefresh);
    }

    public void setLoad(boolean isLoad) {
        refreshLayout.setEnableLoadMore(isLoad);
    }

    public void notifyDataSetChanged() {
        if (Adapter != null)
            Adapter.notifyDataSetChanged();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_base_list_refreshlayout;
    }


}
