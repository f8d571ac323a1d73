package cc.raldebex.raldebex;

import android.content.Intent;
import android.os.Looper;

import cc.raldebex.raldebex.util.VideoPlayUtil;
import cc.raldebex.raldebex.util.sp.SPLable;
import cc.raldebex.raldebex.util.sp.SPUtils;
import cc.raldebex.raldebex.view.Video.NEVideoView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Resets the statics the app keeps across tests, and small helpers of HomeTest and ArticleTest. */
final class AppStatics {

    /** Forgets what the app keeps in statics from one test to the next: preferences, labels and the shared player. */
    static void forget() throws Exception {
        set(SPUtils.class, "spUtils", null);
        set(SPLable.class, "listLable", null);
        set(SPLable.class, "intRecommendType", -1);
        set(VideoPlayUtil.class, "mVideoPlayUtil", null);
        NEVideoView.isFirstFlow = false;
    }

    /** Runs the main looper for a second of its clock: layouts, animations, delayed posts. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The activity the app asked for last, checking its class. */
    static Intent started(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
