/*
 * Drives the home tab of MainActivity against the test server's state, then checks what the user
 * sees and where taps lead. Each test starts with openFeed, which sets main and returns the first
 * label page's list. page, feed and row all read main, so they work only after a launch. page(id)
 * reaches a label page through the home tab fragment's child FragmentManager, so a page is found
 * only once the pager has created it. Tests change server.state between steps and check adapter
 * counts, row texts, started intents, toasts, the VideoPlayUtil player and values saved through
 * SPUtils.
 */
package cc.raldebex.raldebex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import cc.raldebex.raldebex.activity.ArticleDetailsActivity;
import cc.raldebex.raldebex.activity.ChoiceLabelActivity;
import cc.raldebex.raldebex.activity.LiveVideoWebActivity;
import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.activity.MatchDetailsActivity;
import cc.raldebex.raldebex.activity.VideoDetailsActivity;
import cc.raldebex.raldebex.activity.VideotapeDetailsActivity;
import cc.raldebex.raldebex.model.ArticleInfo;
import cc.raldebex.raldebex.model.Banner;
import cc.raldebex.raldebex.model.MatchInfo;
import cc.raldebex.raldebex.util.VideoPlayUtil;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The home feed (H1-H5): label pages, banners, the hot-match strip, inline video and the label editor. */
public class HomeTest extends AppTest {

    /**
     * Set by openFeed or by a test's own launch; every page lookup goes through it.
     */
    private MainActivity main;

    private ListView openFeed() {
        main = launch(MainActivity.class, null);
        // Both waits are needed. The header text shows the feed has loaded and the NBA text shows
        // the label tabs have, and only then is the list on page 0 ready to read.
        waitText(main.getWindow().getDecorView(), "热门比赛");
        waitText(main.findViewById(R.id.viewTabType), "NBA");
        return feed();
    }

    private ListView feed() {
        return (ListView) page().findViewById(R.id.lvData);
    }

    private View page() {
        return page(0);
    }

    /** The home tab's label page of the given id. */
    private View page(int id) {
        // The tag is the form FragmentPagerAdapter gives its pages: "android:switcher:" plus the
        // pager's view id and the item id. So id is the adapter's item id, not the pager position;
        // position 3 is looked up later as id 21.
        return main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment1").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.ViewPager + ":" + id).getView();
    }

