package cc.raldebex.raldebex;

import android.content.Intent;
import android.view.View;

import cc.raldebex.raldebex.activity.MainActivity;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the video and replay tests share: fresh label statics, the main screen's tab, follows, the share sheet. */
abstract class MediaTestBase extends AppTest {

    protected MainActivity main;
    protected View tab;

    protected void mainTab(int button, int n) {
        main = launch(MainActivity.class, null);
        main.findViewById(button).performClick();
        idle();
        tab = main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment" + n).getView();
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
