/*
 * Shows one news article: a WebView renders the article page for the id passed in the intent, a
 * header shows its comment count, and up to three related articles appear below as tappable rows.
 * initIntent reads the id and any ArticleInfo passed by startAction, then initViewDate starts two
 * requests, one for related articles and one for the article's details. The header views exist
 * only after getContentView inflates them, so each network callback stores its result in a field
 * and getContentView reapplies those fields when it builds the header.
 */
package cc.raldebex.raldebex.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseCommentListActivity;
import cc.raldebex.raldebex.model.ArticleInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.ShareUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class ArticleDetailsActivity extends BaseCommentListActivity{

    /**
     * Article id from the intent; it goes into both request URLs, the WebView address and the
     * fallback share link.
     */
    String id;
    WebView wvDetails;
    /**
     * Starts as the object passed through startAction and may be null; netGetVideoDetails replaces
     * it with the server copy on success.
     */
    ArticleInfo mArticleInfo;
    LinearLayout llRecommend;
    TextView tvRecommendText;
    /**
     * Last related-article list received, kept so getContentView can render it if the response
     * arrives before the header is inflated.
     */
    List<ArticleInfo> listArticle;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces what getIntent returns, so later reads of the intent see the new
        // article's extras rather than those that first launched the activity.
        setIntent(intent);
        init();
    }

    @Override
    protected void initDate() {
        super.initDate();
        listArticle = new ArrayList<>();
    }

    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        id = intent.getStringExtra("id");
        mArticleInfo = (ArticleInfo) intent.getSerializableExtra("mArticleInfo");
    }

    @Override
    protected void initViewDate() {
        super.initViewDate();
        setTitleDate("资讯详情");
        netGetRecommend();
        netGetVideoDetails();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void changeCommentNum(int num) {
        // Concatenating with an empty string turns the count into text; an int passed straight to
        // setText would be read as a string resource id.
        tvCommentNum.setText(num + "");
    }

    @Override
    public String getCommentType() {
        return "1";
    }

    @Override
    public String getFollowType() {
        return "4";
    }

    @Override
    public void share() {
        // The title falls back to a generic line when no ArticleInfo is loaded; the link uses
        // fen_url when it is non-null and non-empty, otherwise a detail page address built from
        // id.
        ShareUtils.share(this ,
                "赛场通-乐享精彩赛事，视频直播、录像集锦、比分直播、聊球玩球。", mArticleInfo != null ?  mArticleInfo.getTitle() : "我正在赛场通观看比赛",
                (mArticleInfo != null && mArticleInfo.fen_url != null && !"".equals(mArticleInfo.fen_url)) ?  mArticleInfo.fen_url : ("https://m.sports-app.example/zixun/detail/" + id + ".html") ,
                R.mipmap.icon_share_logo);
    }

    @Override
    public boolean hasContentView() {
        return true;
    }

    public void initDetails(){
        // Called both when the header is built and when the details request returns; with no
        // ArticleInfo from either source the count is left unchanged.
        if (mArticleInfo == null){
            return;
        }
        tvCommentNum.setText(mArticleInfo.comment_num == null ? "0" : mArticleInfo.comment_num);
    }

    public void initWebView(){
        WebSettings settings = wvDetails.getSettings();
        // JavaScript must be on for the page to reach the androidJs bridge registered below.
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAppCacheEnabled(false);      //不使用缓存：
        wvDetails.addJavascriptInterface(new AndroidJSFun(this) , "androidJs");
        wvDetails.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This callback fires for each failed resource, not only the main page. Only a
                // failed page shows the network error view.
                if (request.isForMainFrame()) {
                    mErrorViewUtil.showError(getResources().getString(R.string.data_net_error));
                }
            }
        });
        wvDetails.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Any progress below 100 shows the loading view and reaching 100 closes it, so the
                // loading state follows each page load.
                if(mErrorViewUtil != null){
                    if (newProgress == 100){
                        mErrorViewUtil.close();
                    }else {
                        mErrorViewUtil.showLoadding();
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        String url = HttpManage.BASE_URL + "app/zixun2.html?id=" + id;
        wvDetails.loadUrl(url);
    }

    /**
     * Used by other screens and by related-article rows; articleInfo may be null, in which case
     * the header waits for the details request.
     */
    public static void startAction(Context context , String id , ArticleInfo articleInfo){
        Intent intent = new Intent(context , ArticleDetailsActivity.class);
        intent.putExtra("id" , id);
        intent.putExtra("mArticleInfo" , articleInfo);
        context.startActivity(intent);
    }

    @Override
    public View getContentView(View contentView) {
        // The header is built only once; later calls return the same view, so the WebView is not
        // reloaded.
        if (contentView == null){
            contentView =  LayoutInflater.from(this).inflate(R.layout.item_activity_article_details , null);
            wvDetails = contentView.findViewById(R.id.wvDetails);
            tvRecommendText = contentView.findViewById(R.id.tvRecommendText);
            llRecommend = contentView.findViewById(R.id.llRecommend);
            // The views must be found before addArticle and initWebView use them, and listArticle
            // may already hold a list if the related request returned first.
            addArticle(listArticle);
            initWebView();
            initDetails();
        }
        return contentView;
    }

    public boolean addArticle(List<ArticleInfo> list){
        // Returns false without doing anything while the header is not inflated; the list is then
        // applied from listArticle in getContentView.
        if (llRecommend == null || tvRecommendText == null){
            return false;
        }
        if (list == null || list.size() == 0){
            llRecommend.setVisibility(View.GONE);
            tvRecommendText.setVisibility(View.GONE);
            return false;
        }
        llRecommend.setVisibility(View.VISIBLE);
        tvRecommendText.setVisibility(View.VISIBLE);
        // Rows are reused: max is the list size capped at 3, raised to the current child count so
        // surplus rows get hidden. With 3 existing rows and a new list of 1, row 0 is refilled and
        // rows 1 and 2 are set GONE.
        int max = list.size() > 3 ? 3 : list.size();
        if (llRecommend.getChildCount() > max){
            max = llRecommend.getChildCount();
        }
        for (int i = 0 ; i < max ; i ++){
            View childAt = llRecommend.getChildAt(i);
            if (list.size() <= i){
                if (childAt != null){
                    childAt.setVisibility(View.GONE);
                }
                continue;
            }
            // A missing row is inflated and appended; since i counts up from 0, appended rows stay
            // in list order.
            if (childAt == null){
                llRecommend.addView(initArticle(childAt , list.get(i)));
                continue;
            }
            childAt.setVisibility(View.VISIBLE);
            initArticle(childAt , list.get(i));
        }
        return true;
    }

    //填充推荐资讯条目，layout为空时新建
    public View initArticle(View layout , ArticleInfo articleInfo){
        if (layout == null){
            layout =  LayoutInflater.from(this).inflate(R.layout.item_information_layout , null);
        }
        SimpleDraweeView ivImage = layout.findViewById(R.id.ivImage);
        TextView tvTitle = layout.findViewById(R.id.tvTitle);
        TextView tvReadNum = layout.findViewById(R.id.tvReadNum);
        TextView tvCommentNum = layout.findViewById(R.id.tvCommentNum);
        tvTitle.setText(articleInfo.getTitle());
        // Null read and comment counts show as blank text, unlike the header, which shows 0.
        tvReadNum.setText(articleInfo.see_num == null ? "" : articleInfo.see_num);
        tvCommentNum.setText(articleInfo.comment_num == null ? "" : articleInfo.comment_num);
        // Only null hides the image; any non-null small_img is handed to the drawee view as a URI.
        if (articleInfo.small_img == null){
            ivImage.setVisibility(View.GONE);
        }else {
            ivImage.setImageURI(articleInfo.small_img);
            ivImage.setVisibility(View.VISIBLE);
        }
        // The tag is overwritten on every call and the click listener reads the tag, not the
        // parameter, so a reused row opens whichever article it last displayed.
        layout.setTag(articleInfo);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArticleInfo articleInfo = (ArticleInfo) view.getTag();
                ArticleDetailsActivity.startAction(ArticleDetailsActivity.this , articleInfo.id , articleInfo);
            }
        });
        return layout;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //网络区域
    public void netGetVideoDetails(){
        String url = HttpManage.BASE_URL + "V1_5/Brief/art_detail/art_id/" + id;
        HttpManage.request(HttpManage.createApi().art_detail(url) , this ,false ,new HttpManage.ResultListener<ArticleInfo>() {
            @Override
            public void success(ArticleInfo data) {
                // The server copy replaces the one from the intent and the comment count is
                // refreshed; on error nothing changes.
                mArticleInfo = data;
                initDetails();
            }

            @Override
            public void error(int code, String massage) {

            }
        });
    }

    public void netGetRecommend(){
        HttpManage.request(HttpManage.createApi().art_relevant(id) , this, false , new HttpManage.ResultListener<List<ArticleInfo>>() {
            @Override
            public void success(List<ArticleInfo> data) {
                // Stored first so a header inflated later still shows this list.
                listArticle = data;
                addArticle(data);
            }

            @Override
            public void error(int code, String massage) {

            }
        });
    }

    /**
     * Bridge object exposed to the article page. Its methods are invoked on a WebView thread, not
     * the main thread, so any view work added here must be posted to the UI thread.
     */
    private class AndroidJSFun {
        Context context;
        public AndroidJSFun(Context context) {
            this.context = context;
        }

        // 在js中调用window.androidJs.log()
        @JavascriptInterface
        public void log() {
        }

        // 在js中调用window.androidJs.JumpLabel(id)
        @JavascriptInterface
        public void JumpLabel(String tagId) {
            // This one-argument form passes a null name to the recommend list screen; the
            // two-argument form passes the name given by the page.
            ArticeRecommendListActivity.startAction(context ,false , tagId , null);
        }

        // 在js中调用window.androidJs.JumpLabel(id,name)
        @JavascriptInterface
        public void JumpLabel(String tagId , String name) {
            ArticeRecommendListActivity.startAction(context ,false , tagId , name);
        }
    }
}
