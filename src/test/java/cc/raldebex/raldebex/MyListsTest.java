/*
 * Seeds server state for user "1", opens the screens that list that user's bookings, collections,
 * followed teams, comments and replies, and checks both the screen and the server afterwards.
 * book, follows and comment write straight into server.state before a screen is launched; rows
 * waits for an adapter to reach an exact count, and the two row helpers build fresh row views from
 * that adapter. Clicks that start activities are read back in order by assertOpened, and clicks
 * that open a confirm dialog are finished by confirm. Most tests call login first, because the
 * screens query the logged-in user.
 */
package cc.raldebex.raldebex;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import cc.raldebex.raldebex.activity.ArticleDetailsActivity;
import cc.raldebex.raldebex.activity.CommentDetailsActivity;
import cc.raldebex.raldebex.activity.VideoDetailsActivity;
import cc.raldebex.raldebex.activity.VideotapeDetailsActivity;
import cc.raldebex.raldebex.activity.user.AddConcernActivity;
import cc.raldebex.raldebex.activity.user.ChangePhoneNewActivity;
import cc.raldebex.raldebex.activity.user.MyAppointmentActivity;
import cc.raldebex.raldebex.activity.user.MyCollectionActivity;
import cc.raldebex.raldebex.activity.user.MyCommentActivity;
import cc.raldebex.raldebex.activity.user.MyFollowActivity;
import cc.raldebex.raldebex.activity.user.MyMessageActivity;
import cc.raldebex.raldebex.fragment.MatchListFragment;
import cc.raldebex.raldebex.fragment.MyArticleCollectionFragment;
import cc.raldebex.raldebex.fragment.MyVideoCollectionFragment;
import cc.raldebex.raldebex.fragment.MyVideotapeCollectionFragment;
import cc.raldebex.raldebex.net.HttpApi;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's own lists: bookings, collections, followed teams, comments and replies to them. */
public class MyListsTest extends AppTest {

    private static void book(String... matches) {
        // Each id becomes its own booking with a fresh state id, in the order given, so the tests
        // can tell from the one booking left which row was cancelled.
        for (String id : matches) {
            State.Booking b = new State.Booking();
            b.id = server.state.next();
            b.user_id = "1";
            b.zhibo_id = id;
            server.state.bookings.add(b);
        }
    }

    private static Set<String> follows(String type, String... ids) {
        // With ids, this replaces the type's whole set; without ids, it only reads the set, which
        // may be null.
        State.User u = server.state.users.get("1");
        if (ids.length > 0)
            u.follows.put(type, new LinkedHashSet<>(Arrays.asList(ids)));
        return u.follows.get(type);
    }

    private static State.Comment comment(String type, String composeId, long ago, String text) {
        State.Comment c = new State.Comment();
        c.id = server.state.next();
        // A comment_id of "0" makes a top-level comment; replies set it, and parent_id,
        // afterwards.
        c.comment_id = "0";
        c.compose_type = type;
        c.compose_id = composeId;
        c.user_id = "1";
        c.content = text;
        // at is in seconds, for example ago = 3 * 86400 puts the comment three days before now.
        c.at = System.currentTimeMillis() / 1000 - ago;
        server.state.comments.add(c);
        return c;
    }

    private static ListView rows(View root, int id, final int count) {
        final ListView list = root.findViewById(id);
        // The count must match exactly, so a list with more rows than expected keeps the wait
        // going rather than passing early.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the adapter, not the laid-out children, so rows that are not drawn still
                // count.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    private static ListView rows(View root, int count) {
        return rows(root, R.id.lvData, count);
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build a new view from its current data; clicks on
        // it run the same listeners as on-screen rows.
        return list.getAdapter().getView(i, null, list);
    }

    private static View row(ListView list, String text) {
        // Views are rebuilt for each check and rebuilt again for the match, so the returned view
        // shows the adapter's latest state.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (texts(row(list, i)).contains(text))
                return row(list, i);
        // Builds the failure message with the AppTest helper that lists every row's text.
        throw new AssertionError("no row with " + text + " in " + rows(list));
    }

