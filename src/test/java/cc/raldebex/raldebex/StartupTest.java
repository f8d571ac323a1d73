/*
 * Robolectric tests that drive the splash screen, the first-run sport choice, the main screen's
 * tabs and label strips, the match rows and the app-update flow. Each test edits `server.state`
 * before launching an activity. Timed behaviour runs on a `TestScheduler` that `useTestClock`
 * installs as RxJava's computation scheduler. `tick` moves that clock forward and then drains the
 * main looper. The private helpers find the main tabs by the fragment tag
 * "MainActivity.tabFragment" plus a number, flatten views to text with `texts`, and poll with
 * `waitUntil` until asynchronous answers reach the screen.
 */
package cc.raldebex.raldebex;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.activity.RecommendTypeActivity;
import cc.raldebex.raldebex.activity.StartActivity;
import cc.raldebex.raldebex.application.MainApplication;
import cc.raldebex.raldebex.dialog.UpdateAppDialog;
import cc.raldebex.raldebex.model.Label;
import cc.raldebex.raldebex.service.UpdateApkService;
import cc.raldebex.raldebex.util.sp.SPLable;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.server.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up, the main screen and app update (jobs S1-S8). */
public class StartupTest extends AppTest {

    /**
     * Null until `useTestClock` runs, and `tick` and `waitForText` dereference it, so a test must
     * install the test clock before calling either.
     */
    private TestScheduler clock;

    @After
    public void realClock() {
        // Removes the handler that returns `clock` after every test; otherwise later tests would
        // keep the virtual clock, and their computation timers would never fire unless advanced by
        // hand.
        RxJavaPlugins.reset();
    }

    @Test
    public void splashShowsTheServersPageAndLaterRunsOpenItsAdvertOrSkip() {
        // The countdown runs on the computation scheduler, so virtual time lets the test read the
        // label at each whole second.
        useTestClock();
        // With `isFirst` false the splash ends at `MainActivity`; the next test leaves it unset
        // and ends at `RecommendTypeActivity` instead.
        SPUtils.instance().put("isFirst", false).apply();
        StartActivity splash = launch(StartActivity.class, null);
        waitForText(splash, "3秒\t跳过");
        // The advert image is checked through the string form of the view's controller, which
        // includes the image address the server sent.
        assertTrue(String.valueOf(((SimpleDraweeView) splash.findViewById(R.id.imageView)).getController())
                .contains(server.state.splash.get("image")));
        // One virtual second drops the label from 3 to 2.
        tick(1);
        assertEquals("2秒\t跳过", step(splash).getText().toString());
        splash.findViewById(R.id.imageView).performClick();
        // Tapping the advert first starts an activity for its url, then `MainActivity`.
        // `getNextStartedActivity` pops starts in order, so the url intent is read here and
        // `started()` reads the second start.
        assertEquals(server.state.splash.get("url"), shadowOf(app()).getNextStartedActivity().getDataString());
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(splash.isFinishing());

        // A second launch checks the skip label alone, without waiting for the countdown.
        StartActivity again = launch(StartActivity.class, null);
        waitForText(again, "3秒\t跳过");
        step(again).performClick();
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(again.isFinishing());
    }

