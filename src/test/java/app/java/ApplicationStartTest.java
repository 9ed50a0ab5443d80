/*
 * A single Robolectric test of the application's startup work and of how it reacts when the
 * process comes to the foreground and goes back. It first drains the main looper so work posted
 * during onCreate has run. It then starts the androidx startup provider, so that
 * ProcessLifecycleOwner tracks activities, before driving one activity through start and stop. The
 * reopen flags in UserDefaults are checked after each change.
 */
package app.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import app.java.activity.TicTacToeActivity;
import app.utils.UserDefaults;

import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** J1: Application.onCreate runs whole, and the process lifecycle flips the reopen-ad flags. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void startsWholeAndFlipsReopenFlags() {
        Application app = Application.getInstance();
        // Runs tasks that onCreate posted to the main looper before their results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.defaults);
        assertNotNull("MobileAds initialised", app.adRequest);
        assertTrue("Calligraphy interceptor", ViewPump.get().interceptors().stream()
                .anyMatch(interceptor -> interceptor instanceof CalligraphyInterceptor));
        assertEquals("interstitial-on-start", app.startupAndroidInterstitialAdID);

        // ProcessLifecycleOwner follows activity lifecycles only once the startup provider has
        // initialised it, so this must come before the activity is built.
        Robolectric.setupContentProvider(InitializationProvider.class);
        ActivityController<TicTacToeActivity> activity = Robolectric.buildActivity(TicTacToeActivity.class).setup();
        assertTrue(ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        UserDefaults defaults = new UserDefaults(app);
        // Coming to the foreground sets both reopen flags.
        assertTrue(defaults.getShowAdOnReOpen());
        assertTrue(defaults.getStartedFirstLunch());

        // Set true so the check below shows the stop path clears it.
        defaults.setDisplayedOnReOpen(true);
        activity.pause().stop();
        // ProcessLifecycleOwner reports the stop after a short delay, so the looper is advanced a
        // full second.
        Host.idle(Duration.ofSeconds(1));
        assertEquals(false, defaults.getStartedFirstLunch());
        assertEquals(false, defaults.getDisplayedOnReOpen());
    }
}
