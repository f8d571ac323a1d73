/*
 * Turns the titled screen into a pull-to-refresh list whose rows come from subclass callbacks.
 * initView binds a PullToRefreshView and gives it the inner Adapter, which forwards each call to
 * getCount, getView and the overridable item defaults. initDate sets up the error view's retry
 * action, creates the header and footer status views and installs monRefreshListener. That
 * listener updates the status labels and calls netData. The shared page field is reset to 0 on
 * refresh and on retry but left alone on load, so netData decides how it advances.
 */
package cc.raldebex.raldebex.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.view.ErrorViewUtil;
import cc.raldebex.raldebex.view.pullView.PullToRefreshView;

public abstract class BaseTitleListActivity extends BaseTitleActivity {
    protected PullToRefreshView lvData;
    protected BaseAdapter Adapter;
    protected View RefreshView, LoadView;
    protected int page;
    protected ErrorViewUtil mErrorViewUtil;
    View errorLayout;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_base_list;
    }

    @Override
    protected void initView() {
        lvData = findViewById(R.id.lvData);
        errorLayout = findViewById(R.id.errorLayout);
        mErrorViewUtil = new ErrorViewUtil(this, errorLayout);
        lvData.setAdapter(Adapter = new Adapter());
    }

    @Override
    protected void initDate() {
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
        // Header and footer come from the same layout but are separate instances, so each keeps
        // its own label; they are attached only through setRefresh and setLoad.
        LoadView = LayoutInflater.from(this).inflate(R.layout.view_refresh_layout, null);
        ((ListView) lvData.RefreshView).setSelector(new ColorDrawable(Color.TRANSPARENT));
        ((ListView) lvData.RefreshView).setDividerHeight(DensityUtil.dip2px(this, 5));
        ((ListView) lvData.RefreshView).setDivider(new ColorDrawable(Color.TRANSPARENT));
        lvData.setOnRefreshListener(monRefreshListener);
    }

    /**
     * The height is set after the drawable because ListView.setDivider resets the divider height
     * from the drawable's intrinsic height.
     */
    public void setDivider(int height, int color) {
        ((ListView) lvData.RefreshView).setDivider(new ColorDrawable(color));
        ((ListView) lvData.RefreshView).setDividerHeight(height);
    }

    public abstract void netData();

    public abstract int getCount();

    public abstract View getView(int position, View convertView, ViewGroup parent);


    /**
     * Each pull state rewrites the label in the matching view: the Lack callbacks show the pull
     * prompt, the Exceed callbacks show the release prompt, and onRefresh/onLoad show the
     * in-progress text before fetching.
     */
    PullToRefreshView.onRefreshListener monRefreshListener = new PullToRefreshView.onRefreshListener() {
        @Override
        public void onRefresh() {
            ((TextView) RefreshView.findViewById(R.id.ivText)).setText("正在刷新");
            page = 0;
            netData();
        }

        @Override
        public void onLoad() {
            ((TextView) LoadView.findViewById(R.id.ivText)).setText("正在加载");
            netData();
        }

        @Override
        public void onRefreshExceed() {
            ((TextView) RefreshView.findViewById(R.id.ivText)).setText("释放立即刷新");
        }

        @Override
        public void onLoadExceed() {
            ((TextView) LoadView.findViewById(R.id.ivText)).setText("释放立即加载");
        }

        @Override
        public void onRefreshLack() {
            ((TextView) RefreshView.findViewById(R.id.ivText)).setText("下拉刷新");
        }

        @Override
        public void onLoadLack() {
            ((TextView) LoadView.findViewById(R.id.ivText)).setText("上拉加载");
        }

    };

    /**
     * RefreshView is created in initDate, so calling this with true before then passes a null
     * header.
     */
    public void setRefresh(boolean isRefresh) {
        lvData.setIsPullRefresh(isRefresh);
        lvData.setHeadView(isRefresh ? RefreshView : null);
    }

    public void setLoad(boolean isLoad) {
        lvData.setIsPullLoad(isLoad);
        lvData.setFooterView(isLoad ? LoadView : null);
    }

    /**
     * Adapter stays null until initView runs, so calls made before that do nothing.
     */
    public void notifyDataSetChanged() {
        if (Adapter != null)
            Adapter.notifyDataSetChanged();
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return BaseTitleListActivity.this.getCount();
        }

        @Override
        public Object getItem(int position) {
            return BaseTitleListActivity.this.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return BaseTitleListActivity.this.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return BaseTitleListActivity.this.getView(position, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return BaseTitleListActivity.this.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return BaseTitleListActivity.this.getItemViewType(position);
        }
    }

    /**
     * Defaults the Adapter uses: no item objects, the position as the id, and a single row type.
     * This keeps getItemViewType within 0..getViewTypeCount()-1, as BaseAdapter requires.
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
