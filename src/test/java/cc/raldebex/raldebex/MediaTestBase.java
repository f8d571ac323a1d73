package cc.raldebex.raldebex;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.util.sp.SPLable;
import cc.raldebex.raldebex.util.sp.SPUtils;

import org.junit.Before;

import java.lang.reflect.Field;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the video and replay tests share: fresh label statics, the main screen's tab, list rows, follows, the share sheet. */
abstract class MediaTestBase extends AppTest {

    protected MainActivity main;
    /** The shown main tab's root view. */
    protected View tab;

    @Before
    public void forgetStatics() throws Exception {
        forget(SPUtils.class, "spUtils", null);
        forget(SPLable.class, "listLable", null);
        forget(SPLable.class, "intRecommendType", -1);
    }

    private static void forget(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected void mainTab(int button, int n) {
        main = launch(MainActivity.class, null);
        main.findViewById(button).performClick();
        idle();
        tab = main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment" + n).getView();
    }

    /** Taps the view that handles clicks for the text, as a finger on it does. */
    protected static void tap(View root, String text) {
        View v = withText(root, text);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Every row of a list as the adapter binds it, shown or not. */
    protected static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            sb.append(texts(list.getAdapter().getView(i, null, list)));
        return sb.toString();
    }

    protected Set<String> follows(String type) {
        return server.state.users.get("1").follows.get(type);
    }

    protected void assertShared(String title, String link) {
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }
}
