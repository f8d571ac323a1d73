/*
 * Gives the titled screen a ListView inside a SmartRefreshLayout, with rows supplied by subclass
 * callbacks through the inner Adapter. initView binds the views and turns off both pull
 * directions, and initDate installs the classic header and footer. initViewDate styles the list,
 * attaches the adapter and registers listeners that call netData. Subclasses turn pulling on with
 * setRefresh and setLoad, and end each pull with finishRefresh or finishLoadMore; otherwise the
 * layout keeps its indicator showing.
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

public abstract class BaseTitleListActivity2 extends BaseTitleActivity {
    protected BaseAdapter Adapter;
    protected View RefreshView, LoadView;
    protected int page;
    protected ErrorViewUtil mErrorViewUtil;
    protected RefreshLayout refreshLayout;
    protected ListView lvData;
    View errorLayout;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_base_list_refreshlayout;
    }

    @Override
    protected void initView() {
        lvData = findViewById(R.id.lvData);
        refreshLayout = findViewById(R.id.viewRefreshLayout);
        errorLayout = findViewById(R.id.errorLayout);
        mErrorViewUtil = new ErrorViewUtil(this, errorLayout);
        // Both directions start disabled, so a screen gets no pull gestures unless it calls
        // setRefresh or setLoad.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
    }

    @Override
    protected void initDate() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
    }

    @Override
    protected void initViewDate() {
        mErrorViewUtil.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry restarts from page 0 and then switches the error area to its loading
                // state.
                page = 0;
                netData();
                mErrorViewUtil.showLoadding();
            }
        });
        RefreshView = LayoutInflater.from(this).inflate(R.layout.view_refresh_layout, null);
        LoadView = LayoutInflater.from(this).inflate(R.layout.view_refresh_layout, null);
        lvData.setSelector(new ColorDrawable(Color.TRANSPARENT));
        lvData.setDividerHeight(DensityUtil.dip2px(this, 5));
        lvData.setDivider(new ColorDrawable(Color.TRANSPARENT));
        // The adapter is attached here rather than in initView, so Adapter stays null and
        // notifyDataSetChanged does nothing until this method has run.
        lvData.setAdapter(Adapter = new Adapter());
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A pull-down restarts at page 0, while a pull-up leaves page unchanged, so
                // netData is where the next page is chosen.
                page = 0;
                netData();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                netData();
            }
        });
    }

    /**
     * On success the header closes at once. On failure it closes after a 2000 ms delay, marked as
     * failed, with the no-more-data flag false.
     */
    public void finishRefresh(boolean isSuccess){
        if (isSuccess){
            refreshLayout.finishRefresh();
        }else{
            refreshLayout.finishRefresh(2000, isSuccess, false);
        }
    }

    /**
     * The footer follows the same split. In the failure branch isSuccess is false, so the call
     * reports a failed load that still allows more data.
     */
    public void finishLoadMore(boolean isSuccess){
        if (isSuccess){
            refreshLayout.finishLoadMore();
        }else{
            refreshLayout.finishLoadMore(2000, isSuccess, isSuccess);
        }
    }

    /**
     * The height is set after the drawable because ListView.setDivider resets the height from the
     * drawable's intrinsic height.
     */
    public void setDivider(int height, int color) {
        lvData.setDivider(new ColorDrawable(color));
        lvData.setDividerHeight(height);
    }

    /**
     * Turning off clip-to-padding lets rows scroll through the top and bottom padding instead of
     * being cut at its edge; horizontal padding is forced to 0.
     */
    public void setPadding(int top,int bottom){
        lvData.setClipToPadding(false);
        lvData.setPadding(0,top,0,bottom);
    }

    public void setOnItemClick(AdapterView.OnItemClickListener listener){
        lvData.setOnItemClickListener(listener);
    }

    public abstract void netData();

    public abstract int getCount();

    public abstract View getView(int position, View convertView, ViewGroup parent);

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

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return BaseTitleListActivity2.this.getCount();
        }

        @Override
        public Object getItem(int position) {
            return BaseTitleListActivity2.this.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return BaseTitleListActivity2.this.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return BaseTitleListActivity2.this.getView(position, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return BaseTitleListActivity2.this.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return BaseTitleListActivity2.this.getItemViewType(position);
        }
    }

    /**
     * Defaults the Adapter uses: no item objects, the position as the id, and one row type, which
     * keeps getItemViewType within 0..getViewTypeCount()-1.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }
}
