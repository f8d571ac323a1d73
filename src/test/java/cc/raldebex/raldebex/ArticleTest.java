/*
 * Drives article screens, tag lists and the reply sheet in Robolectric against the server that
 * AppTest starts, checking both what the screens show and what server.state records. Comments are
 * seeded straight into server.state before a screen opens, and each test starts from AppTest's
 * reset. Rows are read by having the list adapter bind each position afresh. Waiting goes through
 * AppTest.waitUntil, so the main looper keeps running while network threads answer. said() reads
 * back how the server threaded a sent comment.
 */
package cc.raldebex.raldebex;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cc.raldebex.raldebex.activity.ArticeRecommendListActivity;
import cc.raldebex.raldebex.activity.ArticleDetailsActivity;
import cc.raldebex.raldebex.activity.CommentDetailsActivity;
import cc.raldebex.raldebex.activity.VideoDetailsActivity;
import cc.raldebex.raldebex.activity.user.ChangePhoneNewActivity;
import cc.raldebex.raldebex.activity.user.LoginActivity;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.db.greendao.DBUtil;
import cc.raldebex.raldebex.db.greendao.DaoSession;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Articles (H6, H7) and their comments (C1-C5): writing, replying, paging, likes and the reply sheet. */
public class ArticleTest extends AppTest {