    /**
     * setSelection scrolls so the row is laid out. A ListView keeps only visible rows as children,
     * so the child index is the position minus the first visible one: position 5 with row 3 first
     * visible gives child 2.
     */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        pass(1000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Walks the subtree depth first and keeps every view whose tag is an instance of type. A
     * matching view that is itself a group is still searched, so a nested match is listed after
     * its parent.
     */
    private static List<View> tagged(ViewGroup g, Class<?> type) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (type.isInstance(v.getTag())) out.add(v);
            if (v instanceof ViewGroup) out.addAll(tagged((ViewGroup) v, type));
        }
        return out;
    }

    @Test
    public void feedShowsBannersHotMatchesArticlesAndPages() {
        final ListView list = openFeed();
        String shown = texts(list);
        assertTrue(shown, shown.contains("正在直播：湖人 vs 勇士"));
        assertTrue(shown, shown.matches("(?s).*今日共有\\d+场热门比赛.*"));
        assertTrue(shown, shown.contains("阿森纳0-0闷平利物浦"));
        // The first load gives 12 adapter rows, and one load more brings 16, so each further page
        // adds 4 rows with this data.
        assertEquals(12, list.getAdapter().getCount());

        ((RefreshLayout) page().findViewById(R.id.viewRefreshLayout)).autoLoadMore();
        // Each poll calls pass(1000) before checking, giving the load started by autoLoadMore time
        // to finish.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                pass(1000);
                return list.getAdapter().getCount() == 16;
            }
        });

        // An article timed 60 seconds after now, in seconds since the epoch, is added to the
        // server's list so a refresh has something new to bring; it is expected at row 2.
        State.Item fresh = new State.Item();
        fresh.id = "3100";
        fresh.title = "新赛季揭幕战前瞻";
        fresh.sport = "1";
        fresh.tags = new ArrayList<>();
        fresh.at = System.currentTimeMillis() / 1000 + 60;
        server.state.articles.add(fresh);
        row(list, 0);
        ((RefreshLayout) page().findViewById(R.id.viewRefreshLayout)).autoRefresh();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                pass(1000);
                // Dropping back to 12 rows shows the refresh replaced the loaded-more rows instead
                // of adding to them.
                return list.getAdapter().getCount() == 12 && texts(row(list, 2)).contains("新赛季揭幕战前瞻");
            }
        });

        ((ViewPager) main.findViewById(R.id.ViewPager)).setCurrentItem(3);
        pass(1000);
        // Pager position 3 holds the page with item id 21.
        final ListView league = page(21).findViewById(R.id.lvData);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return league.getAdapter().getCount() == 6;
            }
        });
        String items = "";
        // Rows 2 to 5 are built straight from the adapter, which works for rows off screen. This
        // label page must hold the 曼联对阵切尔西 article and no row mentioning 湖人.
        for (int i = 2; i < 6; i++) items += texts(league.getAdapter().getView(i, null, league));
        assertTrue(items, items.contains("曼联对阵切尔西") && !items.contains("湖人"));
    }

    @Test
    public void aFailedLoadMoreAsksForTheSamePageAgain() {
        ListView list = openFeed();
        // After the helper's failed load and retry, exactly one page of 4 rows must have been
        // added to the 12.
        loadMoreAfterAFailure(page());
        assertEquals(16, list.getAdapter().getCount());
    }

    @Test
    public void aFailedRefreshLeavesTheNextLoadMoreWorking() {
        ListView list = openFeed();
        RefreshLayout refresh = page().findViewById(R.id.viewRefreshLayout);
        // With the network off the refresh fails; the load more after it must still add its single
        // page of 4.
        network(false);
        refresh(refresh);
        network(true);
        loadMore(refresh);
        assertEquals(16, list.getAdapter().getCount());
    }

    @Test
    public void feedErrorShowsRetryThatReloads() {
        // Clearing the banners makes the feed load fail so the error text shows. server.reset
        // restores the data before the retry, and the error layout must be gone once the hot-match
        // text appears.
        server.state.banners = null;
        main = launch(MainActivity.class, null);
        waitText(main.getWindow().getDecorView(), main.getString(R.string.data_net_error));
        server.reset();
        clickText(page(), "重新加载");
        waitText(page(), "热门比赛");
        assertEquals(View.GONE, page().findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void bannerOpensTheScreenOfItsType() {
        ListView list = openFeed();
        // Indexed by banner type minus one: type "3" opens screens[2], MatchDetailsActivity.
        Class<?>[] screens = {ArticleDetailsActivity.class, VideoDetailsActivity.class, MatchDetailsActivity.class,
                VideotapeDetailsActivity.class, LiveVideoWebActivity.class};
        List<String> seen = new ArrayList<>();
        for (View page : tagged((ViewGroup) row(list, 0).findViewById(R.id.viewPager), Banner.class)) {
            Banner b = (Banner) page.getTag();
            // Only the first banner of each type is tapped, so each screen is checked once; the
            // closing assertion needs all five types among the banners.
            if (seen.contains(b.type)) continue;
            seen.add(b.type);
            page.performClick();
            Intent intent = started(screens[Integer.parseInt(b.type) - 1]);
            // Type "5" must pass the server's "page/promo" address as "url"; the other types pass
            // the banner id as "id".
            assertEquals("5".equals(b.type) ? server.baseUrl() + "page/promo" : b.id, intent.getStringExtra("5".equals(b.type) ? "url" : "id"));
        }
        assertEquals(5, seen.size());
    }

    @Test
    public void hotMatchCardOpensTheMatchAndTheCountLeadsToHotMatches() {
        ListView list = openFeed();
        // Row 1 is the hot-match strip; its first MatchInfo-tagged card must open the match by its
        // zhibo_id.
        View strip = row(list, 1);
        View card = tagged((ViewGroup) strip, MatchInfo.class).get(0);
        card.performClick();
        assertEquals(((MatchInfo) card.getTag()).zhibo_id, started(MatchDetailsActivity.class).getStringExtra("id"));

        // Tapping the count must switch to the match tab, hide the home tab and select page 2 of
        // the match pager.
        strip.findViewById(R.id.tvHotMatchNum).performClick();
        idle();
        Fragment matches = main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment2");
        assertTrue(matches.isVisible());
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment1").isVisible());
        assertEquals(2, ((ViewPager) matches.getView().findViewById(R.id.mMatchViewPager)).getCurrentItem());
    }

    /**
     * Scans down from the row after after, scrolling each time, until a row's ArticleInfo has type
     * "2", and returns that row scrolled into view; a later video row must exist.
     */
    private View videoRow(ListView list, int after) {
        int position = after + 1;
        while (!"2".equals(((ArticleInfo) row(list, position).getTag()).type)) position++;
        return row(list, position);
    }

    @Test
    public void listVideoPlaysInlineGoesFullScreenAndHandsOverWhenTapped() {
        ListView list = openFeed();
        View row = videoRow(list, 1), video = page().findViewById(R.id.rlVideo);
        row.findViewById(R.id.ivImage).performClick();
        // The tap first shows the mobile-data prompt, as the next test checks; confirming it
        // starts playback of the row's video_url.
        clickText(video, "继续播放");
        pass(1000);
        assertEquals(View.VISIBLE, video.getVisibility());
        VideoPlayUtil player = VideoPlayUtil.getInstance();
        assertTrue(player.isPlaying());
        String url = ((ArticleInfo) row.getTag()).video_url;
        assertEquals(url, player.getDataSource());

        clickText(video, "全屏");
        // Full screen turns the activity to landscape and hides the bottom menu and title. The
        // back icon turns it back, and playback must carry on.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertEquals(View.GONE, main.findViewById(R.id.rlBottomMenu).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.flTitle).getVisibility());
        page().findViewById(R.id.ivBackVideo).performClick();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlBottomMenu).getVisibility());
        assertTrue(player.isPlaying());

        // Tapping the row itself hands the same video to the details screen by url and id.
        row.performClick();
        Intent details = started(VideoDetailsActivity.class);
        assertEquals(url, details.getStringExtra("url"));
        assertEquals(((ArticleInfo) row.getTag()).id, details.getStringExtra("id"));
    }

    @Test
    public void mobileDataAsksOnceBeforePlaying() {
        ListView list = openFeed();
        View row = videoRow(list, 1), video = page().findViewById(R.id.rlVideo);
        row.findViewById(R.id.ivImage).performClick();
        // The first tap only shows the prompt. Cancelling must hide the player area, leave nothing
        // playing and raise no video error toast.
        assertTrue(texts(video).contains("当前为移动网络，继续播放将消耗流量"));
        clickText(video, "取消");
        pass(1000);
        assertEquals(View.GONE, video.getVisibility());
        assertFalse(VideoPlayUtil.getInstance().isPlaying());
        assertNotEquals(main.getString(R.string.video_error), ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.ivImage).performClick();
        clickText(video, "继续播放");
        pass(1000);
        assertTrue(VideoPlayUtil.getInstance().isPlaying());
        // The search for the next video row starts from the first row's current position, since
        // scrolling may have moved it. Tapping that row must play at once with a toast instead of
        // the prompt, so the prompt comes up only once.
        row = videoRow(list, list.getPositionForView(row));
        row.findViewById(R.id.ivImage).performClick();
        pass(1000);
        assertEquals("正在使用流量播放", ShadowToast.getTextOfLatestToast());
        assertEquals(((ArticleInfo) row.getTag()).video_url, VideoPlayUtil.getInstance().getDataSource());
        assertTrue(VideoPlayUtil.getInstance().isPlaying());
    }

    /**
     * Each chip's text ends with " | " in texts, so a chip matches when its text is exactly name
     * plus that separator; otherwise the error lists every chip.
     */
    private static View chip(ViewGroup flow, String name) {
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (texts(flow.getChildAt(i)).equals(name + " | ")) return flow.getChildAt(i);
        }
        throw new AssertionError("no chip " + name + " in " + texts(flow));
    }

    /**
     * The event sits at the centre of at, using at's position within its parent, so at must be a
     * direct child of v, as a chip is of its flow layout.
     */
    private static void touch(View v, int action, View at) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, at.getX() + at.getWidth() / 2f, at.getY() + at.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        pass(1000);
    }

    @Test
    public void labelEditorMovesReordersAndSavesTabsAndSport() throws Exception {
        openFeed();
        main.findViewById(R.id.ivFilter).performClick();
        ChoiceLabelActivity editor = next(ChoiceLabelActivity.class);
        ViewGroup selected = editor.findViewById(R.id.flSelectedLayout), other = editor.findViewById(R.id.flNotSelectedLayout);
        assertEquals("推荐 | NBA | CBA | 英超 | 西甲 | 网球 | 集锦 | 深度 | ", texts(selected));
        chip(selected, "CBA").performClick();
        chip(selected, "集锦").performClick();
        chip(other, "集锦").performClick();
        pass(1000);
        // CBA and 集锦 leave the selected chips. Tapping 集锦 among the others moves it back to the
        // end of the selected ones, leaving only CBA outside.
        assertEquals("CBA | ", texts(other));

        View from = chip(selected, "西甲"), to = chip(selected, "NBA");
        touch(selected, MotionEvent.ACTION_DOWN, from);
        // A real sleep past the long-press timeout sits between the down and the first move, so
        // the press is held long enough to start a drag.
        Thread.sleep(ViewConfiguration.getLongPressTimeout() + 100);
        touch(selected, MotionEvent.ACTION_MOVE, from);
        touch(selected, MotionEvent.ACTION_MOVE, from);
        touch(selected, MotionEvent.ACTION_MOVE, to);
        touch(selected, MotionEvent.ACTION_UP, to);
        pass(1000);
        // Before the drag the order is 推荐, NBA, 英超, 西甲, 网球, 深度, 集锦. Dropping 西甲 on NBA puts it in
        // NBA's place and shifts NBA one to the right.
        assertEquals("推荐 | 西甲 | NBA | 英超 | 网球 | 深度 | 集锦 | ", texts(selected));

        editor.findViewById(R.id.rbtnFootball).performClick();
        editor.findViewById(R.id.tvRitht).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        assertEquals(1, SPUtils.instance().getInt("RecommendType", 0));
        idle();
        // Choosing football saved RecommendType 1, and after idle the main tab row must show the
        // order expected here.
        assertEquals("推荐 | 西甲 | NBA | 英超 | 网球 | 深度 | ", texts(main.findViewById(R.id.viewTabType)));
    }

    @Test
    public void labelEditorBackThenExitSavesNothing() {
        openFeed();
        // The stored labels are read before editing, so the check after exiting compares against
        // them, or against null if none were saved.
        String labels = SPUtils.instance().getString("listLable", null);
        main.findViewById(R.id.ivFilter).performClick();
        ChoiceLabelActivity editor = next(ChoiceLabelActivity.class);
        chip((ViewGroup) editor.findViewById(R.id.flSelectedLayout), "NBA").performClick();
        editor.findViewById(R.id.rbtnBasketball).performClick();
        // Back with unsaved changes asks whether to save. Choosing 退出 must finish the editor and
        // leave the labels, the sport (0 by default) and the NBA tab as they were.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(texts(dialog()).contains("是否保存刚刚定制的数据？"));
        clickText(dialog(), "退出");
        assertTrue(editor.isFinishing());
        assertEquals(labels, SPUtils.instance().getString("listLable", null));
        assertEquals(0, SPUtils.instance().getInt("RecommendType", 0));
        assertTrue(texts(main.findViewById(R.id.viewTabType)).contains("NBA"));
    }
}
