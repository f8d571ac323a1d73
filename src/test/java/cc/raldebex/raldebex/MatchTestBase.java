package cc.raldebex.raldebex;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.fragment.TabMatchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.State;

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
        View v = containing(root, text);
        while (!(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        AdapterView<?> parent = (AdapterView<?>) v.getParent();
        int position = parent.getPositionForView(v);
        parent.performItemClick(v, position, parent.getItemIdAtPosition(position));
        idle();
    }

    /** The first text view under view whose text holds the given one (a line's name ends in an icon span). */
    static View containing(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = containing(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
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
}
