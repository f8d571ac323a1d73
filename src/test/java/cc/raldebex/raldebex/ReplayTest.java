/*
 * Robolectric tests of replays: the replay tab's list and paging, its search, a replay's page with
 * its tabs, collecting and sharing, and its comments. Each test changes server.state before it
 * opens a screen, because the screens load from that state when they start. details launches a
 * replay's page and waits until the score holds "-". list waits for a comment list of the chosen
 * order that has rows. send fills in and submits the comment dialog and returns its hint, so the
 * test can see who is being answered. assertComment checks the last comment the server stored.
 */
package cc.raldebex.raldebex;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import cc.raldebex.raldebex.activity.LiveVideoWebActivity;
import cc.raldebex.raldebex.activity.user.LoginActivity;
import cc.raldebex.raldebex.activity.TeamDetailsActivity;
import cc.raldebex.raldebex.activity.VideotapeDetailsActivity;
import cc.raldebex.raldebex.fragment.VideotapeCommentFragment;
import cc.raldebex.raldebex.fragment.VideotapeCommentListFragment;
import cc.raldebex.raldebex.fragment.VideotapeListFragment;
import cc.raldebex.raldebex.fragment.WebFragment;
import cc.raldebex.raldebex.util.SearchStyleSpan;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Replays (R1-R4): the replay tab's label pages and search, the replay's page, its comments. */
public class ReplayTest extends MediaTestBase {

