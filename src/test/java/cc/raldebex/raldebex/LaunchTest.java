/*
 * Follows a cold start from the package's launcher intent. StartActivity counts down until its
 * step text offers to skip and then finishes on its own. RecommendTypeActivity takes a football
 * choice, and MainActivity must then show feed content, all five tab buttons and a fragment of
 * each tab class, with the home tab visible. capture keeps each screen under the given name.
 */
package cc.raldebex.raldebex;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.activity.RecommendTypeActivity;
import cc.raldebex.raldebex.activity.StartActivity;
import cc.raldebex.raldebex.fragment.Tab1Fragment;
import cc.raldebex.raldebex.fragment.TabMatchFragment;
import cc.raldebex.raldebex.fragment.TabMeFragment;
import cc.raldebex.raldebex.fragment.TabVideoFragment;
import cc.raldebex.raldebex.fragment.TabVideotapeFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start: the launcher intent, the splash from the server's splash page, the first-run
 * choice, then the main screen with its five tabs. The README's start command runs this and keeps
 * what each screen shows (printed, and a PNG under target/screens).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest {

    @Test
    public void startsFromLauncherThroughSplashToMainTabs() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        final StartActivity splash = launch(StartActivity.class, launcher);
        final TextView step = splash.findViewById(R.id.tv_step);
        // Waits for the countdown text to offer 跳过, without tapping it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return step.getText().toString().contains("跳过");
            }
        });
        capture(splash, "1-splash");
        // The splash must finish by itself; nothing is tapped.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });

        RecommendTypeActivity choice = next(RecommendTypeActivity.class);
        capture(choice, "2-choose-sport");
        // Choosing football and confirming must lead to the main screen.
        choice.findViewById(R.id.rbtnFootball).performClick();
        choice.findViewById(R.id.btnOk).performClick();

        final MainActivity main = next(MainActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the feed data, not just the layout, before capturing.
                return AppTest.texts(main.getWindow().getDecorView()).contains("湖人");
            }
        });
        capture(main, "3-main");
        int[] tabs = {R.id.tvTab1, R.id.tvTab2, R.id.tvTab3, R.id.tvTab4, R.id.tvTab5};
        for (int id : tabs)
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        Class<?>[] fragments = {Tab1Fragment.class, TabMatchFragment.class, TabVideoFragment.class, TabVideotapeFragment.class, TabMeFragment.class};
        // Each tab's fragment must exist in the manager, but only the home tab must be visible.
        for (Class<?> type : fragments)
            assertTrue(type.getSimpleName(), hasFragment(main, type));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment1").isVisible());
    }

    /**
     * True if any fragment now held by the activity's manager is an instance of type; subclasses
     * count too.
     */
    private static boolean hasFragment(MainActivity main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return true;
        return false;
    }
}
