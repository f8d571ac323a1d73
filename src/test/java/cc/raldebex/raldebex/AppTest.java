package cc.raldebex.raldebex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.raldebex.raldebex.activity.user.LoginActivity;

import android.support.v4.content.FileProvider;

import cc.raldebex.raldebex.db.greendao.DBUtil;
import cc.raldebex.raldebex.fragment.MatchListFragment;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.VideoPlayUtil;
import cc.raldebex.raldebex.util.sp.SPLable;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.util.sp.SPUtils;
import cc.raldebex.raldebex.view.Video.NEVideoView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stand-in server, started once on a free port; the app's
 * one setting points it there before any app class reads it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final StandInServer server;

    static {
        try {
            server = StandInServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("raldebex.base.url", server.baseUrl());
    }

    /** The seeded user 1. */
    protected static final String PHONE = "13800000001", PASSWORD = "123456";

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void resetState() throws Exception {
        server.reset();
        SPUserDate.userInfo = null;
        SPUserDate.LogonExpiresDialog = null;
        HttpManage.mHttpApi = null;
        DBUtil.dbUtil = null;
        MatchListFragment.isRefresh = false;
        NEVideoView.isFirstFlow = false;
        forget(EventBus.class, "defaultInstance", null);
        forget(SPUtils.class, "spUtils", null);
        forget(SPLable.class, "listLable", null);
        forget(SPLable.class, "intRecommendType", -1);
        forget(VideoPlayUtil.class, "mVideoPlayUtil", null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The app keeps these in statics, which outlive Robolectric's fresh application per test. */
    private static void forget(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void closeActivities() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity the way the system does and keeps it for closing. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent == null ? new Intent(app(), type) : intent);
        controllers.add(c);
        c.setup();
        idle();
        return c.get();
    }

    /** The activity the app asked for last, checked by class, without starting it. */
    protected Intent started(Class<?> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " but the app started " + intent);
        return intent;
    }

    /** Starts the activity that the app asked for last, checking its class. */
    protected <T extends Activity> T next(Class<T> type) {
        return launch(type, started(type));
    }

    /** The text the app last handed to the system share sheet. */
    protected Intent shared() {
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** Logs the seeded user in through LoginActivity, as a user does. */
    protected void login() {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.etPhone)).setText(PHONE);
        ((EditText) login.findViewById(R.id.etPwd)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        awaitFinish(login);
        shadowOf(app()).clearNextStartedActivities();
    }

    /** Points the app at a closed port, or back at the server: a dropped network and its return. */
    protected static void network(boolean up) {
        SPUtils.instance().put("SP_URL", up ? server.baseUrl() : "http://127.0.0.1:1/").apply();
        HttpManage.mHttpApi = null;
    }

    /** Pulls up to load more once with the network down, then once with it back, as a user retries. */
    protected static void loadMoreAfterAFailure(View page) {
        RefreshLayout refresh = page.findViewById(R.id.viewRefreshLayout);
        network(false);
        loadMore(refresh);
        network(true);
        loadMore(refresh);
    }

    /** Pulls up to load more and waits until the footer is back at rest. */
    protected static void loadMore(RefreshLayout refresh) {
        assertTrue(refresh.autoLoadMore());
        settle(refresh);
    }

    /** Pulls down to refresh and waits until the header is back at rest. */
    protected static void refresh(RefreshLayout refresh) {
        assertTrue(refresh.autoRefresh());
        settle(refresh);
    }

    private static void settle(final RefreshLayout refresh) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                pass(100);
                return refresh.getState() == RefreshState.None;
            }
        });
    }

    /** A request as the web view reports it: the page itself or one of its pictures or scripts. */
    protected static WebResourceRequest webRequest(final String url, final boolean page) {
        return (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getReturnType() == boolean.class ? (Object) ("isForMainFrame".equals(method.getName()) && page) : Uri.parse(url);
                    }
                });
    }

    protected static WebResourceError refused() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    protected static void awaitFinish(final Activity a) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    protected static void waitText(final View root, final String text) {
        try {
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(root).contains(text);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
    }

    /** Clicks the first visible view under root whose text is the given one. */
    protected static void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null)
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        v.performClick();
        idle();
    }

    /** The latest dialog's window, for clickText and texts. */
    protected static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    protected static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static <T> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Every row the list's adapter makes, a line each. */
    static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            sb.append(texts(lv.getAdapter().getView(i, null, lv))).append('\n');
        return sb.toString();
    }

    /** The first visible text view under view whose text is the given one. */
    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock forward, for layouts, animations and delayed posts. */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper while the io threads and the server work, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                idle();
                if (condition.call())
                    return;
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void waitForToast(final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Every visible text of a view tree, in drawing order. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0)
                sb.append(t).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), sb);
        }
    }

    /** Prints what a screen shows and saves it as a PNG under target/screens. */
    protected static void capture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + ": " + texts(root));
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
