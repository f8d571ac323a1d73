/*
 * Lists the user's collected videos as 16:9 image rows with pull-to-refresh and load-more, opens
 * video details on tap, and removes a video from the collection after confirmation. netData
 * requests one page after another and merges the results into listArticleInfo, which getCount and
 * getView read when the adapter is notified. A successful removal in net_follow also posts an
 * EvenBusFollow event on the default EventBus so other subscribers can react.
 */
package cc.raldebex.raldebex.fragment;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.VideoDetailsActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.dialog.MyDialog;
import cc.raldebex.raldebex.model.ArticleInfo;
import cc.raldebex.raldebex.model.EvenBusFollow;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MyVideoCollectionFragment extends BaseListFragment2 {

	List<ArticleInfo> listArticleInfo;

	@Override
	public void initViewDate(View view) {
		super.initViewDate(view);
		setDivider(DensityUtil.dip2px(getActivity(),10), getResources().getColor(R.color.bg));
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
			view = LayoutInflater.from(mContext).inflate(R.layout.item_video_collection_layout, null);

			SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);
			// Division happens before multiplication in integer math: on a 1080 px screen, 1080 /
			// 16 = 67 and 67 × 9 = 603 px, not 607. The size is set only at inflate, so recycled
			// rows keep it.
			int height = DensityUtil.getScreenWidth(getActivity())/16*9;
			ivImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,height));
			//关闭分割
			view.findViewById(R.id.viewDiving).setVisibility(View.GONE);

		}
		SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);
		TextView tvTitle = view.findViewById(R.id.tvTitle);
		TextView tvReadNum = view.findViewById(R.id.tvReadNum);
		TextView tvCommentNum = view.findViewById(R.id.tvCommentNum);
		TextView tvCancelCollection = view.findViewById(R.id.tvCancelCollection);


		ArticleInfo info = listArticleInfo.get(i);

		// The title comes from getTitle, and the counts fall back to empty text when null. The
		// image is set from small_img even when it is null, and the image view is never hidden.
		tvTitle.setText(info.getTitle());
		tvReadNum.setText(info.see_num == null?"":info.see_num);
		tvCommentNum.setText(info.comment_num == null?"":info.comment_num);
		ivImage.setImageURI(info.small_img);
		view.setTag(info);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArticleInfo info = (ArticleInfo) view.getTag();
				VideoDetailsActivity.startAction(getActivity(),info.id, info);
			}
		});

		// The tag is read again when the button is clicked, so a recycled row removes the video it
		// currently displays.
		tvCancelCollection.setTag(info);
		tvCancelCollection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ArticleInfo info = (ArticleInfo) view.getTag();

				//dialog show
				MyDialog.Builder builder = new MyDialog.Builder(getActivity());
				builder.setTitle("提示");
				builder.setMessage("您确定取消收藏该视频吗?");
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						//取消关注
						net_follow(info);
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
			// The loading view shows only on the first request, and only while nothing is on
			// screen.
			if(listArticleInfo == null || listArticleInfo.size() == 0){
				mErrorViewUtil.showLoadding();
			}
		}
		String token = null;
		if(SPUserDate.getUserInfo() != null){
			 token = SPUserDate.getUserInfo().token;
		}
		// ++page runs before the call, so page is 1 for a fresh load. Both callbacks rely on that
		// to choose between clearing and appending, and between finishing a refresh and a
		// load-more.
		HttpManage.request(HttpManage.createApi().
				getFollowVideoList(++page,token,"1"), this, false, new HttpManage.ResultListener<List<ArticleInfo>>() {
			@Override
			public void success(List<ArticleInfo> list) {
				if(list == null){
					error(0,null);
					return;
				}
				if(listArticleInfo == null){
					listArticleInfo = new ArrayList<>();
				}

				// Example: on page 1 the old rows are dropped; on page 2 or later the new rows are
				// added to the end.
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
					mErrorViewUtil.showError(getString(R.string.not_collection_video));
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
				// Only a failed first-page request lands here with page equal to 1. A failed later
				// page steps page back below so it can be requested again.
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
		// A true result means the user must sign in first, so the request is skipped. After this
		// check the token is read from getUserInfo without a null test.
		if(showLoginDialog())
			return;

		showDialog("正在请求取消关注");
		String token = SPUserDate.getUserInfo().token;
		HttpManage.request(HttpManage.createApi().
				follow(token, "2", "2", info.id), this, false, new HttpManage.ResultListener<JsonObject>() {
			@Override
			public void success(JsonObject obj) {
				cancelDialog();
				showToast("取消关注成功");

				// info is the object bound to the row, so removing it drops that exact entry. The
				// event posted next carries the same two codes and id that were sent in the
				// request.
				listArticleInfo.remove(info);

				//发送关注通知
				EventBus.getDefault().post(new EvenBusFollow("2", "2", info.id));

				notifyDataSetChanged();

				//判断是否还有数据
				if(listArticleInfo.size() == 0){
					// If the list is empty after the removal, the empty-collection message is
					// shown; the loading view is not used on this path.
					mErrorViewUtil.showError(getString(R.string.not_collection_video));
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
