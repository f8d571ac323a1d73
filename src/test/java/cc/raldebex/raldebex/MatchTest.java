/*
 * Robolectric tests that drive the match tab of MainActivity, the team details screen and the data
 * screen, and check what they show against the server's state. Most tests first change
 * `server.state`, such as matches, follows, tabs or bookings, then launch or log in. They wait
 * until the adapters render the expected rows and then click. Rows are built fresh from each
 * ListView's adapter with `row`, `rows` and `waitRows` from MatchTestBase, so assertions read the
 * adapter's current data rather than views on screen. Pages of the match tab are found in its
 * child fragment manager by class and by their "type" argument: "-1" is followed teams, "0" is all
 * matches, and "1" to "4" are the category tabs.
 */
package cc.raldebex.raldebex;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cc.raldebex.raldebex.activity.DataActivity;
import cc.raldebex.raldebex.activity.LiveVideoWebActivity;
import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.activity.MatchDetailsActivity;
import cc.raldebex.raldebex.activity.TeamDetailsActivity;
import cc.raldebex.raldebex.activity.user.AddConcernActivity;
import cc.raldebex.raldebex.application.MainApplication;
import cc.raldebex.raldebex.fragment.MatchListFragment;
import cc.raldebex.raldebex.fragment.MatchTVFragment;
import cc.raldebex.raldebex.fragment.TeamArticleListFragment;
import cc.raldebex.raldebex.fragment.TeamMatchListFragment;
import cc.raldebex.raldebex.fragment.TeamVideoListFragment;
import cc.raldebex.raldebex.fragment.TeamVideotapeListFragment;
import cc.raldebex.raldebex.fragment.WebFragment;
import cc.raldebex.raldebex.model.TeamInfo;
import cc.raldebex.raldebex.util.TimeUtil;

import com.google.gson.Gson;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The match schedule, its followed-teams page, bookings from rows, TV, data pages and the team page (M1-M5, M12). */
public class MatchTest extends MatchTestBase {

    /**
     * The two matches the schedule tests search for, written as their team names appear together
     * in a rendered row's text.
     */
    private static final String CHELSEA_ARSENAL = "切尔西 | 阿森纳", LAKERS_WARRIORS = "湖人 | 勇士";

