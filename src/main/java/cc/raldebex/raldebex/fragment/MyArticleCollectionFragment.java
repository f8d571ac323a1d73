/*
 * Lists the signed-in user's collected articles with pull-to-refresh and load-more, opens an
 * article's details on tap, and removes an article from the collection after a confirmation
 * dialog. netData asks for the next page. Its success callback either replaces listArticleInfo
 * (first page) or appends to it, then notifies the adapter so getCount and getView redraw.
 * net_follow sends the removal request and, on success, drops the item locally instead of
 * reloading the list.
 */
package cc.raldebex.raldebex.fragment;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.ArticleDetailsActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.dialog.MyDialog;
import cc.raldebex.raldebex.model.ArticleInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class MyArticleCollectionFragment extends BaseListFragment2 {

	/**
	 * Grows across load-more calls and stays null until the first successful page.
	 */
	List<ArticleInfo> listArticleInfo;

	@Override
	public void initViewDate(View view) {
		super.initViewDate(view);
		setPadding(DensityUtil.dip2px(getActivity(),2),DensityUtil.dip2px(getActivity(),5));
		setRefresh(true);
		setLoad(true);
		page = 0;
		netData();
	}

	@Override
	public int getCount() {
		if(listArticleInfo == null){
			return 0;
		}
		return listArticleInfo.size();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		if(view == null){
			view = LayoutInflater.from(mContext).inflate(R.layout.item_fragment_article_collection_layout, null);
		}
		SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);
		TextView tvTitle = view.findViewById(R.id.tvTitle);
		TextView tvReadNum = view.findViewById(R.id.tvReadNum);
		TextView tvCommentNum = view.findViewById(R.id.tvCommentNum);
		TextView tvCancelCollection = view.findViewById(R.id.tvCancelCollection);

		ArticleInfo info = listArticleInfo.get(i);

		tvTitle.setText(info.title == null?"":info.title);
		tvReadNum.setText(info.see_num == null?"":info.see_num);
		tvCommentNum.setText(info.comment_num == null?"":info.comment_num);
		// Visibility is set in both branches because a recycled row may have hidden the image for
		// an earlier item.
		if(info.small_img == null){
			ivImage.setVisibility(View.GONE);
		}else{
			ivImage.setImageURI(info.small_img);
			ivImage.setVisibility(View.VISIBLE);
		}
		view.setTag(info);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArticleInfo info = (ArticleInfo) view.getTag();
				ArticleDetailsActivity.startAction(getActivity(),info.id, info);
			}
		});

		// The button carries its own tag, so the dialog acts on the article this row shows when
		// clicked, not on one captured when the row was first built.
		tvCancelCollection.setTag(info);
		tvCancelCollection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ArticleInfo articleInfo = (ArticleInfo) view.getTag();
				//dialog show
				MyDialog.Builder builder = new MyDialog.Builder(getActivity());
				builder.setTitle("提示");
				builder.setMessage("您确定取消收藏该文章吗?");
				// The negative slot holds the confirm label and runs the removal; the positive
				// slot only dismisses the dialog.
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						//取消关注
						net_follow(articleInfo);
						dialogInterface.cancel();
					}
				});
				builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
					}
				});
				builder.create().show();
			}
		});

		return view;
	}

	@Override
	public void netData() {
		//如果page = 0  显示正在加载
		if(page == 0){
			// The loading view appears only before the first request, and only when nothing is
			// shown yet.
			if(listArticleInfo == null || listArticleInfo.size() == 0){
				mErrorViewUtil.showLoadding();
			}
		}
		String token = null;
		// Without stored user info the token stays null, and the request is still sent.
		if(SPUserDate.getUserInfo() != null){
			 token = SPUserDate.getUserInfo().token;
		}
		// page counts requested pages, less a failed load-more's. After the increment, page == 1
		// marks a fresh load, so success clears the list and finishes refresh instead of load-more.
		HttpManage.request(HttpManage.createApi().
				getFollowArticleList(++page,token,"2"), this, false, new HttpManage.ResultListener<List<ArticleInfo>>() {
			@Override
			public void success(List<ArticleInfo> list) {
				if(list == null){
					error(0,null);
					return;
				}
				if(listArticleInfo == null){
					listArticleInfo = new ArrayList<>();
				}

				// Example: after a fresh load page is 1, so old rows are cleared and replaced; on
				// page 3 the new rows are appended after the existing ones.
				if(page == 1){
					listArticleInfo.clear();
				}
				listArticleInfo.addAll(list);

				if(page == 1){
					finishRefresh(true);
				}else{
					finishLoadMore(true);
				}

				//数据为空
				if(listArticleInfo == null || listArticleInfo.size() == 0){
					mErrorViewUtil.showError(getString(R.string.not_collection_Article));
				}else{
					mErrorViewUtil.close();
				}
				notifyDataSetChanged();
			}

			@Override
			public void error(int status, String message) {
				//出现错误  如果没有数据 出现无网络
				if(listArticleInfo == null || listArticleInfo.size() == 0){
					if(status == 0){
						mErrorViewUtil.showError(getString(R.string.data_error));
					}else{
						mErrorViewUtil.showError(getString(R.string.data_net_error),R.mipmap.icon_no_network);
					}
				}
				// page was already incremented before the call, so 1 here means the first-page
				// request failed and no rollback is done.
				if(page == 1){
					//刷新error
					finishRefresh(false);
				}else{
					//加载更多error
					finishLoadMore(false);
					// the failed page is asked for again next time
					page--;
				}
			}
		});
	}


	//取消关注
	public void net_follow(final ArticleInfo info){
		// A true result means no signed-in user, so nothing is sent. Past this check the token is
		// read straight from getUserInfo without a null test.
		if(showLoginDialog())
			return;

		showDialog("正在请求取消关注");
		String token = SPUserDate.getUserInfo().token;
		HttpManage.request(HttpManage.createApi().
				follow(token, "4", "2", info.id), this, false, new HttpManage.ResultListener<JsonObject>() {
			@Override
			public void success(JsonObject obj) {
				cancelDialog();
				showToast("取消关注成功");

				// info is the instance taken from the row tag, so it is the one held in the list.
				// The list is updated locally and not reloaded from the server.
				listArticleInfo.remove(info);
				notifyDataSetChanged();

				//判断是否还有数据
				if(listArticleInfo.size() == 0){
					mErrorViewUtil.showError(getString(R.string.not_collection_Article));
				}

			}

			@Override
			public void error(int status, String message) {
				cancelDialog();
				showToast(message);
			}
		});
	}
}