    @Test
    public void splashFallsBackToThreeSecondsAndIgnoresTapsOnAFirstRun() {
        useTestClock();
        // A non-numeric time makes the splash fall back to three seconds, and a skip value of "1"
        // drops the skip word, so the label reads "3秒\t".
        server.state.splash.put("time", "x");
        server.state.splash.put("skip", "1");
        StartActivity splash = launch(StartActivity.class, null);
        waitForText(splash, "3秒\t");
        step(splash).performClick();
        splash.findViewById(R.id.imageView).performClick();
        // After two of the three seconds the label shows 1, and the null from `started()` proves
        // that neither tap started anything.
        tick(2);
        assertEquals("1秒\t", step(splash).getText().toString());
        assertNull(started());
        // The third second ends the countdown; with `isFirst` unset this is a first run, so the
        // sport choice opens.
        tick(1);
        assertEquals(RecommendTypeActivity.class.getName(), started());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void choosingASportEnablesOkAndTheMainScreenTakesItsLabels() {
        RecommendTypeActivity choice = launch(RecommendTypeActivity.class, null);
        View ok = choice.findViewById(R.id.btnOk);
        // OK stays disabled until a sport is picked.
        assertFalse(ok.isEnabled());
        choice.findViewById(R.id.rbtnBasketball).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Basketball is stored as recommend type 2, and choosing it also clears the first-run
        // flag.
        assertEquals(2, SPUtils.instance().getInt("RecommendType", -1));
        assertFalse(SPUtils.instance().getBoolean("isFirst", true));
        final MainActivity main = next(MainActivity.class);
        // The labels arrive asynchronously, so the test polls until the type-2 strip holds CBA.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return strip(main, 1).contains("CBA");
            }
        });
        assertEquals("推荐 | NBA | CBA | ", strip(main, 1));
    }

    @Test
    public void backOnTheFirstRunChoiceKeepsItForNextTimeWhileSkipClearsIt() {
        RecommendTypeActivity choice = launch(RecommendTypeActivity.class, null);
        // Back still moves on to the main screen but leaves `isFirst` true, so the choice appears
        // again on the next start.
        back(choice);
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(choice.isFinishing());
        assertTrue(SPUtils.instance().getBoolean("isFirst", true));

        RecommendTypeActivity again = launch(RecommendTypeActivity.class, null);
        // Skip clears `isFirst` without storing a type, so `getInt` returns the -1 default.
        clickText(again.getWindow().getDecorView(), "跳过");
        assertEquals(MainActivity.class.getName(), started());
        assertFalse(SPUtils.instance().getBoolean("isFirst", true));
        assertEquals(-1, SPUtils.instance().getInt("RecommendType", -1));
    }

    @Test
    public void bottomBarSwitchesTabsAndBackTwiceQuits() {
        MainActivity main = launch(MainActivity.class, null);
        // The tabs are clicked in the order 2, 3, 4, 5, 1, so every click changes the shown tab.
        int[] bar = {R.id.llTab2, R.id.llTab3, R.id.llTab4, R.id.rlTab5, R.id.llTab1};
        for (int i = 0; i < bar.length; i++) {
            main.findViewById(bar[i]).performClick();
            idle();
            // Expected tab is i + 2, giving 2 through 5 for i = 0..3, and 1 for the last click (i
            // = 4).
            assertEquals(i + 1 == 5 ? 1 : i + 2, shownTab(main));
        }
        back(main);
        // The first back only shows a toast; only a second back finishes the activity.
        assertEquals("再次点击返回键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void meTabDotFollowsUnreadReplies() {
        // Marks user 1 as having unread replies before login, so the Me tab's dot starts visible.
        server.state.users.get("1").is_reply = 1;
        login();
        MainActivity main = launch(MainActivity.class, null);
        View dot = main.findViewById(R.id.rlTab5).findViewById(R.id.viewDot);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // The comment-notice broadcast with `is_reply` 0 hides the dot without a new server call.
        app().sendBroadcast(new Intent("cc.raldebex.raldebex.receiver.COMMENT_NOTICE_ACTION").putExtra("is_reply", 0));
        idle();
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void tabLabelsKeepTheUsersHiddenOnesAndReachTheThreeTabSets() {
        // Stores type 2 and two saved labels: id 12 flagged hidden, and id 99 with a name and show
        // value.
        SPLable.saveRecommendType(2);
        Label hidden = new Label(), dropped = new Label();
        hidden.lxconfig_id = "12";
        hidden.isShowTab = 1;
        dropped.lxconfig_id = "99";
        dropped.name = "旧";
        dropped.show = "123";
        SPLable.saveListLable(new ArrayList<>(Arrays.asList(hidden, dropped)));
        final MainActivity main = launch(MainActivity.class, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return strip(main, 1).contains("NBA");
            }
        });
        String stored = SPUtils.instance().getString("listLable", "");
        // The stored list is rebuilt in server order (NBA, 集锦, CBA), keeps `isShowTab` 1 for the
        // hidden label, and drops the label named 旧.
        assertTrue(stored, stored.matches(".*\"NBA\".*\"集锦\".*\"CBA\".*\"isShowTab\":1.*") && !stored.contains("旧"));
        // Unlike the plain type-2 strip "推荐 | NBA | CBA | ", this home strip shows only NBA
        // because of the saved hidden flag.
        assertEquals("推荐 | NBA | ", strip(main, 1));
        // The videos tab (3) and the replays tab (4) each build their own strip from the same
        // stored labels.
        assertEquals("推荐 | NBA | 集锦 | ", strip(main, 3));
        assertEquals("推荐 | NBA | ", strip(main, 4));
    }

    @Test
    public void labelsAreFetchedAgainOnANetworkChangeWhileNoneAreStored() {
        Map<String, List<String>> tabs = server.state.tabs;
        // Null tabs make the server answer with no labels; the real map is kept to restore later.
        server.state.tabs = null;
        final Posts posts = new Posts();
        // `Posts` records every `List<Label>` posted on the default `EventBus`, so the test can
        // see that exactly one empty list was sent.
        EventBus.getDefault().register(posts);
        final MainActivity main = launch(MainActivity.class, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return posts.lists.size() == 1;
            }
        });
        assertTrue(posts.lists.get(0).isEmpty());
        assertNull(SPLable.getListLable());
        assertEquals("推荐 | ", strip(main, 1));
        server.state.tabs = tabs;
        // While no labels are stored, a connectivity broadcast makes the main screen fetch them
        // again.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return strip(main, 1).contains("西甲");
            }
        });
        // Now the home strip holds all seven server labels after 推荐, and all seven are stored.
        assertEquals("推荐 | NBA | CBA | 英超 | 西甲 | 网球 | 深度 | ", strip(main, 1));
        assertEquals(7, SPLable.getListLable().size());
    }

    @Test
    public void bookingsAfterLoginAndScoresEveryThirtySecondsRedrawTheMatchRows() {
        useTestClock();
        final State.Match live = server.state.match("1001");
        // Puts match 1001 at 40 minutes 30 seconds after its start, so `score` gives a running
        // score.
        live.at = System.currentTimeMillis() / 1000 - 40 * 60 - 30;
        State.Booking booking = new State.Booking();
        booking.id = "30001";
        booking.user_id = "1";
        booking.zhibo_id = "1003";
        server.state.bookings.add(booking);
        final MainActivity main = launch(MainActivity.class, null);
        // Runs the actions due at virtual time zero, so the first score load happens without
        // advancing the clock.
        clock.triggerActions();
        main.findViewById(R.id.llTab2).performClick();
        waitText(main.getWindow().getDecorView(), score(live));
        // A row reads home team, visiting team, league and local start time as HH:mm; the booking
        // state follows it.
        final String row = "勇士 | 凯尔特人 | NBA | " + new SimpleDateFormat("HH:mm").format(new Date(server.state.match("1003").at * 1000)) + " | ";
        assertTrue(matchRows(main).contains(row + "预约"));

        // Logging in loads the user's bookings, so match 1003's row turns from 预约 to 已预约.
        login();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return matchRows(main).contains(row + "已预约");
            }
        });
        // The application keeps bookings in `mapOrder` keyed by match (`zhibo_id`) 1003.
        assertEquals("30001", ((MainApplication) app()).mapOrder.get("1003").id);

        String before = score(live);
        // Moves the start back to 80 minutes 30 seconds ago so the computed score changes.
        live.at = System.currentTimeMillis() / 1000 - 80 * 60 - 30;
        // Thirty virtual seconds trigger the periodic score refresh, after which the old score
        // must be gone.
        tick(30);
        waitText(main.getWindow().getDecorView(), score(live));
        assertFalse(texts(main.getWindow().getDecorView()).contains(before));
        // The application's cached score for the match holds the new home score, which is the part
        // before " - ".
        assertEquals(score(live).split(" - ")[0], ((MainApplication) app()).getMatchScore(live.score_id).home_score);
    }

    @Test
    public void updateDownloadsTheApkWithProgressAndOpensTheInstaller() throws Exception {
        // Mounted external storage lets the download go to the external cache dir that is checked
        // at the end.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch(MainActivity.class, null);
        final Dialog offer = offer();
        String shown = texts(offer.getWindow().getDecorView());
        assertTrue(shown, shown.contains("2.0.6最新版本") && shown.contains("1. 新增关注球队的赛程提醒\n2. 优化直播间聊天"));
        offer.findViewById(R.id.btnUpdate).performClick();
        idle();
        assertEquals("正在下载应用最新安装包", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, offer.findViewById(R.id.btnUpdate).getVisibility());

        // Clears earlier activity starts, so the next recorded start is the installer.
        shadowOf(app()).clearNextStartedActivities();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(UpdateApkService.class.getName(), start.getComponent().getClassName());
        // Robolectric records `startService` calls instead of running them, so the recorded intent
        // is fed to a built service by hand.
        Robolectric.buildService(UpdateApkService.class, start).create().startCommand(0, 1);
        NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its download notice with id 1.
        assertEquals("正在下载最新版本乐球吧", shadowOf(notices).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The download is over once the dialog has closed and an activity start has been
                // recorded.
                return !offer.isShowing() && shadowOf(app()).peekNextStartedActivity() != null;
            }
        });
        // The last progress shown in the dialog is 99, not 100.
        assertEquals(99, ((ProgressBar) offer.findViewById(R.id.progressBar)).getProgress());
        assertEquals("已下载99%", ((TextView) offer.findViewById(R.id.tvProgress)).getText().toString());
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's file provider for
        // download/cc.raldebex.raldebex.apk.
        assertEquals("content://cc.raldebex.raldebex.UpdateFilePrivider.provider/download/cc.raldebex.raldebex.apk", install.getDataString());
        File file = new File(app().getExternalCacheDir(), "download/cc.raldebex.raldebex.apk");
        // The saved file must match the bundled test apk byte for byte.
        assertArrayEquals(getClass().getClassLoader().getResourceAsStream("standin/raldebex.apk").readAllBytes(), Files.readAllBytes(file.toPath()));
        // The download notice is removed when the download finishes.
        assertNull(shadowOf(notices).getNotification(1));
    }

    @Test
    public void manualCheckSaysLatestForTheCurrentVersionAndOffersANewerOne() throws Exception {
        int current = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
        // A server version equal to the installed `versionCode` gets the "latest version" toast
        // and no dialog.
        server.state.version.number = current;
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.rlTab5).performClick();
        idle();
        View checkUpdate = row(main, "检查更新");
        checkUpdate.performClick();
        waitForToast("已是最新版本");
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateAppDialog);
        // One above the installed `versionCode` makes the same row open the update offer.
        server.state.version.number = current + 1;
        checkUpdate.performClick();
        assertTrue(texts(offer().getWindow().getDecorView()).contains("2.0.6最新版本"));
    }

    @Test
    public void appTracksLiveScreensAndClosingAForcedUpdateQuitsThemAll() {
        assertTrue(Fresco.hasBeenInitialized());
        MainActivity main = launch(MainActivity.class, null);
        Dialog offer = offer();
        // Closing a non-forced offer only hides it, and the activity keeps running.
        offer.findViewById(R.id.ivClose).performClick();
        assertFalse(offer.isShowing());
        assertFalse(main.isFinishing());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A pause and resume shows the very same dialog again, checked by `assertSame`.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        idle();
        assertSame(offer, ShadowDialog.getLatestDialog());

        // With `is_force` "0" the offer is forced, and closing it finishes every activity the
        // application tracks.
        server.state.version.is_force = "0";
        MainActivity again = launch(MainActivity.class, null);
        Dialog forced = offer();
        assertTrue(((MainApplication) app()).activities.containsAll(Arrays.asList(main, again)));
        forced.findViewById(R.id.ivClose).performClick();
        assertTrue(main.isFinishing() && again.isFinishing());
    }

    @Test
    public void homeHotMatchesShowTheirStartTimeAndTheirCountOpensTheMatchTab() {
        final MainActivity main = launch(MainActivity.class, null);
        State.Match next = server.state.match("1003");
        // A hot-match card reads home team name, local HH:mm start time and visiting team name.
        final String card = server.state.teams.get(next.home).name + " | "
                + new SimpleDateFormat("HH:mm").format(new Date(next.at * 1000)) + " | " + server.state.teams.get(next.visit).name;
        waitText(main.getWindow().getDecorView(), card);
        // The raw epoch seconds must never be shown.
        assertFalse(texts(main.getWindow().getDecorView()).contains(String.valueOf(next.at)));
        // Tapping the hot-match count switches to the match tab (2).
        main.findViewById(R.id.tvHotMatchNum).performClick();
        idle();
        assertEquals(2, shownTab(main));
        // The broadcast's tab extra is zero-based, so 4 selects the fifth tab.
        app().sendBroadcast(new Intent(MainActivity.SwitchTabAction).putExtra("tab", 4));
        idle();
        assertEquals(5, shownTab(main));
    }

    public static class Posts {
        /**
         * Each post is appended, so `size()` counts how many lists were sent.
         */
        final List<List<Label>> lists = new ArrayList<>();

        @Subscribe
        public void on(List<Label> list) {
            lists.add(list);
        }
    }

    private void useTestClock() {
        clock = new TestScheduler();
        // Every later request for the computation scheduler gets `clock`, until `realClock` resets
        // the plugins.
        RxJavaPlugins.setComputationSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler scheduler) {
                return clock;
            }
        });
    }

    private void tick(long seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        // Draining the looper after the advance lets UI work posted by the timers run before
        // assertions.
        idle();
    }

    private static TextView step(StartActivity splash) {
        return splash.findViewById(R.id.tv_step);
    }

    /** Waits for the server's answer to show its countdown label. */
    private void waitForText(final StartActivity splash, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll runs any due virtual-time work and the looper, since the label can
                // depend on either.
                clock.triggerActions();
                idle();
                return step(splash).getVisibility() == View.VISIBLE && text.equals(step(splash).getText().toString());
            }
        });
    }

    private String started() {
        // Pops the next recorded start; null when none is left, so one call consumes one start.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static View tab(MainActivity main, int n) {
        // The main tabs are fragments tagged "MainActivity.tabFragment" plus 1 to 5, and each
        // one's view is read.
        return main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment" + n).getView();
    }

    private static int shownTab(MainActivity main) {
        int shown = 0;
        for (int n = 1; n <= 5; n++) {
            if (tab(main, n).getVisibility() == View.VISIBLE) {
                // Fails if more than one tab is visible; returns 0 when none is.
                assertEquals(0, shown);
                shown = n;
            }
        }
        return shown;
    }

    /** The label tabs of main tab n (1 home, 3 videos, 4 replays). */
    private static String strip(MainActivity main, int n) {
        return texts(tab(main, n).findViewById(R.id.viewTabType));
    }

    private static View row(MainActivity main, String name) {
        ViewGroup rows = tab(main, 5).findViewById(R.id.llFunction);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).contains(name))
                return rows.getChildAt(i);
        // Throws naming the missing row, rather than returning null.
        throw new AssertionError(name);
    }

    /** Every row of the match tab's lists, bound through their adapters. */
    private static String matchRows(MainActivity main) {
        // Rows are built through each adapter's `getView`, so rows that are off screen still
        // count.
        StringBuilder rows = new StringBuilder();
        for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment2").getChildFragmentManager().getFragments()) {
            ListView list = page.getView().findViewById(R.id.lvData);
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                rows.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows.toString();
    }

    private static String score(State.Match m) {
        // Computes the expected score from the match, its league and the current wall-clock
        // second.
        int[] s = State.score(m, server.state.league(m.league), System.currentTimeMillis() / 1000);
        return s[0] + " - " + s[1];
    }

    private static Dialog offer() {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the newest dialog is a showing `UpdateAppDialog`, which covers
                // offers that arrive after a server answer.
                return ShadowDialog.getLatestDialog() instanceof UpdateAppDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }
}
