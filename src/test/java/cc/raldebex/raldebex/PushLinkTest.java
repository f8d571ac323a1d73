/*
 * Robolectric tests that drive the app through push broadcasts, deep links and a live page's
 * script bridge, then check what the app starts, shows and stores. push sends a broadcast under
 * the push library's action prefix and idles before any assertion runs. alias reads the alias
 * saved in the "jpush" preferences. resolved checks which activity the manifest maps an intent to,
 * then returns an explicit copy of that intent so the test launches the activity the system would
 * pick.
 */
package cc.raldebex.raldebex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cc.raldebex.raldebex.activity.LiveVideoWebActivity;
import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.activity.MatchDetailsActivity;
import cc.raldebex.raldebex.activity.user.MyMessageActivity;
import cc.raldebex.raldebex.receiver.JumpPageReceiver;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.util.sp.SPUtils;

import cn.jpush.android.service.PushService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, the app's links and the pages' script bridges. */
public class PushLinkTest extends AppTest {

    /**
     * Common prefix of the push library's broadcast actions; each test passes only the suffix,
     * such as "REGISTRATION".
     */
    private static final String JPUSH = "cn.jpush.android.intent.";

    /**
     * Extras come as alternating key/value pairs, each key prefixed with "cn.jpush.android.". For
     * example, push("REGISTRATION", "REGISTRATION_ID", "reg-1") sends the extra
     * cn.jpush.android.REGISTRATION_ID = "reg-1". An odd count throws at extras[k + 1].
     */
    private void push(String action, String... extras) {
        Intent i = new Intent(JPUSH + action);
        for (int k = 0; k < extras.length; k += 2)
            i.putExtra("cn.jpush.android." + extras[k], extras[k + 1]);
        app().sendBroadcast(i);
        // Lets the receivers run before the caller asserts.
        idle();
    }

