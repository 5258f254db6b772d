/*
 * Checks where SplashActivity sends the user, under Robolectric with a paused main looper whose
 * clock the test moves forward by hand. The shared helper starts the splash, moves past the delay,
 * and reads back the one activity that was started. The tests set flags on the AppBean singleton
 * before calling it, and the second test changes a flag between two calls.
 */
package jp.co.beltelio.mcopy.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.help.activities.HowToApplicationGuideActivity;
import jp.co.beltelio.mcopy.help.activities.TalrovelExplainPermissionActivity;
import jp.co.beltelio.mcopy.main.activities.TalrovelMainMenuActivity;
import jp.co.beltelio.mcopy.splash.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the splash routes after 2 s as TalrovelSplashFragment.navigateToNextScreen says. */
@RunWith(RobolectricTestRunner.class)
public class SplashRouteTest {
    /**
     * Each call builds a new SplashActivity, so the route reflects the AppBean flags as they are
     * at that moment.
     */
    private static String routeFromSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash's delay is bracketed: nothing may start by 1900 ms, and by 2100 ms (1900 +
        // 200) the splash must have started the next screen and be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        // The call on the earlier line returned null, so this is the first activity the splash
        // started.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunOpensTheApplicationGuide() {
        // No flags are set here, so this test relies on AppBean's starting values routing to the
        // guide.
        assertEquals(HowToApplicationGuideActivity.class.getName(), routeFromSplash());
    }

    @Test
    public void guideOffOpensThePermissionExplanationUntilPermissionsWereRequested() {
        // With the guide off and no permission request recorded, the splash must show the
        // permission explanation.
        AppBean.getInstance().setShowHowToGuide(false);
        assertEquals(TalrovelExplainPermissionActivity.class.getName(), routeFromSplash());
        // Once requested, only the platform's rationale (none here) brings the explanation back.
        AppBean.getInstance().setPermissionRequested(true);
        assertEquals(TalrovelMainMenuActivity.class.getName(), routeFromSplash());
    }
}
