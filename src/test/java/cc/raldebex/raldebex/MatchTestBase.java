package cc.raldebex.raldebex;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.fragment.TabMatchFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.State;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the match, live room and team tests. */
abstract class MatchTestBase extends AppTest {

    /** The main screen on its match tab. */
    MainActivity matches() {
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.llTab2).performClick();
        idle();
        return main;
    }

    /** The match tab's page of the given class and "type" argument (null for any). */
    static <T extends Fragment> T page(MainActivity main, Class<T> type, String arg) {
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment2");
        for (Fragment f : ((TabMatchFragment) tab).getChildFragmentManager().getFragments())
            if (type.isInstance(f) && (arg == null || arg.equals(f.getArguments().getString("type"))))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName() + " " + arg);
    }

    static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(R.id.lvData);
    }

    /** The row the list's adapter makes for the first item showing the text. */
    static View row(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (texts(v).contains(text))
                return v;
        }
        throw new AssertionError("no row with " + text);
    }

    static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            sb.append(texts(lv.getAdapter().getView(i, null, lv))).append('\n');
        return sb.toString();
    }

    static void waitRows(final ListView lv, final String text) {
        try {
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return rows(lv).contains(text);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + rows(lv));
        }
    }

    /** Clicks the item of the list or grid under root that shows the text. */
    static void clickItem(View root, String text) {
        View v = find(root, text);
        while (!(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        AdapterView<?> parent = (AdapterView<?>) v.getParent();
        int position = parent.getPositionForView(v);
        parent.performItemClick(v, position, parent.getItemIdAtPosition(position));
        idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static <T> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The feed's score for a live match now or a minute ago. */
    static List<String> scores(State.Match m) {
        long now = System.currentTimeMillis() / 1000;
        List<String> out = new ArrayList<>();
        for (long at : new long[]{now, now - 60}) {
            int[] s = State.score(m, server.state.league(m.league), at);
            out.add(s[0] + " - " + s[1]);
        }
        return out;
    }

    /** Runs the main looper's clock forward, for animations and delayed posts. */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The activity the app asked for last, checked by class, without starting it. */
    Intent started(Class<?> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " but the app started " + intent);
        return intent;
    }
}