    private String alias() {
        // Null when no alias has been stored, which is what the logged-out check expects.
        return app().getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null);
    }

    /** The intent as the system would deliver it, after checking that the manifest sends it to the type. */
    private Intent resolved(Intent intent, Class<?> type) {
        // MATCH_DEFAULT_ONLY keeps only activities that declare the DEFAULT category, as when the
        // system delivers an implicit intent. If nothing matches, r is null and the next line
        // fails the test.
        ResolveInfo r = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(type.getName(), r.activityInfo.name);
        // The copy keeps the data and extras but names the resolved class.
        return new Intent(intent).setClassName(app(), r.activityInfo.name);
    }

    @Test
    public void registrationStartsThePushServiceAndTheAliasFollowsTheLogin() {
        push("REGISTRATION", "REGISTRATION_ID", "reg-1");
        // The registration broadcast must start the push library's service.
        assertEquals(PushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        login();
        MainActivity main = launch(MainActivity.class, null);
        // Once a user is logged in, launching the main screen sets the alias to the user's token.
        assertEquals(SPUserDate.getUserInfo().token, alias());
        SPUserDate.clearLogin();
        // A pause followed by a resume makes the main screen check the login again, so the alias
        // must be gone after logout.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertNull(alias());
    }

    @Test
    public void tappedBookingPushOpensTheMatchAndBadExtraDoesNothing() {
        // The extra is broken JSON, so no activity may start.
        push("NOTIFICATION_OPENED", "EXTRA", "{zhibo_id");
        assertNull(shadowOf(app()).getNextStartedActivity());

        push("NOTIFICATION_OPENED", "EXTRA", "{\"zhibo_id\":\"1009\"}");
        Intent started = shadowOf(app()).peekNextStartedActivity();
        // The activity is started from a receiver rather than an activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        MatchDetailsActivity match = next(MatchDetailsActivity.class);
        // The host team is read only after the match data has arrived.
        waitText(match.getWindow().getDecorView(), "阿森纳");
        assertEquals("切尔西", ((TextView) match.findViewById(R.id.tvHostTeam)).getText().toString());
    }

    @Test
    public void replyPushNotifiesLightsTheDotsAndItsTapOpensRepliesToMe() throws Exception {
        login();
        MainActivity main = launch(MainActivity.class, null);
        View dot = main.findViewById(R.id.viewDot);
        assertEquals(View.GONE, dot.getVisibility());
        // Content type "1" is the reply notice. The title and message must reach the notification
        // unchanged.
        push("MESSAGE_RECEIVED", "CONTENT_TYPE", "1", "TITLE", "有人回复了你", "MESSAGE", "篮球老李: 同意");

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The reply notice is posted under notification id 2 on channel "2".
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("有人回复了你", shadowOf(n).getContentTitle().toString());
        assertEquals("篮球老李: 同意", shadowOf(n).getContentText().toString());
        assertEquals("2", n.getChannelId());
        assertEquals(1, SPUserDate.getUserInfo().is_reply);
        // The flag must be set both in memory and in the saved user JSON, so it lasts after a
        // restart.
        assertTrue(SPUtils.instance().getString("UserInfo", "").contains("\"is_reply\":1"));
        assertEquals(View.VISIBLE, dot.getVisibility());
        // The dot on the "me" tab lights as well as the one on the main screen.
        View meDot = main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment5").getView().findViewById(R.id.viewDot);
        assertEquals(View.VISIBLE, meDot.getVisibility());

        // Sending the content intent acts like a tap on the notification.
        n.contentIntent.send();
        idle();
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.parse("lqb://raldebex:6666/comment_notice"), view.getData());
        // The link must map through the manifest to the replies screen. Opening that screen clears
        // is_reply back to 0.
        MyMessageActivity replies = launch(MyMessageActivity.class, resolved(view, MyMessageActivity.class));
        waitText(replies.getWindow().getDecorView(), "同意，关键时刻稳得住。");
        assertEquals(0, SPUserDate.getUserInfo().is_reply);
    }

    @Test
    public void replyNoticeTapStartsTheMainScreenFirstWhenTheAppIsNotRunning() {
        // An explicit broadcast to the receiver, carrying the link to open.
        Intent tap = new Intent(JumpPageReceiver.Action).setClass(app(), JumpPageReceiver.class)
                .putExtra("Jump_page_url", "lqb://raldebex:6666/comment_notice");
        app().sendBroadcast(tap);
        idle();
        // Started activities are popped in order: the first one carries the link, the second names
        // the main screen.
        assertEquals("lqb://raldebex:6666/comment_notice", shadowOf(app()).getNextStartedActivity().getDataString());
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void matchLinkOpensThatMatchAndANewIdRebuildsThePage() {
        // An implicit view link. resolved confirms that the manifest sends it to the match page.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lqb://raldebex:6666/match?id=1009"));
        MatchDetailsActivity match = launch(MatchDetailsActivity.class, resolved(link, MatchDetailsActivity.class));
        waitText(match.getWindow().getDecorView(), "阿森纳");
        // A new intent with a different id must reload the page for that match.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(match,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lqb://raldebex:6666/match?id=1011")));
        waitText(match.getWindow().getDecorView(), "巴塞罗那");
        assertEquals("皇家马德里", ((TextView) match.findViewById(R.id.tvHostTeam)).getText().toString());
    }

    @Test
    public void aNewIntentWithoutAnIdKeepsTheMatchShown() {
        // Launched with an "id" extra instead of a link.
        MatchDetailsActivity match = launch(MatchDetailsActivity.class, new Intent(app(), MatchDetailsActivity.class).putExtra("id", "1009"));
        waitText(match.getWindow().getDecorView(), "阿森纳");
        // This intent has neither an id extra nor data, so the page must keep showing match 1009.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(match, new Intent(app(), MatchDetailsActivity.class));
        idle();
        assertTrue(texts(match.getWindow().getDecorView()).contains("阿森纳"));
    }

    @Test
    public void liveWebPageFullscreenBridgeTogglesLandscape() throws Exception {
        // The page is served by the test server under live/1009.
        Intent intent = new Intent(app(), LiveVideoWebActivity.class).putExtra("url", server.baseUrl() + "live/1009");
        LiveVideoWebActivity web = launch(LiveVideoWebActivity.class, intent);
        View view = ((ViewGroup) web.findViewById(R.id.flWebLayout)).getChildAt(0);
        // The child is either a platform WebView or the com.tencent.smtt wrapper, whose getView
        // returns the inner view that holds the bridge.
        WebView page = (WebView) (view instanceof WebView ? view : ((com.tencent.smtt.sdk.WebView) view).getView());
        // The bridge is registered under the name "androidJs". Its method is found by name and
        // called by reflection, as page script would call it.
        Object js = shadowOf(page).getJavascriptInterface("androidJs");
        js.getClass().getMethod("fullscreen").invoke(js);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());
        assertEquals(View.GONE, web.findViewById(R.id.rlTitle).getVisibility());
        // A second call toggles back to portrait and shows the title bar again.
        js.getClass().getMethod("fullscreen").invoke(js);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.getRequestedOrientation());
        assertEquals(View.VISIBLE, web.findViewById(R.id.rlTitle).getVisibility());
    }
}
