/*
 * Shows one unpaged list of TV entries as image tiles, and tapping a tile opens that entry's url
 * in LiveVideoWebActivity. initViewDate sets up pull-to-refresh and spacing, then calls netData to
 * fetch the whole list. Its callbacks replace listTVModel and call notifyDataSetChanged, after
 * which the list reads getCount and getView again. page stays 0 in this file, so every failure
 * ends a refresh rather than a load-more.
 */
package cc.raldebex.raldebex.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.LiveVideoWebActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.model.TVModel;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class MatchTVFragment extends BaseListFragment2 {

	/**
	 * Null until the first successful response, and getCount reports 0 while it is null. Each
	 * success replaces it entirely instead of appending.
	 */
	List<TVModel> listTVModel;

	@Override
	public void initViewDate(View view) {
		super.initViewDate(view);
		setRefresh(true);

		setDivider(DensityUtil.dip2px(getActivity(), 10),0);
		setPadding(10,10);

		page = 0;
		netData();
	}

	@Override
	public int getCount() {
		if(listTVModel == null){
			return 0;
		}
		return listTVModel.size();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		if(view == null){
			view = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_match_tv,null);
			View rlLayout = view.findViewById(R.id.rlLayout);
			//设置高度
			int padding = DensityUtil.dip2px(getActivity(), 15);
			// The size is set only when a row is inflated, so recycled rows keep it. Example: if
			// dip2px turns 15 dp into 45 px on a 1080 px wide screen, the height is (1080 - 90) /
			// 3 = 330 px.
			int tileHeight = (DensityUtil.getScreenWidth(getActivity()) - (padding * 2))/3;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,tileHeight);
			layoutParams.setMargins(padding,0,padding,0);
			rlLayout.setLayoutParams(layoutParams);
		}
		SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);

		TVModel tvModel = listTVModel.get(i);
		ivImage.setImageURI(tvModel.img);
		// The listener reads the model from the tag at click time, so a recycled row opens the
		// entry it currently shows.
		view.setTag(tvModel);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TVModel tvModel = (TVModel) view.getTag();
				LiveVideoWebActivity.startAction(getActivity(),tvModel.url);
			}
		});
		return view;
	}

	@Override
	public void netData() {
		// The loading view only covers an empty list; when data is already shown, a refresh leaves
		// it on screen.
		if(listTVModel == null || listTVModel.size() == 0){
			mErrorViewUtil.showLoadding();
		}
		HttpManage.request(HttpManage.createApi().getTvList(), this, false, new HttpManage.ResultListener<List<TVModel>>() {
			@Override
			public void success(List<TVModel> listmodel) {
				if(listmodel == null){
					// A null body goes through error with status 0, which shows the data error
					// text if nothing is loaded.
					error(0,null);
					return;
				}
				listTVModel = listmodel;

				finishRefresh(true);

				if(listTVModel == null || listTVModel.size() == 0){
					mErrorViewUtil.showError(getString(R.string.data_error));
				}else{
					mErrorViewUtil.close();
				}

				notifyDataSetChanged();
			}

			@Override
			public void error(int status, String message) {
				//出现错误  如果没有数据 出现无网络
				if(listTVModel == null || listTVModel.size() == 0){
					// Status 0 shows the data error text; any other status shows the network error
					// with its icon.
					if(status == 0){
						mErrorViewUtil.showError(getString(R.string.data_error));
					}else{
						mErrorViewUtil.showError(getString(R.string.data_net_error),R.mipmap.icon_no_network);
					}
				}
				if(page == 0){
					//刷新error
					finishRefresh(false);
				}else{
					//加载更多error
					finishLoadMore(false);
				}
			}
		});
	}

}