    /**
     * Covers the first page of all matches: live score, a bookable upcoming match, day headers on
     * the first ten rows, and the two screens that clicks open.
     */
    @Test
    public void scheduleShowsDaysLiveScoresAndBookingsAndOpensMatchAndData() {
        MainActivity main = matches();
        final ListView lv = list(page(main, MatchListFragment.class, "0"));
        // The match tab's pager must open on item 1, not item 0.
        assertEquals(1, ((ViewPager) tabs(main).getRootView().findViewById(R.id.mMatchViewPager)).getCurrentItem());
        waitRows(lv, LAKERS_WARRIORS);
        // A live match's time cell shows "VS" until its score arrives, so the score assertion
        // below waits for that text to change.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"VS".equals(text(row(lv, LAKERS_WARRIORS), R.id.tvMatchTime1));
            }
        });
        State.Match live = server.state.match("1001");
        // `scores` accepts the score for now or for a minute ago, so a feed tick between load and
        // assertion still passes.
        assertTrue(scores(live).contains(text(row(lv, LAKERS_WARRIORS), R.id.tvMatchTime1)));
        View upcoming = row(lv, CHELSEA_ARSENAL);
        assertEquals("预约", text(upcoming, R.id.tvMatchStatus1));
        // `at` is in seconds and TimeUtil takes a millisecond string, so "000" is appended;
        // 1700000000 becomes "1700000000000".
        assertEquals(TimeUtil.getTime(server.state.match("1009").at + "000"), text(upcoming, R.id.tvMatchTime1));
        // The adapter's expected order comes from the server's matches sorted by start time; only
        // the first ten are checked, the size of one page.
        List<State.Match> sorted = new ArrayList<>(server.state.matches);
        Collections.sort(sorted, new Comparator<State.Match>() {
            @Override
            public int compare(State.Match a, State.Match b) {
                return Long.compare(a.at, b.at);
            }
        });
        for (int i = 0; i < 10; i++) {
            String at = sorted.get(i).at + "000";
            // A day header shows on row 0 and on any row whose day of year differs from the row
            // before it; two rows on the same day share one header.
            boolean newDay = i == 0 || TimeUtil.getDayOfYear(at) != TimeUtil.getDayOfYear(sorted.get(i - 1).at + "000");
            // A null convertView makes the adapter build a new row, so the header visibility comes
            // from binding position i alone.
            TextView date = lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvDate);
            assertEquals(newDay, date.getVisibility() == View.VISIBLE);
            if (newDay)
                assertEquals(TimeUtil.getDate(at), date.getText().toString());
        }

        // Tapping the info area of the live row opens the details screen for match 1001; the data
        // icon on the main screen opens DataActivity.
        row(lv, LAKERS_WARRIORS).findViewById(R.id.rlMatchInfo).performClick();
        assertEquals("1001", started(MatchDetailsActivity.class).getStringExtra("id"));
        main.findViewById(R.id.ivData).performClick();
        started(DataActivity.class);
    }

    /**
     * Each entry gives a tab label, its page's "type" argument, a team that must appear and a team
     * that must not appear, so the football tab ("2") shows 曼联 but no 湖人.
     */
    @Test
    public void eachCategoryTabListsOnlyItsMatches() {
        MainActivity main = matches();
        String[][] tabs = {{"热门", "4", "湖人", "广东宏远"}, {"篮球", "1", "广东宏远", "曼联"}, {"足球", "2", "曼联", "湖人"}, {"其他", "3", "德约科维奇", "湖人"}};
        for (String[] tab : tabs) {
            clickText(tabs(main), tab[0]);
            ListView lv = list(page(main, MatchListFragment.class, tab[1]));
            waitRows(lv, tab[2]);
            assertFalse(tab[0], rows(lv).contains(tab[3]));
        }
    }

    @Test
    public void backToTopShowsPastTenRowsAndHidesAfterThreeSeconds() {
        // Six more league "3" matches, ids "1020" to "1025" with score ids "91020" to "91025".
        // They start four days from now (345600 s), one hour apart, giving the list enough rows
        // for a second page.
        for (int i = 0; i < 6; i++) {
            State.Match m = new State.Match();
            m.id = "102" + i;
            m.score_id = "9" + m.id;
            m.league = "3";
            m.home = "301";
            m.visit = "304";
            m.at = System.currentTimeMillis() / 1000 + 86400 * 4 + i * 3600;
            server.state.matches.add(m);
        }
        MainActivity main = matches();
        MatchListFragment all = page(main, MatchListFragment.class, "0");
        final ListView lv = list(all);
        waitRows(lv, LAKERS_WARRIORS);
        final RefreshLayout refresh = (RefreshLayout) all.getView().findViewById(R.id.viewRefreshLayout);
        // Loading more is finished only when all twenty rows are in and the refresh layout is back
        // to None; a count alone could match while the footer is still loading.
        refresh.autoLoadMore();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                pass(100);
                return lv.getAdapter().getCount() == 20 && refresh.getState() == RefreshState.None;
            }
        });
        View top = all.getView().findViewById(R.id.tvBackTop);
        TextView day = all.getView().findViewById(R.id.tvDataLayout);
        // Scrolling to row 15 shows the back-to-top button, and the floating day label must read
        // the date of match 1021.
        lv.setSelection(15);
        pass(100);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(TimeUtil.getDate(server.state.match("1021").at + "000"), day.getText().toString());
        // The button hides itself after three seconds without further scrolling.
        pass(3000);
        assertEquals(View.GONE, top.getVisibility());
        // Scroll again so the button has something to act on; tapping it returns to position 0 and
        // hides it again.
        lv.setSelection(16);
        pass(100);
        top.performClick();
        pass(100);
        assertEquals(0, lv.getFirstVisiblePosition());
        assertEquals(View.GONE, top.getVisibility());
    }

    @Test
    public void followedTabAsksToFollowThenListsAndFiltersFollowedTeams() {
        // Logged in but following nobody, the followed page shows its empty prompt, and its button
        // starts AddConcernActivity for a result.
        login();
        MainActivity main = matches();
        MatchListFragment followed = page(main, MatchListFragment.class, "-1");
        View root = followed.getView();
        waitText(root, "您暂未关注任何球队");
        clickText(root, "前往关注");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddConcernActivity.class.getName(), asked.intent.getComponent().getClassName());

        // The follows are set on the server before the result is delivered, so the reload that
        // RESULT_OK triggers fetches matches of teams 101 and 301 only.
        server.state.users.get("1").follows.put("1", new LinkedHashSet<>(Arrays.asList("101", "301")));
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        final ListView lv = list(followed);
        waitRows(lv, LAKERS_WARRIORS);
        assertTrue(rows(lv).contains("曼联 | 切尔西"));
        assertFalse(rows(lv).contains("广东宏远"));

        // The filter icon opens a dialog listing "全部" and the followed teams; picking 曼联 must drop
        // the 湖人 rows and keep 曼联's.
        root.findViewById(R.id.ivScreen).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(dialog()).contains("全部 | 湖人 | 曼联");
            }
        });
        clickItem(dialog(), "曼联");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                pass(100);
                return !rows(lv).contains("湖人");
            }
        });
        assertTrue(rows(lv).contains("曼联 | 切尔西"));
        // The tab strip must not carry a "关注" label.
        assertFalse(texts(tabs(main)).contains("关注"));
    }

    @Test
    public void followedTabLoggedOutAsksToFollowBehindTheLoginGate() {
        MainActivity main = matches();
        View root = page(main, MatchListFragment.class, "-1").getView();
        waitText(root, "您暂未关注任何球队");
        clickText(root, "前往关注");
        assertTrue(texts(dialog()).contains("你还没有登录,是否登录?"));
        // Drains every started-for-result intent; any that name a component must not target
        // AddConcernActivity, so the prompt goes no further than the login question.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; )
            assertTrue(r.intent.getComponent() == null || !r.intent.getComponent().getClassName().equals(AddConcernActivity.class.getName()));
    }

    @Test
    public void aFailedLoadMoreOfMatchesAsksForTheSamePageAgain() {
        MatchListFragment all = page(matches(), MatchListFragment.class, "0");
        waitRows(list(all), LAKERS_WARRIORS);
        loadMoreAfterAFailure(all.getView());
        // After the retry the list holds every server match once, so the failed page was neither
        // skipped nor added twice.
        assertEquals(server.state.matches.size(), list(all).getAdapter().getCount());
    }

    @Test
    public void loggingInReloadsTheScheduleFromItsFirstPage() {
        MatchListFragment all = page(matches(), MatchListFragment.class, "0");
        final ListView lv = list(all);
        waitRows(lv, LAKERS_WARRIORS);
        // An extra match that started 50 hours ago (3000 × 60 s), added after the first load so
        // only a reload can show it.
        State.Match early = new State.Match();
        early.id = "1020";
        early.score_id = "91020";
        early.league = "3";
        early.home = "303";
        early.visit = "301";
        early.at = System.currentTimeMillis() / 1000 - 3000 * 60;
        server.state.matches.add(early);
        login();
        // The wait also stops on any count other than ten, so a reload that appends instead of
        // replacing fails the assertion below rather than timing out.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getAdapter().getCount() != 10 || rows(lv).contains("阿森纳 | 曼联");
            }
        });
        assertEquals(10, lv.getAdapter().getCount());
        assertTrue(rows(lv).contains("阿森纳 | 曼联"));
    }

    @Test
    public void unfollowingEveryTeamEmptiesTheFollowedListOnRefresh() {
        // One followed team; clearing it on the server and then refreshing must bring back the
        // empty prompt and leave no rows.
        server.state.users.get("1").follows.put("1", new LinkedHashSet<>(Arrays.asList("101")));
        login();
        MatchListFragment followed = page(matches(), MatchListFragment.class, "-1");
        ListView lv = list(followed);
        waitRows(lv, LAKERS_WARRIORS);
        server.state.users.get("1").follows.get("1").clear();
        ((RefreshLayout) followed.getView().findViewById(R.id.viewRefreshLayout)).autoRefresh();
        waitText(followed.getView(), "您暂未关注任何球队");
        // Three more seconds pass before the count is read, so a late reply that refills the list
        // would also fail the test.
        pass(3000);
        assertEquals(0, lv.getCount());
    }

    @Test
    public void bookingFromARowThenCancellingIt() {
        // Tapping the status cell of match 1009 books it. The server stores the booking for user
        // "1", and the app keeps the same booking id in `mapOrder` under the match id. The row is
        // built again to read the new label.
        login();
        MainActivity main = matches();
        ListView lv = list(page(main, MatchListFragment.class, "0"));
        waitRows(lv, CHELSEA_ARSENAL);
        row(lv, CHELSEA_ARSENAL).findViewById(R.id.tvMatchStatus1).performClick();
        waitForToast("预约成功");
        assertEquals(1, server.state.bookings.size());
        assertEquals("1", server.state.bookings.get(0).user_id);
        assertEquals("1009", server.state.bookings.get(0).zhibo_id);
        assertEquals(server.state.bookings.get(0).id, ((MainApplication) app()).mapOrder.get("1009").id);
        assertEquals("已预约", text(row(lv, CHELSEA_ARSENAL), R.id.tvMatchStatus1));

        // A second tap on the same cell cancels the booking: the server list empties, `isBooking`
        // turns false and the label reverts.
        row(lv, CHELSEA_ARSENAL).findViewById(R.id.tvMatchStatus1).performClick();
        waitForToast("取消预约成功");
        assertTrue(server.state.bookings.isEmpty());
        assertFalse(((MainApplication) app()).isBooking("1009"));
        assertEquals("预约", text(row(lv, CHELSEA_ARSENAL), R.id.tvMatchStatus1));
    }

    @Test
    public void bookingARowLoggedOutAsksToLogInAndBooksNothing() {
        // Logged out, the same tap only asks to log in; the label and the server's bookings stay
        // unchanged.
        MainActivity main = matches();
        ListView lv = list(page(main, MatchListFragment.class, "0"));
        waitRows(lv, CHELSEA_ARSENAL);
        row(lv, CHELSEA_ARSENAL).findViewById(R.id.tvMatchStatus1).performClick();
        assertTrue(texts(dialog()).contains("你还没有登录,是否登录?"));
        assertEquals("预约", text(row(lv, CHELSEA_ARSENAL), R.id.tvMatchStatus1));
        assertTrue(server.state.bookings.isEmpty());
    }

    @Test
    public void tvTilesOpenTheirChannelInTheWebPlayer() {
        MainActivity main = matches();
        clickText(tabs(main), "TV");
        final ListView lv = list(page(main, MatchTVFragment.class, null));
        // The tiles are loaded once the adapter count equals the number of server channels.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getAdapter().getCount() == server.state.tv.size();
            }
        });
        // Position 1 is the second tile, whose web player URL must end in "tv/2".
        lv.getAdapter().getView(1, null, lv).performClick();
        LiveVideoWebActivity web = next(LiveVideoWebActivity.class);
        assertEquals(server.baseUrl() + "tv/2", text(web.getWindow().getDecorView(), R.id.tvUrl));
    }

    @Test
    public void aFailedTvRefreshStopsTheRefreshAndKeepsTheTiles() {
        MainActivity main = matches();
        clickText(tabs(main), "TV");
        MatchTVFragment tv = page(main, MatchTVFragment.class, null);
        final ListView lv = list(tv);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getAdapter().getCount() == server.state.tv.size();
            }
        });
        // With the network off, a refresh must end without clearing the tiles that were already
        // loaded.
        network(false);
        refresh((RefreshLayout) tv.getView().findViewById(R.id.viewRefreshLayout));
        assertEquals(server.state.tv.size(), lv.getAdapter().getCount());
    }

    @Test
    public void dataPagesShowTheServersTabsAsWebPages() {
        DataActivity data = launch(DataActivity.class, null);
        View root = data.getWindow().getDecorView();
        waitText(root, "NBA | CBA | 英超 | 西甲");
        WebView page = null;
        // `page == null` keeps the first WebFragment found, the page of the first data tab.
        for (Fragment f : data.getSupportFragmentManager().getFragments())
            if (f instanceof WebFragment && page == null)
                page = f.getView().findViewById(R.id.wvDetails);
        assertEquals(server.baseUrl() + "page/data/1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void dataPageWithoutTabsShowsNoData() {
        // An empty tab list from the server must show the no-data text.
        server.state.data_tabs = new ArrayList<Map<String, String>>();
        DataActivity data = launch(DataActivity.class, null);
        waitText(data.getWindow().getDecorView(), data.getString(R.string.no_data));
    }

    @Test
    public void teamPageFollowsAndListsTheTeamsMatchesVideosArticlesAndReplays() {
        login();
        // The static flag is reset here, so the assertion after following proves that the follow
        // set it.
        MatchListFragment.isRefresh = false;
        TeamDetailsActivity team = launch(TeamDetailsActivity.class, teamIntent());
        View root = team.getWindow().getDecorView();
        waitText(root, "湖人");
        ListView matches = list(fragment(team, TeamMatchListFragment.class));
        waitRows(matches, LAKERS_WARRIORS);
        // The team's match list includes its other fixtures and no match of an unrelated team.
        assertTrue(rows(matches).contains("热火 | 湖人"));
        assertFalse(rows(matches).contains("曼联"));

        // The follow box reads "关注" until the server confirms, then "已关注"; team 101 is added to
        // and then removed from user "1"'s follows.
        CheckBox follow = team.findViewById(R.id.tvConcern);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        waitForToast("关注成功");
        assertEquals("已关注", follow.getText().toString());
        assertTrue(server.state.users.get("1").follows.get("1").contains("101"));
        assertTrue(MatchListFragment.isRefresh);
        follow.performClick();
        waitForToast("取消关注成功");
        assertFalse(server.state.users.get("1").follows.get("1").contains("101"));

        // Each tab label is paired with a text its list must show, and `types` holds the matching
        // fragment class at the same index.
        String[][] tabs = {{"视频", "湖人vs勇士 全场集锦"}, {"文章", "湖人力克勇士，詹姆斯砍下三双"}, {"录像", "115"}};
        Class<?>[] types = {TeamVideoListFragment.class, TeamArticleListFragment.class, TeamVideotapeListFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            clickText(team.findViewById(R.id.viewTabType), tabs[i][0]);
            waitRows(list((Fragment) fragment(team, types[i])), tabs[i][1]);
        }
    }

    @Test
    public void followingATeamLoggedOutAsksToLogInAndUnticks() {
        // Logged out, tapping follow only asks to log in: the box stays unchecked and no follows
        // are stored.
        TeamDetailsActivity team = launch(TeamDetailsActivity.class, teamIntent());
        CheckBox follow = team.findViewById(R.id.tvConcern);
        follow.performClick();
        assertTrue(texts(dialog()).contains("你还没有登录,是否登录?"));
        assertFalse(follow.isChecked());
        assertEquals("关注", follow.getText().toString());
        assertTrue(server.state.users.get("1").follows.isEmpty());
    }

    @Test
    public void teamInfoPassedInTheIntentFillsTheHeader() {
        TeamInfo info = new TeamInfo("101", null, "洛杉矶湖人");
        info.logo = server.baseUrl() + "img/red.png";
        // With the network off, the header can only be filled from the TeamInfo passed in the
        // intent.
        network(false);
        TeamDetailsActivity team = launch(TeamDetailsActivity.class, teamIntent().putExtra("teaminfo", info));
        assertEquals("洛杉矶湖人", text(team, R.id.tvTeamName));
    }

    @Test
    public void aFailedLoadMoreOfTheTeamsMatchesAsksForTheSamePageAgain() {
        // Each of these four tests launches a new team screen through the helper below and checks
        // the tab's full row count after the retry.
        assertEquals(12, teamRowsAfterAFailedLoadMore(null, TeamMatchListFragment.class));
    }

    @Test
    public void aFailedLoadMoreOfTheTeamsVideosAsksForTheSamePageAgain() {
        assertEquals(11, teamRowsAfterAFailedLoadMore("视频", TeamVideoListFragment.class));
    }

    @Test
    public void aFailedLoadMoreOfTheTeamsArticlesAsksForTheSamePageAgain() {
        assertEquals(11, teamRowsAfterAFailedLoadMore("文章", TeamArticleListFragment.class));
    }

    @Test
    public void aFailedLoadMoreOfTheTeamsReplaysAsksForTheSamePageAgain() {
        assertEquals(11, teamRowsAfterAFailedLoadMore("录像", TeamVideotapeListFragment.class));
    }

    /** Ten more matches, videos, articles and replays of the team; the tab's rows after a failed load-more and its retry. */
    private int teamRowsAfterAFailedLoadMore(String tab, Class<? extends Fragment> type) {
        // Ten copies of each seeded item with new ids ("190" to "199", and so on) push each list
        // past one page.
        for (int i = 0; i < 10; i++) {
            server.state.matches.add(copy(server.state.match("1001"), "19" + i));
            server.state.videos.add(copy(server.state.videos.get(0), "59" + i));
            server.state.articles.add(copy(server.state.articles.get(0), "39" + i));
            server.state.replays.add(copy(server.state.replay("7004"), "79" + i));
        }
        TeamDetailsActivity team = launch(TeamDetailsActivity.class, teamIntent());
        if (tab != null)
            clickText(team.findViewById(R.id.viewTabType), tab);
        final Fragment page = fragment(team, type);
        // Waits for the first page of ten before forcing the failed load-more and its retry.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(page).getAdapter().getCount() == 10;
            }
        });
        loadMoreAfterAFailure(page.getView());
        return list(page).getAdapter().getCount();
    }

    /**
     * Gson's result is typed by the seed's runtime class, so the cast to T is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends State.Entity> T copy(T seeded, String id) {
        T made = (T) new Gson().fromJson(new Gson().toJson(seeded), seeded.getClass());
        made.id = id;
        return made;
    }

    private static View tabs(MainActivity main) {
        // The match tab's tab strip, reached through the fragment that MainActivity adds under
        // this tag.
        return main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment2").getView().findViewById(R.id.viewTabType);
    }

    private Intent teamIntent() {
        // Opens team 101 with the name and type extras the team screen reads.
        return new Intent(app(), TeamDetailsActivity.class).putExtra("id", "101").putExtra("name", "湖人").putExtra("type", "1");
    }
}
