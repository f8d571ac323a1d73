package cc.raldebex.raldebex;

import android.content.Intent;
import android.os.Looper;


import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Small helpers of HomeTest and ArticleTest. */
final class AppStatics {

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
}