    @Test
    public void replayTabGroupsRowsByDateWithScoresAFloatingDateAndBackToTop() {
        // Adds twelve replays so the list needs more than one page.
        twelveMoreReplays();
        replayTab();
        final ListView list = list(VideotapeListFragment.class, "0");
        // The first page shows 10 rows.
        assertEquals(10, list.getAdapter().getCount());
        // The date header shows only on the first row of each date group.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tvData).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tvData).getVisibility());

        ((RefreshLayout) page(VideotapeListFragment.class, "0").getView().findViewById(R.id.viewRefreshLayout)).autoLoadMore();
        // Each poll idles the main looper for 100 ms so that delayed posts run. The list ends with
        // 18 rows once the second page has loaded.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return list.getAdapter().getCount() == 18;
            }
        });
        // The row is built through the adapter because it may be off screen. A new date group
        // starts at row 13, so its header is visible.
        View celtics = list.getAdapter().getView(13, null, list);
        assertEquals(View.VISIBLE, celtics.findViewById(R.id.tvData).getVisibility());
        // Row text is joined with " | ", so the end of the row reads league, home team, score,
        // away team.
        assertTrue(texts(celtics).endsWith("NBA | 凯尔特人 | 98 | - | 99 | 热火 | "));

        // Scrolling past row 10 must show the back-to-top button.
        list.setSelection(16);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView backTop = page(VideotapeListFragment.class, "0").getView().findViewById(R.id.tvBackTop);
        assertTrue(list.getFirstVisiblePosition() > 10);
        assertEquals(View.VISIBLE, backTop.getVisibility());
        TextView floating = page(VideotapeListFragment.class, "0").getView().findViewById(R.id.tvDataLayout);
        // The floating date copies the header of the first visible row.
        assertEquals(((TextView) list.getChildAt(0).findViewById(R.id.tvData)).getText().toString(), floating.getText().toString());
        backTop.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, list.getFirstVisiblePosition());

        // The first row is replay 7002; tapping it opens that replay's page with its id.
        list.getChildAt(0).performClick();
        Intent details = shadowOf(app()).getNextStartedActivity();
        assertEquals(VideotapeDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("7002", details.getStringExtra("id"));
    }

    @Test
    public void aFailedLoadMoreOfTheReplayTabAsksForTheSamePageAgain() {
        twelveMoreReplays();
        replayTab();
        ListView list = list(VideotapeListFragment.class, "0");
        assertEquals(10, list.getAdapter().getCount());
        loadMoreAfterAFailure(page(VideotapeListFragment.class, "0").getView());
        // After the retry the list has the same 18 rows as a load that succeeded, so the failed
        // page was not skipped.
        assertEquals(18, list.getAdapter().getCount());
    }

    @Test
    public void searchingReplaysHighlightsTheWordAndListsTheMatches() {
        replayTab();
        EditText search = tab.findViewById(R.id.etSearch);
        search.setText("热火");
        View panel = tab.findViewById(R.id.rlSearchResult);
        TextView key = panel.findViewById(R.id.tvSearchKey);
        // The label wraps the typed word in fixed text.
        assertEquals("关于 热火 的搜索结果", key.getText().toString());
        Spanned spanned = (Spanned) key.getText();
        SearchStyleSpan[] spans = spanned.getSpans(0, spanned.length(), SearchStyleSpan.class);
        // The span covers only the word. In "关于 热火…" the characters 热 and 火 sit at indexes 3 and
        // 4, so the span runs from 3 to an exclusive end of 5.
        assertEquals(3, spanned.getSpanStart(spans[0]));
        assertEquals(5, spanned.getSpanEnd(spans[0]));
        final ListView results = panel.findViewById(R.id.lvData);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getChildCount() > 0;
            }
        });
        // Only one replay involves 热火.
        assertEquals(1, results.getAdapter().getCount());
        assertTrue(texts(results).contains("凯尔特人 | 98 | - | 99 | 热火"));

        tab.findViewById(R.id.ivClose).performClick();
        // The close button clears the search box and hides the results panel.
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aSearchMatchingNothingSaysSoAndBlankInputHidesTheResults() {
        replayTab();
        EditText search = tab.findViewById(R.id.etSearch);
        final View panel = tab.findViewById(R.id.rlSearchResult);
        // No replay matches 冰球, so the panel shows the no-data text.
        search.setText("冰球");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(panel).contains(app().getString(R.string.search_no_data));
            }
        });
        assertEquals(0, ((ListView) panel.findViewById(R.id.lvData)).getAdapter().getCount());
        // Input of only spaces counts as blank and hides the panel straight away.
        search.setText("   ");
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void anAnswerForAnEarlierSearchArrivingLateIsNotShown() {
        replayTab();
        EditText search = tab.findViewById(R.id.etSearch);
        // the io scheduler holds both searches' requests, so the newer answer can come first
        final List<Runnable> requests = new ArrayList<>();
        // The io scheduler is replaced with one whose executor only stores each task, so neither
        // search request runs until answer runs it.
        RxJavaPlugins.setIoSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler io) {
                return Schedulers.from(new Executor() {
                    @Override
                    public void execute(Runnable request) {
                        requests.add(request);
                    }
                });
            }
        });
        try {
            search.setText("湖人");
            search.setText("热火");
        } finally {
            // Reset in finally so that later tests get the normal io scheduler even if setText
            // throws.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        // One request is held for each text change.
        assertEquals(2, requests.size());
        // The newer search is answered first and the older one last. The list must still show only
        // the 热火 match.
        answer(requests.get(1));
        answer(requests.get(0));
        ListView results = tab.findViewById(R.id.rlSearchResult).findViewById(R.id.lvData);
        assertEquals(1, results.getAdapter().getCount());
        // The rows text serves as the failure message.
        assertTrue(rows(results), rows(results).contains("凯尔特人 | 98 | - | 99 | 热火"));
    }

    @Test
    public void replayPageShowsTheMatchItsLinesAndServerTabsAndCollects() {
        login();
        final VideotapeDetailsActivity details = details("7006");
        // A tennis replay shows sets won, followed by the score of each set.
        assertEquals("2 - 1（6-4 3-6 6-3）", text(details, R.id.tvScore));
        assertEquals("德约科维奇", text(details, R.id.tvHostTeam));
        assertEquals("阿尔卡拉斯", text(details, R.id.tvVisitingTeam1));
        assertEquals("ATP网球", text(details, R.id.tvMatchName));
        // The expected time is the replay's start, stored in seconds and shown as HH:mm in the
        // default time zone.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(replay("7006").at * 1000)), text(details, R.id.tvDate));
        // Two fixed tabs come first, then the tab the server adds.
        assertEquals("录像 | 评论 | 赛况 | ", texts(details.findViewById(R.id.viewTabType)));

        final View pager = details.findViewById(R.id.vpVideotapeDetails);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(pager).contains("全场录像 | 精彩集锦");
            }
        });
        // Tapping a line opens the live web screen with that line's URL.
        clickText(pager, "全场录像");
        Intent line = shadowOf(app()).getNextStartedActivity();
        assertEquals(LiveVideoWebActivity.class.getName(), line.getComponent().getClassName());
        assertEquals(server.baseUrl() + "replay/7006/full", line.getStringExtra("url"));

        clickText(details.findViewById(R.id.viewTabType), "赛况");
        WebFragment web = null;
        // Finds the fragment that the 赛况 tab created; if there are several, the last one wins.
        for (Fragment f : details.getSupportFragmentManager().getFragments())
            if (f instanceof WebFragment)
                web = (WebFragment) f;
        // The server's tab URL gets the replay id in the place of its {id} mark, shown here in the
        // expected "page/lx/7006/info".
        assertEquals(server.baseUrl() + "page/lx/7006/info", web.getArguments().getString("url"));

        details.findViewById(R.id.cbCollection).performClick();
        waitForToast("收藏成功");
        // follows("3") lists the ids of collected replays.
        assertTrue(follows("3").contains("7006"));

        details.findViewById(R.id.ivShare).performClick();
        // Sharing uses the two teams as the title and the replay's web path.
        assertShared("德约科维奇VS阿尔卡拉斯", "/luxiang/detail/7006.html");

        // Tapping the host team's logo opens the team page.
        details.findViewById(R.id.ivHostTeam).performClick();
        Intent team = shadowOf(app()).getNextStartedActivity();
        assertEquals(TeamDetailsActivity.class.getName(), team.getComponent().getClassName());
    }

    @Test
    public void aFarServerTabTappedFirstShowsItsOwnPage() {
        Map<String, String> stats = new HashMap<>();
        // An extra server tab whose URL holds {id}, which the page fills in with the replay id.
        stats.put("table_name", "数据");
        stats.put("iframe_url", "page/lx/{id}/stats");
        server.state.lx_tabs.add(stats);
        VideotapeDetailsActivity details = details("7006");
        View tabs = details.findViewById(R.id.viewTabType);
        assertEquals("录像 | 评论 | 赛况 | 数据 | ", texts(tabs));
        // The far tab is tapped first, then 赛况. Each must show its own page, not one built for
        // another tab.
        String[][] pages = {{"数据", "stats"}, {"赛况", "info"}};
        for (String[] p : pages) {
            clickText(tabs, p[0]);
            // Gives the pager time to settle before the visible page is picked.
            pass(1000);
            WebFragment shown = null;
            // The page the user sees is the WebFragment whose user-visible hint is set.
            for (Fragment f : details.getSupportFragmentManager().getFragments())
                if (f instanceof WebFragment && f.getUserVisibleHint())
                    shown = (WebFragment) f;
            assertEquals(server.baseUrl() + "page/lx/7006/" + p[1], shown.getArguments().getString("url"));
        }
    }

    @Test
    public void replayPageLoggedOutScoresHomeMinusVisitAndGatesCollecting() {
        VideotapeDetailsActivity details = details("7001");
        // Without sets, the score reads home score, " - ", away score.
        assertEquals("98 - 99", text(details, R.id.tvScore));
        CheckBox box = details.findViewById(R.id.cbCollection);
        box.performClick();
        idle();
        // A logged-out tap on collect asks the user to log in. The box stays unchecked and nothing
        // is saved.
        assertTrue(texts(dialog()).contains("你还没有登录,是否登录?"));
        assertFalse(box.isChecked());
        assertNull(follows("3"));
    }

    @Test
    public void commentingAndReplyingOnAReplayInNewAndHotOrder() {
        // A top-level comment on replay 7001 (compose type "4"), posted a minute ago with one
        // like, so it sorts first by time but not by likes.
        State.Comment newer = new State.Comment();
        newer.id = "99";
        newer.comment_id = "0";
        newer.compose_type = "4";
        newer.compose_id = "7001";
        newer.user_id = "2";
        newer.content = "热火加油";
        newer.zan = 1;
        newer.at = System.currentTimeMillis() / 1000 - 60;
        server.state.comments.add(newer);
        login();
        VideotapeDetailsActivity details = details("7001");
        // The tab title counts this comment along with the two the server already holds.
        waitText(details.findViewById(R.id.viewTabType), "评论(3)");
        clickText(details.findViewById(R.id.viewTabType), "评论(3)");
        final View fresh = list(details, false).getView(), hot = list(details, true).getView();
        final ListView freshList = fresh.findViewById(R.id.lvData);
        assertEquals(View.VISIBLE, fresh.getVisibility());
        // (?s) lets .* cross line breaks, so the pattern checks the newest-first order across
        // rows.
        assertTrue(rows(freshList).matches("(?s).*热火加油.*最后两分钟太精彩了。.*热火的韧性没得说。.*"));

        fresh.findViewById(R.id.tvComment).performClick();
        // A new top-level comment gets the generic hint.
        assertEquals("写评论...", send(details, "绝杀太精彩"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(freshList).matches("(?s)\\d+ \\| 球迷小王 +\\| 绝杀太精彩 .*");
            }
        });
        // A top-level comment has root "0" with no reply type and no target, so the check reads
        // "4/7001/0/null/null".
        assertComment("0", null, null, "绝杀太精彩");
        assertTrue(texts(details.findViewById(R.id.viewTabType)).contains("评论(4)"));

        // Row 2 is the comment written by 球迷小王; replying to it targets user 1.
        freshList.getAdapter().getView(2, null, freshList).findViewById(R.id.btnReply).performClick();
        assertEquals("回复 @球迷小王", send(details, "同意"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(freshList.getAdapter().getView(2, null, freshList)).contains("同意");
            }
        });
        // A reply to the comment sets root 7, reply type "0" and target user 1.
        assertComment("7", "0", "1", "同意");

        ViewGroup replies = freshList.getAdapter().getView(2, null, freshList).findViewById(R.id.llCommentReply);
        // The second nested reply belongs to 绿茵阿强, so this reply targets user 3 with reply type
        // "1".
        replies.getChildAt(1).findViewById(R.id.btnReply).performClick();
        assertEquals("回复 @绿茵阿强", send(details, "说得对"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The newest reply is listed first under its comment.
                return texts(freshList.getAdapter().getView(2, null, freshList)).matches(".*说得对.*同意.*热火的韧性没得说。.*");
            }
        });
        assertComment("7", "1", "3", "说得对");

        // Switching to hot order hides the newest-first list and shows the hot list.
        clickText(fresh.getRootView(), "热门评论");
        assertEquals(View.GONE, fresh.getVisibility());
        assertEquals(View.VISIBLE, hot.getVisibility());
        ListView hotList = hot.findViewById(R.id.lvData);
        // In hot order, the comment with more likes comes before the newer one with one like.
        assertTrue(rows(hotList).matches("(?s).*最后两分钟太精彩了。.*热火加油.*"));
    }

    @Test
    public void commentingNeedsALoginAndABoundPhone() {
        VideotapeDetailsActivity details = details("7001");
        waitText(details.findViewById(R.id.viewTabType), "评论(2)");
        clickText(details.findViewById(R.id.viewTabType), "评论(2)");
        View fresh = list(details, false).getView();
        fresh.findViewById(R.id.tvComment).performClick();
        idle();
        // A logged-out tap on the comment button asks the user to log in.
        assertTrue(texts(dialog()).contains("你还没有登录,是否登录?"));

        LoginActivity login = launch(LoginActivity.class, null);
        // A QQ login completes the login, but the account has no bound phone.
        login.findViewById(R.id.ivQQ).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SPUserDate.isLogin();
            }
        });
        fresh.findViewById(R.id.tvComment).performClick();
        idle();
        assertTrue(texts(dialog()).contains("您尚未绑定手机"));
        // A user without a bound phone gets a prompt, and the comment dialog never opens.
        assertNull(comments(details).findFragmentByTag("inputCommentDialog"));
    }

    @Test
    public void aFailedLoadMoreOfAReplaysCommentsAsksForTheSamePageAgain() {
        // Ten more top-level comments, so the comments need more than one page.
        for (int i = 0; i < 10; i++) {
            State.Comment c = new State.Comment();
            c.id = "90" + i;
            c.comment_id = "0";
            c.compose_type = "4";
            c.compose_id = "7001";
            c.user_id = "2";
            c.content = "第" + i + "条";
            c.at = System.currentTimeMillis() / 1000 - 60;
            server.state.comments.add(c);
        }
        VideotapeDetailsActivity details = details("7001");
        waitText(details.findViewById(R.id.viewTabType), "评论(12)");
        clickText(details.findViewById(R.id.viewTabType), "评论(12)");
        View fresh = list(details, false).getView();
        ListView list = fresh.findViewById(R.id.lvData);
        assertEquals(10, list.getAdapter().getCount());
        // After the retry the list holds 11 rows, the same count that a load without a failure
        // gives.
        loadMoreAfterAFailure(fresh);
        assertEquals(11, list.getAdapter().getCount());
    }

    @Test
    public void aReplayTabPageThatFailsToLoadKeepsSayingSoWhenTheLoadEnds() {
        WebView web = infoPage();
        // An error on the tab's own URL arrives before progress reaches 100.
        shadowOf(web).getWebViewClient().onReceivedError(web, webRequest(server.baseUrl() + "page/lx/7006/info", true), refused());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        View error = ((View) web.getParent()).findViewById(R.id.errorLayout);
        // The error layout must stay visible after the load ends.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(texts(error).contains(app().getString(R.string.no_data)));
    }

    @Test
    public void aPictureThatFailsOnALoadedReplayTabPageLeavesThePageShown() {
        WebView web = infoPage();
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // The error concerns a picture and comes after the page has fully loaded, so the error
        // layout stays hidden.
        shadowOf(web).getWebViewClient().onReceivedError(web, webRequest(server.baseUrl() + "img/red.png", false), refused());
        assertEquals(View.GONE, ((View) web.getParent()).findViewById(R.id.errorLayout).getVisibility());
    }

    /** The web view of the replay's server tab 赛况. */
    private WebView infoPage() {
        VideotapeDetailsActivity details = details("7006");
        clickText(details.findViewById(R.id.viewTabType), "赛况");
        return fragment(details, WebFragment.class).getView().findViewById(R.id.wvDetails);
    }

    private void twelveMoreReplays() {
        // The new replays copy the time of 7002 so that they fall in its date group. Their ids run
        // from "710" to "7111", and the home score equals i.
        State.Replay first = replay("7002");
        for (int i = 0; i < 12; i++) {
            State.Replay r = new State.Replay();
            r.id = "71" + i;
            r.league = "3";
            r.home = "301";
            r.visit = "302";
            r.at = first.at;
            r.home_score = "" + i;
            r.visit_score = "0";
            server.state.replays.add(r);
        }
    }

    /** Sends a held request on a thread of its own, then lets the screen take its answer. */
    private static void answer(Runnable request) {
        // The held request runs on a thread of its own, and the join waits for its network call
        // before idle delivers the answer on the main looper.
        Thread t = new Thread(request);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    private void replayTab() {
        // The replay tab is the fourth tab.
        mainTab(R.id.llTab4, 4);
    }

    private VideotapeDetailsActivity details(String id) {
        final VideotapeDetailsActivity details = launch(VideotapeDetailsActivity.class,
                new Intent(app(), VideotapeDetailsActivity.class).putExtra("id", id));
        // The score gains "-" only after the replay's data has been shown.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(details, R.id.tvScore).contains("-");
            }
        });
        return details;
    }

    private VideotapeCommentListFragment list(final VideotapeDetailsActivity details, final boolean hot) {
        // The array lets the callback hand back its result. Only a list that has its view and at
        // least one row counts.
        final VideotapeCommentListFragment[] found = new VideotapeCommentListFragment[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : comments(details).getFragments())
                    if (f instanceof VideotapeCommentListFragment && f.getArguments().getBoolean("isHot") == hot && f.getView() != null
                            && f.getView().<ListView>findViewById(R.id.lvData).getAdapter().getCount() > 0)
                        found[0] = (VideotapeCommentListFragment) f;
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The comment page's own manager, which holds its two lists and their input dialog. */
    private static FragmentManager comments(VideotapeDetailsActivity details) {
        return fragment(details, VideotapeCommentFragment.class).getChildFragmentManager();
    }

    private String send(VideotapeDetailsActivity details, String text) {
        // Lets the dialog come up before it is used.
        idle();
        DialogFragment input = (DialogFragment) comments(details).findFragmentByTag("inputCommentDialog");
        EditText box = input.getDialog().findViewById(R.id.etComment);
        box.setText(text);
        input.getDialog().findViewById(R.id.tvSend).performClick();
        // The hint shows who the comment is answering, so the caller checks it.
        return box.getHint().toString();
    }

    private void assertComment(String root, String replyType, String to, String content) {
        // Checks the last comment that the server stored.
        State.Comment c = server.state.comments.get(server.state.comments.size() - 1);
        assertEquals(content, c.content);
        // null fields print as "null", so a top-level comment is expected as "4/7001/0/null/null".
        assertEquals("4/7001/" + root + "/" + replyType + "/" + to, c.compose_type + "/" + c.compose_id + "/" + c.comment_id + "/" + c.reply_type + "/" + c.to_userid);
    }

    private State.Replay replay(String id) {
        return server.state.replay(id);
    }
}
