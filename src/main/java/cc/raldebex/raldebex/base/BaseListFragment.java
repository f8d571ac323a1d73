/*
 * Base for a pull-to-refresh list page built on PullToRefreshListView. The inner Adapter forwards
 * every BaseAdapter call back to the fragment's own getCount, getItem, getItemId, getView and
 * view-type methods, so a subclass supplies rows without writing an adapter. The refresh gesture,
 * the load-more gesture and the retry click on the error view all call the subclass's netData.
 * Refresh and retry set page to 0 first, load-more leaves it as it is, and nothing here ever
 * increases it. The header and footer label views are inflated in initViewDate, so setRefresh,
 * setLoad and the other setters must run after init.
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
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.view.ErrorViewUtil;
import cc.raldebex.raldebex.view.pullView.PullToRefreshListView;
import cc.raldebex.raldebex.view.pullView.PullToRefreshView;

public abstract class BaseListFragment extends BaseFragmnet {
    /**
     * Holds no state of its own. Its answers change only when the fragment's data changes and
     * notifyDataSetChanged is called.
     */
    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return BaseListFragment.this.getCount();
        }

        @Override
        public Object getItem(int position) {
            return BaseListFragment.this.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return BaseListFragment.this.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return BaseListFragment.this.getView(position, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return BaseListFragment.this.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return BaseListFragment.this.getItemViewType(position);
        }
    }

    protected PullToRefreshListView lvData;

    /**
     * This is a field, not the inner class of the same name. It is set in initViewDate and is null
     * before that, which notifyDataSetChanged checks for.
     */
    protected BaseAdapter Adapter;
    protected int page;
    protected View LoadView;
    protected View RefreshView;
    protected ErrorViewUtil mErrorViewUtil;
    View errorLayout;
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

    /**
     * Rewrites the label on the header (RefreshView) or footer (LoadView) as the gesture moves.
     * Labels read refreshing or loading when the action starts, release to act on the Exceed
     * callbacks, and the pull prompt on the Lack callbacks.
     */
    PullToRefreshView.onRefreshListener monRefreshListener = new PullToRefreshView.onRefreshListener() {
        @Override
        public void onRefresh() {
            ((TextView) RefreshView.findViewById(R.id.ivText)).setText("正在刷新");
            // A refresh restarts paging, so netData sees page 0 and should load the first page.
            page = 0;
            netData();
        }

        @Override
        public void onLoad() {
            ((TextView) LoadView.findViewById(R.id.ivText)).setText("正在加载");
            // page is left unchanged here, so advancing to the next page is up to the subclass.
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
     * The row position doubles as the item id.
     */
    public long getItemId(int position) {
        return position;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public void initView(View rootView) {
        lvData = rootView.findViewById(R.id.lvData);
        errorLayout = rootView.findViewById(R.id.errorLayout);
        mErrorViewUtil = new ErrorViewUtil(getActivity(), errorLayout);
    }

    @Override
    public void initDate() {

    }

    @Override
    public void initViewDate(View view) {
        mErrorViewUtil.setErrorClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry from the error view reloads from page 0 and switches the error view to its
                // loading state.
                page = 0;
                netData();
                mErrorViewUtil.showLoadding();
            }
        });

        // Assigning Adapter here is what lets notifyDataSetChanged reach the list.
        lvData.setAdapter(Adapter = new Adapter());
        // Header and footer come from the same layout but are separate instances. Each has its own
        // ivText label that the listener writes to.
        RefreshView = LayoutInflater.from(getActivity()).inflate(R.layout.view_refresh_layout, null);
        LoadView = LayoutInflater.from(getActivity()).inflate(R.layout.view_refresh_layout, null);

        ((ListView) lvData.RefreshView).setSelector(new ColorDrawable(Color.TRANSPARENT));

        ((ListView) lvData.RefreshView).setDividerHeight(DensityUtil.dip2px(getActivity(), 5));

        ((ListView) lvData.RefreshView).setDivider(new ColorDrawable(Color.TRANSPARENT));
        // Registered last, after both label views exist, since every callback writes into them.
        lvData.setOnRefreshListener(monRefreshListener);
    }

    /**
     * lvData.RefreshView is the ListView inside the pull container, not this fragment's
     * RefreshView header. This setter replaces the 5dp transparent divider set in initViewDate.
     */
    public void setDivider(int height, int color) {
        ((ListView) lvData.RefreshView).setDivider(new ColorDrawable(color));
        ((ListView) lvData.RefreshView).setDividerHeight(height);
    }

    public void setPadding(int top, int bottom) {
        ((ListView) lvData.RefreshView).setClipToPadding(false);
        ((ListView) lvData.RefreshView).setPadding(0, top, 0, bottom);
    }

    public void setOnItemClick(AdapterView.OnItemClickListener onItemClickListener) {
        lvData.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Passes null as the header when disabled. initViewDate must have run first, or an enabled
     * header would also be null.
     */
    public void setRefresh(boolean isRefresh) {
        lvData.setIsPullRefresh(isRefresh);
        lvData.setHeadView(isRefresh ? RefreshView : null);
    }

    public void setLoad(boolean isLoad) {
        lvData.setIsPullLoad(isLoad);
        lvData.setFooterView(isLoad ? LoadView : null);
    }

    public void notifyDataSetChanged() {
        if (Adapter != null)
            Adapter.notifyDataSetChanged();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_base_list;
    }

}
