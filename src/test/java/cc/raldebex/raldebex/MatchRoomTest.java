/*
 * Covers the match detail screen and the screens around it against the test server's state. This
 * includes opening a match from the list, header and score polling, bookings, choosing and playing
 * a line, tab pages, the chat room, the web stream page and sharing. Most tests launch
 * MatchDetailsActivity straight from matchIntent, change server.state to set up the case, then
 * wait on views, toasts, started intents or what the server recorded. Chat tests work in room
 * 1001: say posts as seeded user 2 over HTTP, last reads the newest stored message, and imService
 * starts ImService by hand so its socket can join.
 */
package cc.raldebex.raldebex;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cc.raldebex.raldebex.activity.ArticleDetailsActivity;
import cc.raldebex.raldebex.activity.LiveVideoWebActivity;
import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.activity.MatchDetailsActivity;
import cc.raldebex.raldebex.activity.TeamDetailsActivity;
import cc.raldebex.raldebex.activity.VideoDetailsActivity;
import cc.raldebex.raldebex.activity.VideotapeDetailsActivity;
import cc.raldebex.raldebex.dialog.RightListDialog;
import cc.raldebex.raldebex.fragment.MatchChatFragment;
import cc.raldebex.raldebex.fragment.MatchListFragment;
import cc.raldebex.raldebex.fragment.WebFragment;
import cc.raldebex.raldebex.service.im.ImService;
import cc.raldebex.raldebex.util.TimeUtil;
import cc.raldebex.raldebex.util.VideoPlayUtil;
import cc.raldebex.raldebex.view.Video.NEMediaController;
import cc.raldebex.raldebex.view.WebViewUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.server.ChatSocket;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The match page, its bookings, lines and chat room, the web stream page and sharing (M6-M11). */
public class MatchRoomTest extends MatchTestBase {

