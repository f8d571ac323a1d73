/*
 * Drives the video tab, its label chooser and the video details page under Robolectric, checking
 * what they show against the test server's video records, which some tests change through
 * server.state. Rows, tags and related items are found by their visible text. row polls a list's
 * on-screen children for a title, and tap climbs to the nearest clickable ancestor. video and day
 * read server records to build expected strings. Playback is checked through the VideoPlayUtil
 * singleton, whose source Api names media/<id>.mp4.
 */
package cc.raldebex.raldebex;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cc.raldebex.raldebex.activity.ArticeRecommendListActivity;
import cc.raldebex.raldebex.activity.ChoiceLabelActivity;
import cc.raldebex.raldebex.activity.VideoDetailsActivity;
import cc.raldebex.raldebex.fragment.VideoListFragment;
import cc.raldebex.raldebex.util.VideoPlayUtil;
import cc.raldebex.raldebex.view.Video.NEMediaController;

import com.google.gson.Gson;
import com.netease.neliveplayer.sdk.NELivePlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Videos (V1-V3): the video tab's label pages, collecting and sharing from a row, the video's page. */
public class VideoTest extends MediaTestBase {

    @Before
    public void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void videoTabListsEachLabelPlaysInlineAndReloadsWhenTheSportChanges() {
        ListView list = videoTab();
        assertTrue(texts(list).contains("阿森纳vs利物浦 全场精华"));
        assertEquals(7, list.getAdapter().getCount());

        // The thumbnail plays the clip inline in the list's rlVideo, while a click on the row
        // itself opens VideoDetailsActivity, as the later tests do.
        row(list, "湖人vs勇士 全场集锦").findViewById(R.id.ivImage).performClick();
        // isPlaying can turn true only after the NELivePlayer stub has handled its queued PREPARED
        // message on the main looper, so the looper must be run before the check.
        idle();
        View player = page(VideoListFragment.class, null).getView().findViewById(R.id.rlVideo);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("湖人vs勇士 全场集锦", ((TextView) player.findViewById(R.id.tvVideoTitle)).getText().toString());
        assertTrue(VideoPlayUtil.getInstance().isPlaying());
        assertTrue(VideoPlayUtil.getInstance().getDataSource().endsWith("media/5001.mp4"));

        clickText(tab.findViewById(R.id.viewTabType), "NBA");
        assertEquals(View.GONE, player.getVisibility());
        final ListView nba = list(VideoListFragment.class, "nba");
        // Everything from the first "Pull" on is cut, so only the two NBA rows are compared, each
        // as title, labelled read count and labelled comment count.
        assertEquals("湖人vs勇士 全场集锦 | 阅读  | 52300 | 评论  | 1 | 凯尔特人三分雨 本周十佳球 | 阅读  | 18200 | 评论  | 0 | ",
                texts(nba).replaceAll("Pull.*", ""));
        clickText(tab.findViewById(R.id.viewTabType), "推荐");

        tab.findViewById(R.id.ivFilter).performClick();
        ChoiceLabelActivity choice = next(ChoiceLabelActivity.class);
        choice.findViewById(R.id.rbtnBasketball).performClick();
        clickText(choice.getWindow().getDecorView(), "完成");
        assertTrue(choice.isFinishing());
        // The chooser closes without Robolectric putting the main activity through pause and
        // resume, so both are called by hand to give it the lifecycle it gets on return.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the paused main looper by 200 ms, letting delayed reload work
                // run between checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                ListView l = list(VideoListFragment.class, null);
                return l.getAdapter().getCount() == 3 && !texts(l).contains("阿森纳");
            }
        });
    }

    @Test
    public void aFailedLoadMoreOfTheVideoTabAsksForTheSamePageAgain() {
        Gson gson = new Gson();
        for (int i = 0; i < 8; i++) {
            // The Gson round trip gives an independent copy of item 5001, so the new ids, "590" to
            // "597", leave the original untouched.
            State.Item more = gson.fromJson(gson.toJson(video("5001")), State.Item.class);
            more.id = "59" + i;
            server.state.videos.add(more);
        }
        final ListView list = videoTab();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 10;
            }
        });
        loadMoreAfterAFailure(page(VideoListFragment.class, null).getView());
        // 15 is the 7 rows of the first test plus the 8 copies: page 1 gave 10 and the retried
        // page 2 gives 5. Had the failure advanced the page counter, Api would answer page 3 with
        // an empty list and the count would stay at 10.
        assertEquals(15, list.getAdapter().getCount());
    }

    @Test
    public void collectAndShareFromARowAndTheRowFollowsTheVideoPage() {
        login();
        ListView list = videoTab();
        CheckBox box = row(list, "阿森纳vs利物浦 全场精华").findViewById(R.id.cbCollection);
        box.performClick();
        waitForToast("收藏成功");
        // Type "2" is the video kind in Api.follow.
        assertTrue(follows("2").contains("5004"));
        assertTrue(((CheckBox) row(list, "阿森纳vs利物浦 全场精华").findViewById(R.id.cbCollection)).isChecked());

        row(list, "阿森纳vs利物浦 全场精华").findViewById(R.id.ivShare).performClick();
        // The leading space is the share stub's separator between description and link, so an
        // empty description is expected; the link is the fen_url that Api builds as video/<id>.
        assertShared("阿森纳vs利物浦 全场精华", " " + server.baseUrl() + "video/5004");

        row(list, "阿森纳vs利物浦 全场精华").performClick();
        final VideoDetailsActivity details = next(VideoDetailsActivity.class);
        final CheckBox detailBox = details.findViewById(R.id.cbCollection);
        // The details box is polled because its collected state arrives after the page opens.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detailBox.isChecked();
            }
        });
        detailBox.performClick();
        waitForToast("取消收藏成功");
        assertFalse(follows("2").contains("5004"));
        details.finish();
        idle();
        assertFalse(((CheckBox) row(list, "阿森纳vs利物浦 全场精华").findViewById(R.id.cbCollection)).isChecked());
    }

    @Test
    public void collectingLoggedOutShowsTheLoginGateAndAFailedCollectReverts() {
        ListView list = videoTab();
        CheckBox box = row(list, "阿森纳vs利物浦 全场精华").findViewById(R.id.cbCollection);
        box.performClick();
        idle();
        assertTrue(texts(dialog()).contains("你还没有登录,是否登录?"));
        assertFalse(((CheckBox) row(list, "阿森纳vs利物浦 全场精华").findViewById(R.id.cbCollection)).isChecked());
        ShadowDialog.getLatestDialog().dismiss();

        login();
        // With 5004 gone from the server, Api.follow finds no such video and fails with 内容不存在, and
        // the box must fall back to unchecked.
        server.state.videos.remove(video("5004"));
        row(list, "阿森纳vs利物浦 全场精华").findViewById(R.id.cbCollection).performClick();
        waitForToast("内容不存在");
        assertFalse(((CheckBox) row(list, "阿森纳vs利物浦 全场精华").findViewById(R.id.cbCollection)).isChecked());
    }

    @Test
    public void videoPageAutoplaysAndShowsTheVideoItsTagsRelatedVideosAndComments() {
        ListView list = videoTab();
        row(list, "湖人vs勇士 全场集锦").performClick();
        final VideoDetailsActivity details = next(VideoDetailsActivity.class);
        idle();
        assertTrue(VideoPlayUtil.getInstance().isPlaying());
        assertTrue(VideoPlayUtil.getInstance().getDataSource().endsWith("media/5001.mp4"));
        final ListView content = details.findViewById(R.id.lvData);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 52301 is one above the list's 52300 because Api.detail counts each detail fetch
                // as a view. Row 1 is built straight from the adapter, so it can be read even when
                // it is not laid out.
                return texts(content).contains("相关推荐 | 凯尔特人三分雨 本周十佳球") && texts(content).contains("52301") && texts(content.getAdapter().getView(1, null, content)).contains("这个集锦剪得好。");
            }
        });
        String shown = texts(content);
        assertTrue(shown, shown.startsWith("湖人vs勇士 全场集锦 | " + day("5001") + " | 阅读  | 52301 | 评论  | 1 | NBA | 集锦 | 相关推荐 | 凯尔特人三分雨 本周十佳球 | "));
        // Api.relevant returns up to 3 other items that share a tag or the sport, most shared tags
        // first; these two are the other picks.
        assertTrue(shown.contains("阿森纳vs利物浦 全场精华") && shown.contains("CBA：辽宁本钢末节逆转广东宏远"));
        assertEquals("1", ((TextView) details.findViewById(R.id.rlTool).findViewById(R.id.tvCommentNum)).getText().toString());

        details.findViewById(R.id.ivShare).performClick();
        assertShared("湖人vs勇士 全场集锦", " " + server.baseUrl() + "video/5001");

        tap(content, "凯尔特人三分雨 本周十佳球");
        // Robolectric records the started activity without creating it, so its intent is handed to
        // the open details page as a new intent, which must switch that page to 5002 in place.
        Intent related = shadowOf(app()).getNextStartedActivity();
        assertEquals("5002", related.getStringExtra("id"));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(details, related);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(details.findViewById(R.id.lvData)).startsWith("凯尔特人三分雨 本周十佳球 | " + day("5002"));
            }
        });
        assertTrue(VideoPlayUtil.getInstance().getDataSource().endsWith("media/5002.mp4"));

        tap(details.findViewById(R.id.lvData), "NBA");
        assertFalse(VideoPlayUtil.getInstance().isPlaying());
        Intent tag = shadowOf(app()).getNextStartedActivity();
        assertEquals(ArticeRecommendListActivity.class.getName(), tag.getComponent().getClassName());
        assertTrue(tag.getBooleanExtra("isVideo", false));
        // The tag travels as its conf value "nba", not as its shown name NBA.
        assertEquals("nba", tag.getStringExtra("tag"));
    }

    @Test
    public void backFirstLeavesFullScreenThenClosesTheVideoPage() {
        ListView list = videoTab();
        row(list, "湖人vs勇士 全场集锦").performClick();
        VideoDetailsActivity details = next(VideoDetailsActivity.class);
        idle();
        NEMediaController controller = details.findViewById(R.id.NEController);
        clickText(controller, "全屏");
        assertTrue(controller.mIsFullScreen);
        assertEquals(View.GONE, details.findViewById(R.id.rlVideoDetails).getVisibility());

        // The first back only leaves full screen and restores the details panel; the second
        // finishes the page.
        back(details);
        assertFalse(controller.mIsFullScreen);
        assertEquals(View.VISIBLE, details.findViewById(R.id.rlVideoDetails).getVisibility());
        assertFalse(details.isFinishing());
        back(details);
        assertTrue(details.isFinishing());
    }

    @Test
    public void aVideoWithoutAThumbnailStillOpensItsPage() {
        video("5001").img = null;
        VideoDetailsActivity details = launch(VideoDetailsActivity.class, new Intent(app(), VideoDetailsActivity.class).putExtra("id", "5001"));
        waitText(details.findViewById(R.id.lvData), "湖人vs勇士 全场集锦");
    }

    @Test
    public void theThumbnailPlaysThePassedUrlAgainWhenNoArticleCame() {
        String url = server.baseUrl() + "media/5001.mp4";
        // Id 5999 is not on the server, so Api.detail fails with 内容不存在 and only the url extra can
        // play.
        VideoDetailsActivity details = launch(VideoDetailsActivity.class, new Intent(app(), VideoDetailsActivity.class)
                .putExtra("id", "5999").putExtra("url", url).putExtra("startWidth", 360).putExtra("startHieght", 203));
        pass(1000);
        assertTrue(VideoPlayUtil.getInstance().isPlaying());
        // NELivePlayer.LENGTH is 1,800,000 ms, and the stub completes that long after starting
        // from position 0, so by now the clip has ended and the page's rlVideo is hidden.
        pass(NELivePlayer.LENGTH);
        assertEquals(View.GONE, details.findViewById(R.id.rlVideo).getVisibility());

        details.findViewById(R.id.ivVideoImage).performClick();
        pass(1000);
        assertTrue(VideoPlayUtil.getInstance().isPlaying());
        assertEquals(url, VideoPlayUtil.getInstance().getDataSource());
    }

    private static void tap(View root, String text) {
        View v = find(root, text);
        // If no ancestor has a click listener, the loop ends by throwing on a null or non-View
        // parent rather than by failing an assertion.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private ListView videoTab() {
        mainTab(R.id.llTab3, 3);
        return list(VideoListFragment.class, null);
    }

    private static View row(final ListView list, final String title) {
        // A one-slot array lets the anonymous Callable hand the row back; only children now on
        // screen are searched.
        final View[] found = new View[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView t = list.getChildAt(i).findViewById(R.id.tvTitle);
                    if (t != null && title.contentEquals(t.getText()))
                        return (found[0] = list.getChildAt(i)) != null;
                }
                return false;
            }
        });
        return found[0];
    }

    private String day(String video) {
        // at holds seconds, so it is multiplied by 1000 for Date. Formatting in the default time
        // zone, as Api.day does, keeps both dates equal; for example, 86400 gives 1970-01-02 in
        // UTC.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(video(video).at * 1000));
    }

    private State.Item video(String id) {
        for (State.Item i : server.state.videos)
            if (i.id.equals(id))
                return i;
        return null;
    }
}
