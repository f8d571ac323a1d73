/*
 * Shared helpers for the video and replay tests, built on the fields that mainTab fills. mainTab
 * opens the main screen on one tab and keeps the activity and that tab's view. page and list read
 * main, so they work only after mainTab has run; they search the activity's nested fragments for a
 * shown page, found by class and "tag" argument. The other two helpers read user 1's follows from
 * server state and check the intent that shared() returns.
 */
package cc.raldebex.raldebex;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import cc.raldebex.raldebex.activity.MainActivity;

import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the video and replay tests share: fresh label statics, the main screen's tab, follows, the share sheet. */
abstract class MediaTestBase extends AppTest {

    /**
     * Set by mainTab; page and list read it, so any test that calls them must call mainTab first.
     */
    protected MainActivity main;
    protected View tab;

    protected void mainTab(int button, int n) {
        // No extras are passed, and the main screen shows its default tab until the click below.
        main = launch(MainActivity.class, null);
        main.findViewById(button).performClick();
        // Lets the click's fragment work run before the lookup, which uses the tag prefix plus the
        // tab number, for example "MainActivity.tabFragment3".
        idle();
        tab = main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment" + n).getView();
    }

    /** The shown label page of the given class and tag (null for the page without one). */
    protected <T extends Fragment> T page(Class<T> type, String tag) {
        // Only fragments one level down, the children of each top-level fragment, are searched;
        // the first match wins and null means none is shown.
        for (Fragment parent : main.getSupportFragmentManager().getFragments())
            for (Fragment f : parent.getChildFragmentManager().getFragments()) {
                // A page with no arguments, or with no "tag" in them, counts as untagged, so a
                // null tag matches only such pages.
                String t = f.getArguments() == null ? null : f.getArguments().getString("tag");
                if (type.isInstance(f) && f.getView() != null && (tag == null ? t == null : tag.equals(t)))
                    return type.cast(f);
            }
        return null;
    }

    /** The page's list, once it shows rows. */
    protected ListView list(final Class<? extends Fragment> type, final String tag) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = page(type, tag);
                // getChildCount counts row views already laid out, so the wait ends once the list
                // has drawn at least one row.
                return f != null && f.getView().<ListView>findViewById(R.id.lvData).getChildCount() > 0;
            }
        });
        return page(type, tag).getView().findViewById(R.id.lvData);
    }

    protected Set<String> follows(String type) {
        // Reads user "1"'s set for the type as it is now; it is null if that type was never set.
        return server.state.users.get("1").follows.get(type);
    }

    protected void assertShared(String title, String link) {
        Intent send = shared();
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Gives the full share text as the failure message, so a wrong link is easy to see.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }
}