    @Test
    public void matchPageShowsHeaderLiveScoreRoomTabsAdvertAndOpensTeams() {
        MainActivity main = matches();
        final ListView lv = list(page(main, MatchListFragment.class, "0"));
        waitRows(lv, "湖人 | 勇士");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row is tapped only once its time field no longer reads "VS", so the list has
                // its later data.
                return !"VS".equals(text(row(lv, "湖人 | 勇士"), R.id.tvMatchTime1));
            }
        });
        row(lv, "湖人 | 勇士").findViewById(R.id.rlMatchInfo).performClick();
        MatchDetailsActivity match = next(MatchDetailsActivity.class);
        View root = match.getWindow().getDecorView();
        // The room count from the history call is lost when the match's tabs arrive after it.
        waitText(root, "| 赛况 | 交锋");
        // net_History is called again by hand once the tabs are there, so its room count lands and
        // the chat tab reads 聊天(0).
        match.net_History("1001");
        waitText(root, "聊天(0) | 赛况 | 交锋");
        assertEquals("湖人", text(root, R.id.tvHostTeam));
        assertEquals("勇士", text(root, R.id.tvVisitingTeam1));
        assertEquals("NBA", text(root, R.id.tvMatchName));
        // The server stores the start in seconds; appending "000" gives the milliseconds string
        // TimeUtil.getTime takes, so a start of 60 becomes "60000".
        assertEquals(TimeUtil.getTime(server.state.match("1001").at + "000"), text(root, R.id.tvDate));
        assertTrue(scores(server.state.match("1001")).contains(text(root, R.id.tvScore)));
        // Match 1001 shows no booking box.
        assertEquals(View.GONE, match.findViewById(R.id.cbAppointment).getVisibility());

        // Moving the start half an hour earlier changes the score the server reports.
        // main.getMatchScore asks for scores from the main screen still running behind, and the
        // open match page's header must follow.
        server.state.match("1001").at -= 1800;
        main.getMatchScore();
        final TextView header = match.findViewById(R.id.tvScore);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scores(server.state.match("1001")).contains(header.getText().toString());
            }
        });

        WebFragment info = fragment(match, WebFragment.class);
        // The first web tab loads the match's info page by its id.
        assertEquals(server.baseUrl() + "page/match/1001/info", shadowOf((WebView) info.getView().findViewById(R.id.wvDetails)).getLastLoadedUrl());
        final View advert = match.findViewById(R.id.rlAdvertisement2);
        // The advert shows only after its own load; closing it hides it at once.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return advert.getVisibility() == View.VISIBLE;
            }
        });
        match.findViewById(R.id.ivCloseAdvertisement).performClick();
        assertEquals(View.GONE, advert.getVisibility());

        match.findViewById(R.id.ivHostTeam).performClick();
        // The team icons open TeamDetailsActivity with host id 101, and with visiting id 102 plus
        // its name.
        assertEquals("101", started(TeamDetailsActivity.class).getStringExtra("id"));
        match.findViewById(R.id.ivVisitingTeam1).performClick();
        Intent visit = started(TeamDetailsActivity.class);
        assertEquals("102", visit.getStringExtra("id"));
        assertEquals("勇士", visit.getStringExtra("name"));
    }

    @Test
    public void bookingFromTheMatchPageThenCancellingAndRevertingOnError() {
        // Booking needs a logged-in user; the box is used only once it has become visible for
        // match 1009.
        login();
        MatchDetailsActivity match = launch(MatchDetailsActivity.class, matchIntent("1009"));
        final CheckBox box = match.findViewById(R.id.cbAppointment);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.getVisibility() == View.VISIBLE;
            }
        });
        box.performClick();
        waitForToast("预约成功");
        assertTrue(box.isChecked());
        assertEquals("1009", server.state.bookings.get(0).zhibo_id);
        // A second tap cancels, leaving the server's booking list empty.
        box.performClick();
        waitForToast("取消预约成功");
        assertTrue(server.state.bookings.isEmpty());

        // A start one minute in the past makes the server refuse. The box must go back to
        // unchecked and stay enabled, with no booking stored.
        server.state.match("1009").at = System.currentTimeMillis() / 1000 - 60;
        box.performClick();
        waitForToast("比赛已开始，无法预约");
        assertFalse(box.isChecked());
        assertTrue(box.isEnabled());
        assertTrue(server.state.bookings.isEmpty());
    }

    @Test
    public void choosingALinePlaysInTheAppOrOpensTheWebPageWithTheChat() {
        MatchDetailsActivity match = launch(MatchDetailsActivity.class, matchIntent("1001"));
        waitText(match.getWindow().getDecorView(), "交锋");
        // The status text opens the line dialog. 高清直播 plays in the app from the server's
        // stream/1001.m3u8 address once the mobile-data prompt is confirmed.
        match.findViewById(R.id.tvMatchStatus1).performClick();
        idle();
        assertTrue(texts(dialog()).contains("选择直信号"));
        clickItem(dialog(), "高清直播");
        assertEquals(View.VISIBLE, match.findViewById(R.id.rlVideo).getVisibility());
        clickText(match.findViewById(R.id.surfaceVideo), "继续播放");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return VideoPlayUtil.getInstance().isPlaying();
            }
        });
        assertEquals(server.baseUrl() + "stream/1001.m3u8", VideoPlayUtil.getInstance().getDataSource());

        NEMediaController controller = match.findViewById(R.id.NEController);
        // In full screen the controller's 切换线路 opens a RightListDialog. Picking 网页直播 there opens
        // the web page for live/1001 with the chat shown.
        find(controller, "全屏").performClick();
        assertTrue(controller.mIsFullScreen);
        find(controller, "切换线路").performClick();
        idle();
        assertTrue(fragment(match, RightListDialog.class) != null);
        clickItem(dialog(), "网页直播");
        LiveVideoWebActivity web = next(LiveVideoWebActivity.class);
        assertEquals(server.baseUrl() + "live/1001", text(web.getWindow().getDecorView(), R.id.tvUrl));
        assertEquals(View.VISIBLE, web.findViewById(R.id.flChatLayout).getVisibility());
        View chat = fragment(web, MatchChatFragment.class).getView();
        // In the web page's chat the input row stays hidden and only the edit icon shows.
        assertEquals(View.GONE, chat.findViewById(R.id.inputComment).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ivChatEdit).getVisibility());
    }

    @Test
    public void leavingWhileALineIsPreparingKeepsItPausedUntilTheUserIsBack() {
        MatchDetailsActivity match = launch(MatchDetailsActivity.class, matchIntent("1001"));
        waitText(match.getWindow().getDecorView(), "交锋");
        match.findViewById(R.id.tvMatchStatus1).performClick();
        idle();
        clickItem(dialog(), "高清直播");
        // Pause and stop come straight after confirming, while the line is still being prepared.
        // Nothing may be playing after them, and restart, start and resume must bring playback
        // back.
        find(match.findViewById(R.id.surfaceVideo), "继续播放").performClick();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(match);
        instrumentation.callActivityOnStop(match);
        pass(1000);
        assertFalse(VideoPlayUtil.getInstance().isPlaying());
        instrumentation.callActivityOnRestart(match);
        instrumentation.callActivityOnStart(match);
        instrumentation.callActivityOnResume(match);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return VideoPlayUtil.getInstance().isPlaying();
            }
        });
    }

    @Test
    public void aMatchWithoutLinesSaysThereIsNoVideo() {
        // With an empty line list, tapping the status gives the no-video toast instead of the
        // dialog.
        server.state.match_lines = new ArrayList<State.Line>();
        MatchDetailsActivity match = launch(MatchDetailsActivity.class, matchIntent("1001"));
        waitText(match.getWindow().getDecorView(), "交锋");
        match.findViewById(R.id.tvMatchStatus1).performClick();
        assertEquals(match.getString(R.string.notVideo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFarTabTappedFirstShowsItsOwnPage() {
        // Adds a fourth tab whose page address holds "{id}". Tapping it first, then 交锋, each shown
        // WebFragment must carry a "url" argument with the id filled in, such as
        // page/match/1001/lineup.
        Map<String, String> lineup = new HashMap<>();
        lineup.put("table_name", "阵容");
        lineup.put("iframe_url", "page/match/{id}/lineup");
        server.state.match_tabs.add(lineup);
        MatchDetailsActivity match = launch(MatchDetailsActivity.class, matchIntent("1001"));
        View tabs = match.findViewById(R.id.viewTabType);
        waitText(tabs, "阵容");
        String[][] pages = {{"阵容", "lineup"}, {"交锋", "h2h"}};
        for (String[] p : pages) {
            clickText(tabs, p[0]);
            pass(1000);
            WebFragment shown = null;
            // The shown page is told apart from the others in the manager by its user-visible
            // hint.
            for (Fragment f : match.getSupportFragmentManager().getFragments())
                if (f instanceof WebFragment && f.getUserVisibleHint())
                    shown = (WebFragment) f;
            assertEquals(server.baseUrl() + "page/match/1001/" + p[1], shown.getArguments().getString("url"));
        }
    }

    @Test
    public void aMatchPageOpenedWithoutAnIdRunsAndShowsItsError() {
        // With no intent there is no id. The screen still opens, shows the network error and keeps
        // only the chat tab.
        MatchDetailsActivity match = launch(MatchDetailsActivity.class, null);
        waitText(match.getWindow().getDecorView(), match.getString(R.string.data_net_error));
        assertEquals("聊天 | ", texts(match.findViewById(R.id.viewTabType)));
    }

    @Test
    public void chatRoomShowsHistoryWelcomesSendsAndReceivesOthersMessages() throws Exception {
        login();
        // Token t2 belongs to user 2, so say posts as that user; this first message goes in before
        // launch and must appear as history.
        server.state.tokens.put("t2", "2");
        say("开球了");
        MatchDetailsActivity match = launch(MatchDetailsActivity.class, matchIntent("1001"));
        MatchChatFragment chat = fragment(match, MatchChatFragment.class);
        ListView lv = list(chat);
        waitRows(lv, "篮球老李: 开球了");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for a type "2" message from user 1, the logged-in user, in the room's
                // store, then for the welcome row.
                return "2".equals(last().get("type")) && "1".equals(last().get("user_id"));
            }
        });
        waitRows(lv, "欢迎 球迷小王 进入直播间");

        // The service is destroyed in finally so it does not outlive a failed wait.
        ServiceController<ImService> service = imService();
        try {
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Waits for a socket of user 1 in room 1001. Once it is there, the tab count
                    // must read 聊天(1) and user 2's next message must arrive live.
                    for (ChatSocket s : server.state.room("1001").sockets)
                        if ("1".equals(s.user))
                            return true;
                    return false;
                }
            });
            waitText(match.getWindow().getDecorView(), "聊天(1)");
            say("好球！");
            waitRows(lv, "篮球老李: 好球！");

            send(chat, "湖人加油");
            waitRows(lv, "球迷小王: 湖人加油");
            assertEquals("湖人加油", last().get("content"));
            pass(500);
            // split with limit -1 keeps trailing empty parts, so parts minus one counts
            // occurrences. Exactly one copy of the sent line must remain after 500 ms.
            assertEquals(1, rows(lv).split("球迷小王: 湖人加油", -1).length - 1);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void chatRefusesEmptyTextAndASecondMessageWithinTenSeconds() {
        login();
        MatchDetailsActivity match = launch(MatchDetailsActivity.class, matchIntent("1001"));
        MatchChatFragment chat = fragment(match, MatchChatFragment.class);
        // Whitespace alone is refused with a toast and the input dialog stays open, so the first
        // real message is typed into that same dialog.
        send(chat, "  ");
        waitForToast("请输入发送内容");
        ((TextView) dialog().findViewById(R.id.etComment)).setText("第一条");
        dialog().findViewById(R.id.tvSend).performClick();
        waitRows(list(chat), "球迷小王: 第一条");
        pass(1000);
        // The second message comes about a second after the first, well inside ten seconds. It is
        // refused, and the server's last message is still the first.
        send(chat, "第二条");
        waitForToast("发言频率过快,两次发言时间间隔不少于10秒");
        assertEquals("第一条", last().get("content"));
    }

    @Test
    public void webStreamPageCopiesSharesOpensInBrowserWalksBackAndGoesFullScreen() throws Exception {
        String url = server.baseUrl() + "live/1001";
        LiveVideoWebActivity web = launch(LiveVideoWebActivity.class, new Intent(app(), LiveVideoWebActivity.class).putExtra("url", url));
        // The page uses the com.tencent.smtt.sdk WebView; its getView returns the platform
        // WebView, whose Robolectric shadow reports loads, history and bridges.
        WebView view = (WebView) ((com.tencent.smtt.sdk.WebView) ((FrameLayout) web.findViewById(R.id.flWebLayout)).getChildAt(0)).getView();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertEquals(url, text(web.getWindow().getDecorView(), R.id.tvUrl));
        assertEquals(View.GONE, web.findViewById(R.id.flChatLayout).getVisibility());

        // Each item goes through the more-menu dialog. Copying puts the url on the clipboard,
        // sharing ends its text with it, and the browser item sends a VIEW intent for it.
        menu(web, "复制链接");
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        menu(web, "分享链接");
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
        menu(web, "浏览器打开");
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        // Two history entries let the page go back, so back steps back once inside the page
        // instead of finishing the screen.
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).pushEntryToHistory(url + "?p=2");
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());

        final Object bridge = shadowOf(view).getJavascriptInterface("androidJs");
        final Throwable[] thrown = new Throwable[1];
        // The bridge call runs off the main thread, as JavaScript interface calls do. Any throw is
        // kept and checked after idle, and the title bar must then be hidden for full screen.
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((WebViewUtil.JsBridge) bridge).fullscreen();
                } catch (Throwable e) {
                    thrown[0] = e;
                }
            }
        });
        page.start();
        page.join();
        idle();
        assertNull(thrown[0]);
        assertEquals(View.GONE, web.findViewById(R.id.rlTitle).getVisibility());
    }

    @Test
    public void sharingAMatchVideoArticleOrReplayOpensTheShareSheet() {
        // Each row holds the screen class, the id extra, the expected share subject and text the
        // share body must contain.
        Object[][] screens = {
                {MatchDetailsActivity.class, "1001", "湖人VS勇士", "1001"},
                {VideoDetailsActivity.class, "5001", "湖人vs勇士 全场集锦", server.baseUrl() + "video/5001"},
                {ArticleDetailsActivity.class, "3001", "湖人力克勇士，詹姆斯砍下三双", server.baseUrl() + "app/zixun2.html?id=3001"},
                {VideotapeDetailsActivity.class, "7004", "湖人VS勇士", "7004"}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            final Activity screen = launch((Class<Activity>) s[0], new Intent(app(), (Class<?>) s[0]).putExtra("id", (String) s[1]));
            final String title = (String) s[2];
            final Intent[] share = new Intent[1];
            // Share is tapped on every poll until the subject matches, because the title is known
            // only after the screen's data has loaded.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    screen.findViewById(R.id.ivShare).performClick();
                    share[0] = shared();
                    return title.equals(share[0].getStringExtra(Intent.EXTRA_SUBJECT));
                }
            });
            assertTrue(share[0].getStringExtra(Intent.EXTRA_TEXT).contains((String) s[3]));
        }
    }

    private Intent matchIntent(String id) {
        return new Intent(app(), MatchDetailsActivity.class).putExtra("id", id);
    }

    /**
     * Opens the more menu and picks an item by its text from the dialog that appears.
     */
    private void menu(LiveVideoWebActivity web, String item) {
        web.findViewById(R.id.ivMoreMenu).performClick();
        idle();
        clickItem(dialog(), item);
    }

    /** Opens the chat input and sends the text. */
    private static void send(MatchChatFragment chat, String text) {
        // The idle calls let the input dialog show before typing and let the send run before
        // returning.
        chat.getView().findViewById(R.id.tvComment).performClick();
        idle();
        EditText input = dialog().findViewById(R.id.etComment);
        input.setText(text);
        dialog().findViewById(R.id.tvSend).performClick();
        idle();
    }

    /** Seeded user 2 says something in room 1001 through the server's chat call. */
    private static void say(String content) throws Exception {
        // Posts a type "1" message as user 2 and closes the response without reading it, so a
        // failed post shows only as a missing row.
        Request request = new Request.Builder().url(server.baseUrl() + "V1_5/Zhibo/comment_im").post(new FormBody.Builder()
                .add("token", "t2").add("type", "1").add("room_id", "1001").add("content", content).build()).build();
        Response response = new OkHttpClient().newCall(request).execute();
        response.close();
    }

    private static Map<String, String> last() {
        List<Map<String, String>> messages = server.state.room("1001").messages;
        // Returns an empty map when nothing is stored, so get gives null instead of an index
        // error.
        return messages.isEmpty() ? new HashMap<String, String>() : messages.get(messages.size() - 1);
    }

    /** Starts the chat service the screen asked for, as the system would. */
    private ServiceController<ImService> imService() {
        // Skips the other started services until ImService's intent comes up; startCommand(0, 1)
        // delivers it with no flags and start id 1.
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (!ImService.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildService(ImService.class, intent).create().startCommand(0, 1);
    }
}