    private static View root(Activity a) {
        // The decor view covers the whole window, so text searches also reach the title bar's
        // buttons such as "编辑".
        return a.getWindow().getDecorView();
    }

    private void assertOpened(Class<?> type, String id) {
        // Takes the next started activity from the app's queue, so each call consumes one start
        // and must come in the same order as the clicks.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getStringExtra("id"));
    }

    private static void confirm(String toast) {
        // Clears earlier toasts, so a matching toast from a previous step cannot end the wait.
        ShadowToast.reset();
        clickText(dialog(), "确定");
        waitForToast(toast);
    }

    @Test
    public void appointmentsCancelOneThenAllSelected() {
        login();
        book("1009", "1003", "1011");
        MyAppointmentActivity a = launch(MyAppointmentActivity.class, null);
        ListView list = rows(root(a), 3);
        // The first argument is the row texts, shown when the check fails.
        assertTrue(rows(list), texts(row(list, 0)).contains("英超 | 切尔西 | VS | 阿森纳"));
        row(list, "皇家马德里").findViewById(R.id.ivDelete).performClick();
        assertTrue(texts(dialog()).contains("您确定取消预约吗?"));
        confirm("取消预约成功");
        assertEquals(2, server.state.bookings.size());
        // Re-waits for exactly two rows and then checks that the cancelled match is gone from
        // their text.
        assertFalse(rows(rows(root(a), 2)).contains("皇家马德里"));
        // The application object keeps its own record of bookings, and that record must drop the
        // booking too.
        assertFalse(a.mMainApplication.isBooking("1011"));

        // Edit mode shows the row checkboxes and the select-all bar used below.
        clickText(root(a), "编辑");
        a.findViewById(R.id.cbAll).performClick();
        // tvRitht is read to confirm the bar switched to edit mode after the select-all tap.
        assertEquals("取消", text(a, R.id.tvRitht));
        a.findViewById(R.id.tvCancel).performClick();
        confirm("取消预约成功");
        assertEquals(0, server.state.bookings.size());
        // With no bookings left the empty text shows and the cancel bar is hidden.
        assertTrue(texts(root(a)).contains("暂无预约"));
        assertEquals(View.GONE, a.findViewById(R.id.rlCancelLayout).getVisibility());
    }