    /**
     * Polls until the text is in the window's visible views or in any adapter-bound row. texts()
     * only walks the view tree, while rows() binds every adapter position, so text further down
     * the list is found too. The same activity is returned so launch, wait and use chain in one
     * expression.
     */
    private <T extends BaseActivity> T shows(final T a, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(a.getWindow().getDecorView()).contains(text) || rows(a).contains(text);
            }
        });
        return a;
    }

    /**
     * Passes the article id as the "id" extra and returns only once the given text shows, so the
     * server's data has arrived.
     */
    private ArticleDetailsActivity open(String id, String shows) {
        return shows(launch(ArticleDetailsActivity.class, new Intent(app(), ArticleDetailsActivity.class).putExtra("id", id)), shows);
    }

    /**
     * Passes the comment id as the "id" extra and returns once the given text, such as its reply
     * count, shows.
     */
    private CommentDetailsActivity sheet(String id, String shows) {
        return shows(launch(CommentDetailsActivity.class, new Intent(app(), CommentDetailsActivity.class).putExtra("id", id)), shows);
    }

    private static ListView list(BaseActivity a) {
        return (ListView) a.findViewById(R.id.lvData);
    }

    /** A row as the list binds it now. */
    private static View row(BaseActivity a, int position) {
        // A null convertView makes the adapter build a new row from its current data, so checks
        // read the adapter's state after a click rather than an on-screen child. The row is
        // detached, but clicks on it still reach the adapter's listeners.
        ListView list = list(a);
        return list.getAdapter().getView(position, null, list);
    }

    private static String rows(BaseActivity a) {
        StringBuilder sb = new StringBuilder();
        // Position 0 is skipped on the article screen only. Each line carries its position, e.g.
        // "0: title | ...\n", which is the shape pageTagOpensItsArticleList matches with its
        // regex.
        for (int i = a instanceof ArticleDetailsActivity ? 1 : 0; i < list(a).getAdapter().getCount(); i++)
            sb.append(i).append(": ").append(texts(row(a, i))).append('\n');
        return sb.toString();
    }

    private static void waitRow(final BaseActivity a, final int position, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row is rebound on every poll, so the text appears once the server's answer
                // reaches the adapter.
                return texts(row(a, position)).contains(text);
            }
        });
    }

    private static void waitCount(final BaseActivity a, final int rows) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the looper clock on a second so delayed posts run before the
                // count is read. The count must match exactly, so a list that grows past it only
                // ends in a timeout.
                pass(1000);
                return list(a).getAdapter().getCount() == rows;
            }
        });
    }

    private static View replyRow(View row, int index) {
        // The index counts the inline replies in llCommentReply, with 0 at the top.
        return ((ViewGroup) row.findViewById(R.id.llCommentReply)).getChildAt(index);
    }

    private static boolean liked(View row) {
        return ((CompoundButton) row.findViewById(R.id.cbLike)).isChecked();
    }

    private static String count(BaseActivity a) {
        return ((TextView) a.findViewById(R.id.tvCommentNum)).getText().toString();
    }

    /** What the server keeps of the comment with this text: root, parent, reply type, addressee. */
    private static String said(String text) {
        // The first comment with this content wins; null fields print as "null", so a top-level
        // comment reads "0|null|null|null".
        for (State.Comment c : server.state.comments)
            if (text.equals(c.content)) return c.comment_id + "|" + c.parent_id + "|" + c.reply_type + "|" + c.to_userid;
        return null;
    }

    /** Writes in the comment dialog the screen opened and sends; answers the dialog's hint. */
    private static String send(BaseActivity a, String text) {
        // Idling first commits the dialog fragment opened by the caller's click, so the lookup by
        // the "inputCommentDialog" tag can find it.
        idle();
        View input = a.getSupportFragmentManager().findFragmentByTag("inputCommentDialog").getView();
        EditText et = input.findViewById(R.id.etComment);
        et.setText(text);
        input.findViewById(R.id.tvSend).performClick();
        // The hint is returned so a test can check whom the dialog addressed, e.g. "回复 @球迷小王" for
        // a reply.
        return et.getHint().toString();
    }

    /** Logs in through QQ as a new user, who has no phone. */
    private void qq(LoginActivity login) {
        login.findViewById(R.id.ivQQ).performClick();
        // Clearing pending starts after the login screen finishes leaves started() to see only
        // activities asked for afterwards.
        awaitFinish(login);
        shadowOf(app()).clearNextStartedActivities();
    }

    /**
     * Seeds a comment by user 3 on article 3001. Root "0" makes a top-level comment with null
     * parent and reply_type; any other root makes a reply of type "0" whose parent is that root.
     * The time is in seconds: minutesAgo 90 puts it 5400 s before now. The content is "评论" plus
     * the id, so id "48" gives "评论48".
     */
    private static void comment(String id, String root, int minutesAgo) {
        State.Comment c = new State.Comment();
        c.id = id;
        c.comment_id = root;
        c.parent_id = "0".equals(root) ? null : root;
        c.reply_type = "0".equals(root) ? null : "0";
        c.compose_type = "1";
        c.compose_id = "3001";
        c.user_id = "3";
        c.content = "评论" + id;
        c.at = System.currentTimeMillis() / 1000 - minutesAgo * 60;
        server.state.comments.add(c);
    }

    /**
     * The page URL, comment count and related list come from the server. Collecting toggles
     * whether 3001 is in user 1's follows under key "4". Sharing must end with the page URL.
     */
    @Test
    public void articleShowsBodyRelatedAndCommentsAndCollectsAndShares() {
        login();
        ArticleDetailsActivity a = open("3001", "期待下一场。");
        assertTrue(texts(a.getWindow().getDecorView()).contains("资讯详情"));
        String page = server.baseUrl() + "app/zixun2.html?id=3001";
        assertEquals(page, shadowOf((WebView) a.findViewById(R.id.wvDetails)).getLastLoadedUrl());
        assertEquals("5", count(a));
        ViewGroup related = a.findViewById(R.id.llRecommend);
        assertEquals(2, related.getChildCount());
        assertTrue(texts(related).startsWith("凯尔特人对阵热火前瞻：双方伤病汇总"));
        related.getChildAt(0).performClick();
        // started() checks the intent without launching it, so the current screen stays in place
        // for the collection checks below.
        assertEquals("3002", started(ArticleDetailsActivity.class).getStringExtra("id"));

        a.findViewById(R.id.cbCollection).performClick();
        waitForToast("收藏成功");
        assertTrue(server.state.users.get("1").follows.get("4").contains("3001"));
        a.findViewById(R.id.cbCollection).performClick();
        waitForToast("取消收藏成功");
        assertFalse(server.state.users.get("1").follows.get("4").contains("3001"));
        a.findViewById(R.id.ivShare).performClick();
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + page));
    }

    @Test
    public void aFailedImageLeavesTheArticleShown() {
        ArticleDetailsActivity a = open("3001", "期待下一场。");
        WebView wv = a.findViewById(R.id.wvDetails);
        // webRequest with page false answers isForMainFrame with false, so this error is for a
        // picture. The error layout must stay hidden.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, webRequest(server.baseUrl() + "img/red.png", false), refused());
        assertEquals(View.GONE, a.findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void pageTagOpensItsArticleList() throws Exception {
        ArticleDetailsActivity a = open("3001", "期待下一场。");
        // The object registered as "androidJs" is called by reflection with the arguments the
        // page's script would pass.
        Object js = shadowOf((WebView) a.findViewById(R.id.wvDetails)).getJavascriptInterface("androidJs");
        Method jump = js.getClass().getMethod("JumpLabel", String.class, String.class);
        jump.setAccessible(true);
        jump.invoke(js, "nba", "NBA");
        ArticeRecommendListActivity tag = next(ArticeRecommendListActivity.class);
        // Tag "nba" must list exactly the two seeded articles, in this order.
        waitCount(tag, 2);
        assertTrue(texts(tag.getWindow().getDecorView()).contains("NBA"));
        assertTrue(rows(tag).matches("0: 湖人力克勇士，詹姆斯砍下三双 .*\n1: 凯尔特人对阵热火前瞻：双方伤病汇总 .*\n"));
        row(tag, 1).performClick();
        assertEquals("3002", started(ArticleDetailsActivity.class).getStringExtra("id"));
    }

    @Test
    public void videoTagListCollectsSharesAndRevertsWhenLoggedOut() {
        Intent intent = new Intent(app(), ArticeRecommendListActivity.class).putExtra("isVideo", true).putExtra("tag", "jj").putExtra("title", "集锦");
        ArticeRecommendListActivity list = launch(ArticeRecommendListActivity.class, intent);
        waitCount(list, 6);
        // While logged out, a collect click must bring the login dialog. Rebinding the row shows
        // that the adapter kept the item uncollected.
        row(list, 0).findViewById(R.id.cbCollection).performClick();
        idle();
        assertTrue(texts(dialog()).contains("你还没有登录,是否登录?"));
        assertFalse(((CompoundButton) row(list, 0).findViewById(R.id.cbCollection)).isChecked());

        // A fresh launch after logging in reads the logged-in state. Collecting video 5004 then
        // toggles it under key "2" of the user's follows.
        login();
        list = launch(ArticeRecommendListActivity.class, intent);
        waitCount(list, 6);
        assertTrue(texts(row(list, 0)).startsWith("阿森纳vs利物浦 全场精华"));
        row(list, 0).findViewById(R.id.cbCollection).performClick();
        waitForToast("收藏成功");
        assertTrue(server.state.users.get("1").follows.get("2").contains("5004"));
        assertTrue(((CompoundButton) row(list, 0).findViewById(R.id.cbCollection)).isChecked());
        row(list, 0).findViewById(R.id.cbCollection).performClick();
        waitForToast("取消收藏成功");
        assertFalse(server.state.users.get("1").follows.get("2").contains("5004"));
        row(list, 0).findViewById(R.id.ivShare).performClick();
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + server.baseUrl() + "video/5004"));
    }

    @Test
    public void aThumbnailPlaysAgainAfterItsVideoPageWasOpened() {
        ArticeRecommendListActivity tagList = launch(ArticeRecommendListActivity.class, new Intent(app(), ArticeRecommendListActivity.class)
                .putExtra("isVideo", true).putExtra("tag", "jj").putExtra("title", "集锦"));
        waitCount(tagList, 6);
        View player = tagList.findViewById(R.id.rlVideo);
        // getChildAt(0) is the laid-out child rather than a rebound row, so clicks reach the views
        // the user sees. A thumbnail click shows the inline player rlVideo.
        list(tagList).getChildAt(0).findViewById(R.id.ivImage).performClick();
        assertEquals(View.VISIBLE, player.getVisibility());
        list(tagList).getChildAt(0).performClick();
        started(VideoDetailsActivity.class);
        // Pausing and resuming through instrumentation mimics coming back from the video page. The
        // player is hidden, and a second thumbnail click must show it again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tagList);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tagList);
        assertEquals(View.GONE, player.getVisibility());

        list(tagList).getChildAt(0).findViewById(R.id.ivImage).performClick();
        assertEquals(View.VISIBLE, player.getVisibility());
    }

    @Test
    public void aFailedLoadMoreOnATagListAsksForTheSamePageAgain() {
        // Adds ten videos tagged "jj", a day old and a second apart so their order is fixed. With
        // the six already seeded that makes 16. The first page shows 10, and the retry after a
        // failed load-more must bring the other 6.
        for (int i = 0; i < 10; i++) {
            State.Item v = new State.Item();
            v.id = "59" + i;
            v.title = "集锦" + i;
            v.img = "thumb1";
            v.sport = "1";
            v.video = true;
            v.tags = Arrays.asList("jj");
            v.teams = new ArrayList<String>();
            v.at = System.currentTimeMillis() / 1000 - 86400 - i;
            server.state.videos.add(v);
        }
        ArticeRecommendListActivity tagList = launch(ArticeRecommendListActivity.class, new Intent(app(), ArticeRecommendListActivity.class)
                .putExtra("isVideo", true).putExtra("tag", "jj").putExtra("title", "集锦"));
        waitCount(tagList, 10);
        loadMoreAfterAFailure(tagList.getWindow().getDecorView());
        assertEquals(16, list(tagList).getAdapter().getCount());
    }

    @Test
    public void writtenCommentComesFirstUnderAllCommentsAndCountsUp() {
        login();
        ArticleDetailsActivity a = open("3001", "期待下一场。");
        a.findViewById(R.id.tvComment).performClick();
        // A blank comment is refused with a toast and the dialog keeps its hint. The second text
        // loses its outer spaces and its run of three line breaks becomes one. The server goes
        // from 9 to 10 comments and the shown count from 5 to 6.
        assertEquals("写评论...", send(a, "   "));
        assertEquals("请输入发送内容", ShadowToast.getTextOfLatestToast());
        send(a, "  好球！\n\n\n漂亮  ");
        waitRow(a, 3, "所有评论 | 0 | 球迷小王  | 好球！\n漂亮");
        assertEquals("0|null|null|null", said("好球！\n漂亮"));
        assertEquals(10, server.state.comments.size());
        assertEquals("6", count(a));
    }

    @Test
    public void commentingNeedsALoginAndABoundPhone() {
        // Logged out, commenting asks for a login. Confirming leads to a QQ login as a user
        // without a phone, and replying then asks to bind one. The bind button opens
        // ChangePhoneNewActivity titled for binding. The reply sheet gates the same way, and no
        // input dialog opens on either screen, so the server keeps 9 comments.
        ArticleDetailsActivity a = open("3001", "期待下一场。");
        a.findViewById(R.id.tvComment).performClick();
        idle();
        assertTrue(texts(dialog()).contains("你还没有登录,是否登录?"));
        clickText(dialog(), "确定");
        qq(next(LoginActivity.class));
        row(a, 1).findViewById(R.id.btnReply).performClick();
        idle();
        assertTrue(texts(dialog()).contains("您尚未绑定手机"));
        clickText(dialog(), "立即绑定");
        assertEquals("绑定手机号码", started(ChangePhoneNewActivity.class).getStringExtra("title"));

        CommentDetailsActivity sheet = sheet("1", "2条回复");
        sheet.findViewById(R.id.llComment).performClick();
        idle();
        assertTrue(texts(dialog()).contains("您尚未绑定手机"));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("inputCommentDialog"));
        assertNull(sheet.getSupportFragmentManager().findFragmentByTag("inputCommentDialog"));
        assertEquals(9, server.state.comments.size());
    }

    @Test
    public void repliesToACommentAndToAReplyShowUnderTheirParent() {
        login();
        ArticleDetailsActivity a = open("3001", "期待下一场。");
        // Replying to comment 1 addresses its author, shows the reply first inline and records
        // root 1, parent 1, type 0, addressee 1.
        row(a, 1).findViewById(R.id.btnReply).performClick();
        assertEquals("回复 @球迷小王", send(a, "说得对"));
        waitRow(a, 1, "说得对");
        assertTrue(texts(replyRow(row(a, 1), 0)).contains("说得对"));
        assertEquals("1|1|0|1", said("说得对"));
        assertEquals("6", count(a));

        pass(1000);
        // Answering the third inline reply, by user 2, records parent 3 with type 1. The top
        // inline line then names both users, and the comment's total reads 4.
        replyRow(row(a, 1), 2).findViewById(R.id.btnReply).performClick();
        assertEquals("回复 @篮球老李", send(a, "确实"));
        waitRow(a, 1, "确实");
        assertEquals("0 | 球迷小王 回复 篮球老李 | 确实 | 回复 | ", texts(replyRow(row(a, 1), 0)));
        assertEquals("1|3|1|2", said("确实"));
        assertEquals("7", count(a));
        assertTrue(texts(row(a, 1)).contains("全部回复(4)"));
    }

    @Test
    public void commentsPageInHotAndAllSectionsWithThreeRepliesInline() {
        // Two replies to comment 1 and nine top-level comments 300 to 308 minutes old are added.
        // The hot comment lists three inline replies, newest first, so 评论32 (80 minutes old)
        // leads. Row 3 opens the all-comments section, and row 4 does not repeat its heading.
        comment("31", "1", 90);
        comment("32", "1", 80);
        for (int i = 0; i < 9; i++) comment("4" + i, "0", 300 + i);
        ArticleDetailsActivity a = open("3001", "期待下一场。");
        assertEquals(13, list(a).getAdapter().getCount());
        View hot = row(a, 1);
        assertTrue(texts(hot).startsWith("热门评论 | 25 | 球迷小王  | 詹姆斯这状态太稳了！"));
        assertTrue(texts(hot).contains("全部回复(4)"));
        assertEquals("0 | 绿茵阿强 | 评论32 | 回复 | ", texts(replyRow(hot, 0)));
        assertEquals(3, ((ViewGroup) hot.findViewById(R.id.llCommentReply)).getChildCount());
        assertTrue(texts(row(a, 3)).startsWith("所有评论 | 0 | 绿茵阿强  | 期待下一场。"));
        assertFalse(texts(row(a, 4)).contains("所有评论"));

        ((RefreshLayout) a.findViewById(R.id.viewRefreshLayout)).autoLoadMore();
        // Loading more brings 15 rows, ending with 评论48, the oldest at 308 minutes. An article
        // without comments yields 2 rows.
        waitCount(a, 15);
        assertTrue(texts(row(a, 14)).contains("评论48"));
        hot.findViewById(R.id.tvAllComment).performClick();
        assertEquals("1", started(CommentDetailsActivity.class).getStringExtra("id"));
        assertEquals(2, list(open("3002", "暂无评论，快来抢沙发吧")).getAdapter().getCount());
    }

    @Test
    public void aFailedLoadMoreOfRepliesAsksForTheSamePageAgain() {
        // Fourteen replies added to comment 1's two make 16. Row 0 is the comment itself, so 11
        // rows are it and ten replies, and 17 rows after the failed and retried load-more are it
        // and all 16.
        for (int i = 0; i < 14; i++) comment("5" + i, "1", 60 + i);
        CommentDetailsActivity sheet = sheet("1", "16条回复");
        assertEquals(11, list(sheet).getAdapter().getCount());
        loadMoreAfterAFailure(sheet.getWindow().getDecorView());
        assertEquals(17, list(sheet).getAdapter().getCount());
    }

    @Test
    public void aFailedLoadMoreOfCommentsAsksForTheSamePageAgain() {
        for (int i = 0; i < 9; i++) comment("4" + i, "0", 300 + i);
        ArticleDetailsActivity a = open("3001", "期待下一场。");
        // The oldest seeded comment, 评论48, only appears if the retry fetched the page the failure
        // missed.
        loadMoreAfterAFailure(a.getWindow().getDecorView());
        assertTrue(rows(a).contains("评论48"));
    }

    @Test
    public void anEmptyPageOfCommentsEndsLoadingMore() {
        for (int i = 0; i < 9; i++) comment("4" + i, "0", 300 + i);
        ArticleDetailsActivity a = open("3001", "期待下一场。");
        RefreshLayout refresh = a.findViewById(R.id.viewRefreshLayout);
        // The second load-more finds an empty page, and then autoLoadMore returns false.
        loadMore(refresh);
        loadMore(refresh);
        assertFalse(refresh.autoLoadMore());
    }

    @Test
    public void likesAreKeptPerUserAndShownAgain() {
        login();
        ArticleDetailsActivity a = open("3001", "期待下一场。");
        // A like checks the box and raises its number to 5. Likes go to the greenDAO database
        // opened for user id "1", with comment likes and reply likes in separate tables keyed by
        // their ids.
        CompoundButton like = row(a, 2).findViewById(R.id.cbLike);
        like.performClick();
        assertTrue(like.isChecked());
        assertEquals("5", like.getText().toString());
        replyRow(row(a, 1), 1).findViewById(R.id.cbLike).performClick();
        DaoSession db = DBUtil.getInstance(app(), "1").mDaoSession;
        assertTrue(db.getCommentZanDao().load("2").getIsZan());
        assertTrue(db.getCommentReplyZanDao().load("3").getIsZan());
        // A like from the sheet on comment 1 must show on the article's row 1 when it is opened
        // again.
        row(sheet("1", "2条回复"), 0).findViewById(R.id.cbLike).performClick();

        a = open("3001", "期待下一场。");
        assertTrue(liked(row(a, 2)) && liked(row(a, 4)) && liked(replyRow(row(a, 1), 1)) && liked(row(a, 1)));
        assertTrue(liked(row(sheet("1", "2条回复"), 0)));

        SPUserDate.clearLogin();
        // After clearLogin and a QQ login as a different user, the likes stored for user 1 must
        // not show.
        qq(launch(LoginActivity.class, null));
        a = open("3001", "期待下一场。");
        assertFalse(liked(row(a, 1)) || liked(row(a, 2)) || liked(replyRow(row(a, 1), 1)));
    }

    @Test
    public void allRepliesSheetTakesRepliesThatAlsoReachTheArticle() {
        comment("31", "1", 90);
        comment("32", "1", 80);
        login();
        // Waiting for "全部回复(4)" ensures the two seeded replies have loaded before the sheet opens
        // from the tvAllComment link.
        ArticleDetailsActivity a = open("3001", "全部回复(4)");
        row(a, 1).findViewById(R.id.tvAllComment).performClick();
        CommentDetailsActivity sheet = shows(next(CommentDetailsActivity.class), "4条回复");
        assertTrue(texts(row(sheet, 0)).startsWith("25 | 球迷小王 | 詹姆斯这状态太稳了！"));
        assertTrue(texts(row(sheet, 1)).startsWith("全部回复 | 0 | 绿茵阿强 | 评论32"));
        // Writing from llComment addresses the comment's author. The article screen is still open,
        // so its inline reply and count, now 8, show that the sheet's reply reached it.
        sheet.findViewById(R.id.llComment).performClick();
        assertEquals("回复 @球迷小王", send(sheet, "楼主说得好"));
        waitRow(sheet, 1, "楼主说得好");
        assertTrue(texts(sheet.getWindow().getDecorView()).contains("5条回复"));
        assertEquals("1|1|0|1", said("楼主说得好"));
        assertTrue(texts(replyRow(row(a, 1), 0)).contains("楼主说得好"));
        assertEquals("8", count(a));

        pass(1000);
        // Row 2 is reply 32 by user 3, so the answer records parent 32, type 1 and addressee 3.
        row(sheet, 2).findViewById(R.id.btnReply).performClick();
        assertEquals("回复 @绿茵阿强", send(sheet, "加一"));
        waitRow(sheet, 1, "加一");
        assertEquals("1|32|1|3", said("加一"));
        assertEquals("9", count(a));
        sheet.findViewById(R.id.ivBack).performClick();
        // The back button finishes the sheet once a second of looper time has passed.
        pass(1000);
        assertTrue(sheet.isFinishing());
    }
}