    @Test
    public void appointmentsSayNoneWhenEmptyAndAskForAChoiceBeforeCancelling() {
        login();
        MyAppointmentActivity empty = launch(MyAppointmentActivity.class, null);
        // The first screen is only used to check the empty state; the bookings are added
        // afterwards and a second screen is launched to load them.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(root(empty)).contains("暂无预约");
            }
        });
        book("1009", "1003");
        MyAppointmentActivity a = launch(MyAppointmentActivity.class, null);
        ListView list = rows(root(a), 2);
        clickText(root(a), "编辑");
        a.findViewById(R.id.tvCancel).performClick();
        // The dialog's OK is clicked directly, and the toast is read at once because nothing is
        // sent to the server when no row is chosen.
        clickText(dialog(), "确定");
        assertEquals("请选择您要取消预约的比赛", ShadowToast.getTextOfLatestToast());

        ((CheckBox) row(list, 0).findViewById(R.id.cbSelection)).setChecked(true);
        ((CheckBox) row(list, 1).findViewById(R.id.cbSelection)).setChecked(true);
        // Ticking every row on its own also ticks select-all, even though the row views came from
        // row() and are not the on-screen ones, so the state lives in the adapter's data.
        assertTrue(((CheckBox) a.findViewById(R.id.cbAll)).isChecked());
        ((CheckBox) row(list, 1).findViewById(R.id.cbSelection)).setChecked(false);
        assertFalse(((CheckBox) a.findViewById(R.id.cbAll)).isChecked());
        // Only row 0 is still ticked, so exactly one booking goes; "1003" staying shows that row 0
        // was "1009".
        a.findViewById(R.id.tvCancel).performClick();
        confirm("取消预约成功");
        assertEquals(1, server.state.bookings.size());
        assertEquals("1003", server.state.bookings.get(0).zhibo_id);
    }

    @Test
    public void aRecycledRowKeepsTheSelectionOfTheBookingItShowedBefore() {
        login();
        book("1009", "1003");
        MyAppointmentActivity a = launch(MyAppointmentActivity.class, null);
        ListView list = rows(root(a), 2);
        clickText(root(a), "编辑");
        View row = row(list, 0);
        ((CheckBox) row.findViewById(R.id.cbSelection)).setChecked(true);
        // Passes row 0's view back as the convertView for position 1, as a ListView does while
        // scrolling; the tick must stay with booking 1009, not move to 1003 with the reused view.
        list.getAdapter().getView(1, row, list);
        a.findViewById(R.id.tvCancel).performClick();
        confirm("取消预约成功");
        assertEquals(1, server.state.bookings.size());
        assertEquals("1003", server.state.bookings.get(0).zhibo_id);
    }

    @Test
    public void collectionsOpenTheirScreensAndCancelRemoves() {
        login();
        // Type "2" holds videos, "4" articles and "3" replays, matching the three fragments
        // checked below.
        follows("2", "5001", "5002");
        follows("4", "3001");
        follows("3", "7001");
        MyCollectionActivity a = launch(MyCollectionActivity.class, null);

        ListView videos = rows(fragment(a, MyVideoCollectionFragment.class).getView(), 2);
        // Clicking the row opens the video's details, and the id proves that this title belongs to
        // 5001.
        row(videos, "湖人vs勇士 全场集锦").performClick();
        assertOpened(VideoDetailsActivity.class, "5001");
        clickText(row(videos, "湖人vs勇士 全场集锦"), "取消收藏");
        assertTrue(texts(dialog()).contains("您确定取消收藏该视频吗?"));
        confirm("取消关注成功");
        // Only 5002 remains, in its original place in the ordered set.
        assertEquals(Arrays.asList("5002"), Arrays.asList(follows("2").toArray()));
        // The video page must reload down to one row after the removal.
        rows(fragment(a, MyVideoCollectionFragment.class).getView(), 1);

        ListView articles = rows(fragment(a, MyArticleCollectionFragment.class).getView(), 1);
        row(articles, 0).performClick();
        assertOpened(ArticleDetailsActivity.class, "3001");
        clickText(row(articles, 0), "取消收藏");
        confirm("取消关注成功");
        assertTrue(follows("4").isEmpty());
        // Removing the only article leaves the page showing its empty text.
        assertTrue(texts(fragment(a, MyArticleCollectionFragment.class).getView()).contains("您还没有收藏文章"));

        // Switches to the replay tab before its fragment is looked up and waited on.
        clickText(root(a), "录像");
        ListView replays = rows(fragment(a, MyVideotapeCollectionFragment.class).getView(), 1);
        assertTrue(rows(replays), rows(replays).contains("凯尔特人"));
        row(replays, 0).performClick();
        assertOpened(VideotapeDetailsActivity.class, "7001");
        clickText(row(replays, 0), "取消收藏");
        confirm("取消关注成功");
        assertTrue(follows("3").isEmpty());
    }

    /** Sixteen copies of the list's first item under new ids, all in the user's collection of the type. */
    private static <T extends State.Entity> void collectSixteen(List<T> items, String type) {
        // A Gson round-trip deep-copies item 0 into its own concrete class, so each copy can take
        // a new id without changing the original.
        Gson gson = new Gson();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            T copy = (T) gson.fromJson(gson.toJson(items.get(0)), items.get(0).getClass());
            // Type "2" gives ids "8210" to "8225"; 10 + i stays two digits, so no two ids clash.
            copy.id = "8" + type + (10 + i);
            items.add(copy);
            ids.add(copy.id);
        }
        // Replaces the type's whole collection with exactly these sixteen ids.
        follows(type, ids.toArray(new String[0]));
    }

    /** Loads the collection's second page after a failed try and reads the rows shown. */
    private int rowsAfterAFailedLoadMore(MyCollectionActivity a, Class<? extends Fragment> type) {
        View page = fragment(a, type).getView();
        // The first page must show exactly ten rows before the second page is asked for.
        rows(page, 10);
        loadMoreAfterAFailure(page);
        // Sixteen collected items mean ten on page one plus six on page two; a total of 16 shows
        // that the retry fetched page two once, without skipping or repeating a page.
        return ((ListView) page.findViewById(R.id.lvData)).getAdapter().getCount();
    }

    @Test
    public void aFailedLoadMoreOfCollectedVideosAsksForTheSamePageAgain() {
        login();
        collectSixteen(server.state.videos, "2");
        // MyCollectionActivity opens on the video page, so no tab is clicked here.
        assertEquals(16, rowsAfterAFailedLoadMore(launch(MyCollectionActivity.class, null), MyVideoCollectionFragment.class));
    }

    @Test
    public void aFailedLoadMoreOfCollectedArticlesAsksForTheSamePageAgain() {
        login();
        collectSixteen(server.state.articles, "4");
        assertEquals(16, rowsAfterAFailedLoadMore(launch(MyCollectionActivity.class, null), MyArticleCollectionFragment.class));
    }

    @Test
    public void aFailedLoadMoreOfCollectedReplaysAsksForTheSamePageAgain() {
        login();
        collectSixteen(server.state.replays, "3");
        MyCollectionActivity a = launch(MyCollectionActivity.class, null);
        clickText(root(a), "录像");
        assertEquals(16, rowsAfterAFailedLoadMore(a, MyVideotapeCollectionFragment.class));
    }

    @Test
    public void followedTeamsUnfollowAndReloadAfterAdding() {
        login();
        // Type "1" is followed teams.
        follows("1", "101", "301");
        // Cleared first, so the check below proves that unfollowing sets the flag the match list
        // reads.
        MatchListFragment.isRefresh = false;
        MyFollowActivity a = launch(MyFollowActivity.class, null);
        ListView list = rows(root(a), 2);
        row(list, "湖人").findViewById(R.id.ivDelete).performClick();
        assertTrue(texts(dialog()).contains("您确定取消关注该球队吗?"));
        confirm("取消关注成功");
        assertEquals(Arrays.asList("301"), Arrays.asList(follows("1").toArray()));
        assertTrue(MatchListFragment.isRefresh);
        rows(root(a), 1);

        clickText(root(a), "添加");
        // Keeps the for-result intent so that the result can be delivered back to this screen
        // later.
        Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
        AddConcernActivity concern = next(AddConcernActivity.class);
        ListView teams = rows(root(concern), R.id.lvTeam, 4);
        row(teams, "勇士").performClick();
        waitForToast("关注成功");
        // Finishing the add screen does not deliver a result here; receiveResult below hands back
        // code 1, the code that screen's back arrow sets, and that makes the follow list reload.
        concern.finish();
        shadowOf(a).receiveResult(add, 1, null);
        // Two rows means 301 plus the team just added.
        assertTrue(rows(rows(root(a), 2)).contains("勇士"));
    }

    @Test
    public void addConcernFollowsAndUnfollowsTheLeaguesTeams() {
        login();
        AddConcernActivity a = launch(AddConcernActivity.class, null);
        // The league list must load first, and choosing a league then reloads the team list.
        rows(root(a), R.id.lvLeagueMatch, 5);
        clickText(a.findViewById(R.id.lvLeagueMatch), "英超");
        ListView teams = rows(root(a), R.id.lvTeam, 4);
        row(teams, "阿森纳").performClick();
        waitForToast("关注成功");
        // "303" is the id the server gives this team.
        assertTrue(follows("1").contains("303"));
        // A fresh row view is read, because the clicked one does not show the adapter's later
        // changes.
        CheckBox box = row(teams, "阿森纳").findViewById(R.id.cbConcern);
        assertTrue(box.isChecked());
        assertEquals("取消关注", box.getText().toString());
        box.performClick();
        waitForToast("取消关注成功");
        assertFalse(follows("1").contains("303"));
        assertEquals("关注", ((CheckBox) row(teams, "阿森纳").findViewById(R.id.cbConcern)).getText().toString());
    }

    @Test
    public void addConcernRevertsTheTickWhenTheFollowFails() {
        login();
        AddConcernActivity a = launch(AddConcernActivity.class, null);
        ListView teams = rows(root(a), R.id.lvTeam, 4);
        // Removed after the team list has loaded, so the row is still shown but the follow request
        // fails on the server.
        server.state.teams.remove("102");
        row(teams, "勇士").performClick();
        waitForToast("内容不存在");
        // Lets the failure handling finish before the row is rebuilt and checked.
        idle();
        CheckBox box = row(teams, "勇士").findViewById(R.id.cbConcern);
        // The tick set by the click must be undone, with the label back to follow.
        assertFalse(box.isChecked());
        assertEquals("关注", box.getText().toString());
    }

    @Test
    public void addConcernAnswersOneWhenLeftByItsBackArrow() {
        login();
        AddConcernActivity a = launch(AddConcernActivity.class, null);
        click(a, R.id.ivLift);
        assertTrue(a.isFinishing());
        // The same code 1 that the follow-list test feeds back after adding a team.
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void myCommentsOpenTheirRepliesAndSources() {
        login();
        MyCommentActivity a = launch(MyCommentActivity.class, null);
        // User 1 starts with three comments in server state.
        ListView list = rows(root(a), 3);
        View article = row(list, "詹姆斯这状态太稳了！");
        // A row's texts are joined with " | ": time, content, then the source line with its type
        // and title.
        assertTrue(texts(article), texts(article).contains("2小时前 | 詹姆斯这状态太稳了！ | - 来自 资讯  湖人力克勇士，詹姆斯砍下三双"));
        article.performClick();
        // Clicking the row opens comment 1's details, while the source line below opens the thing
        // that was commented on.
        assertOpened(CommentDetailsActivity.class, "1");
        article.findViewById(R.id.tvCommentSource).performClick();
        assertOpened(ArticleDetailsActivity.class, "3001");
        View replay = row(list, "最后两分钟太精彩了。");
        assertTrue(texts(replay), texts(replay).contains("16小时前"));
        replay.findViewById(R.id.tvCommentSource).performClick();
        // A comment on a replay opens the replay's details.
        assertOpened(VideotapeDetailsActivity.class, "7001");
    }

    @Test
    public void myCommentTimesAreRelativeUpToADayThenADate() {
        login();
        // With 60 seconds, 30 minutes and three days ago, together with the three comments already
        // there, the list has six rows.
        comment("2", "5001", 60, "刚写的");
        comment("2", "5001", 30 * 60, "半小时前写的");
        State.Comment old = comment("1", "3002", 3 * 86400, "三天前写的");
        MyCommentActivity a = launch(MyCommentActivity.class, null);
        ListView list = rows(root(a), 6);
        // The row starts with the nickname, then "刚刚" for a comment made a minute ago.
        assertTrue(texts(row(list, "刚写的")).startsWith("球迷小王 | 刚刚 | "));
        // Half an hour ago falls in the within-an-hour wording.
        assertTrue(texts(row(list, "半小时前写的")).contains("1小时内"));
        // Past the relative range, the row shows a full date; it is formatted here in the default
        // time zone from the seconds value times 1000.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(old.at * 1000));
        assertTrue(texts(row(list, "三天前写的")).contains(date));
        // A type "2" comment opens the video screen, which shows that the source follows
        // compose_type.
        row(list, "刚写的").findViewById(R.id.tvCommentSource).performClick();
        assertOpened(VideoDetailsActivity.class, "5001");
    }

    @Test
    public void aFailedLoadMoreOfMyCommentsAsksForTheSamePageAgain() {
        login();
        // The ten added comments plus three existing ones make 13, so the first page shows ten and
        // the retried second page shows three.
        for (int i = 0; i < 10; i++)
            comment("1", "3002", 60 + i, "评论" + i);
        MyCommentActivity a = launch(MyCommentActivity.class, null);
        ListView list = rows(root(a), 10);
        loadMoreAfterAFailure(root(a));
        assertEquals(13, list.getAdapter().getCount());
    }

    @Test
    public void repliesToMeClearTheUnreadFlagAndTakeAReply() {
        // Set before login, so the login response carries the unread flag into the stored user.
        server.state.users.get("1").is_reply = 1;
        login();
        assertEquals(1, SPUserDate.getUserInfo().is_reply);
        MyMessageActivity a = launch(MyMessageActivity.class, null);
        // Reads the raw stored JSON to show that opening the screen saved the cleared flag, not
        // just changed it in memory.
        assertTrue(SPUtils.instance().getString("UserInfo", "").contains("\"is_reply\":0"));
        ListView list = rows(root(a), 2);
        View row = row(list, "同意，关键时刻稳得住。");
        assertTrue(texts(row), texts(row).contains("篮球老李回复了您的评论"));
        assertTrue(texts(row).contains("詹姆斯这状态太稳了！"));
        // Opening the screen also clears the flag on the server.
        assertEquals(0, server.state.users.get("1").is_reply);

        row.performClick();
        assertOpened(CommentDetailsActivity.class, "1");
        reply(a, row, "谢谢支持");
        // The reply is the newest comment; it answers comment 3 by user 2 and raises user 2's
        // unread flag.
        State.Comment reply = server.state.comments.get(server.state.comments.size() - 1);
        assertEquals("谢谢支持", reply.content);
        assertEquals("1", reply.user_id);
        assertEquals("3", reply.parent_id);
        assertEquals("2", reply.to_userid);
        assertEquals(1, server.state.users.get("2").is_reply);

        // With no phone on the stored user, replying is blocked and a bind-phone dialog opens.
        SPUserDate.getUserInfo().phone = null;
        row.findViewById(R.id.btnReply).performClick();
        assertTrue(texts(dialog()).contains("您尚未绑定手机"));
        clickText(dialog(), "立即绑定");
        Intent bind = shadowOf(app()).getNextStartedActivity();
        assertEquals(ChangePhoneNewActivity.class.getName(), bind.getComponent().getClassName());
        // The phone screen gets its bind title from this extra.
        assertEquals("绑定手机号码", bind.getStringExtra("title"));
    }

    @Test
    public void aFailedLoadMoreOfRepliesToMeAsksForTheSamePageAgain() {
        login();
        for (int i = 0; i < 10; i++) {
            // Each seeded comment is turned into a reply by user 2 to comment 1, so it appears
            // among the replies to user 1; together with the two existing ones there are 12.
            State.Comment r = comment("1", "3001", 60 + i, "回复" + i);
            r.comment_id = r.parent_id = "1";
            r.user_id = "2";
        }
        MyMessageActivity a = launch(MyMessageActivity.class, null);
        ListView list = rows(root(a), 10);
        loadMoreAfterAFailure(root(a));
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void aReplyToAReplyNamesTheArticleItIsUnder() {
        login();
        final HttpApi api = HttpManage.createApi();
        // Keeps only the latest arguments per method name, because put replaces an earlier call
        // with the same name.
        final Map<String, Object[]> calls = new HashMap<>();
        // Installed before the screen is launched, so the screen's requests go through the proxy,
        // which records each call and then forwards it to the real api by reflection.
        HttpManage.mHttpApi = (HttpApi) Proxy.newProxyInstance(HttpApi.class.getClassLoader(), new Class<?>[]{HttpApi.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        calls.put(method.getName(), args);
                        return method.invoke(api, args);
                    }
                });
        MyMessageActivity a = launch(MyMessageActivity.class, null);
        // Replies to the reply row, whose comment sits under an article.
        reply(a, row(rows(root(a), 2), "同意，关键时刻稳得住。"), "谢谢支持");
        // the stand-in server takes the article from the comment's root, so the call is read here
        assertEquals("3001", calls.get("w_comm")[2]);
    }

    /** Replies to a row of my messages through the input dialog and waits for the answer. */
    private static void reply(MyMessageActivity a, View row, String text) {
        row.findViewById(R.id.btnReply).performClick();
        // Lets the reply dialog fragment be added before it is looked up by tag.
        idle();
        View input = ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("inputCommentDialog")).getDialog().getWindow().getDecorView();
        ((EditText) input.findViewById(R.id.etComment)).setText(text);
        input.findViewById(R.id.tvSend).performClick();
        // Waits for the server's answer, so the callers can read server state straight away.
        waitForToast("回复成功");
    }
}
