/*
 * Checks the launch flow. A cold start of MainActivity puts the splash on top of its window and
 * finishes once NoirSplash.DURATION has passed. It then opens the profile chooser, whose only row
 * leads to the home screen. When a profile is already active, as Support.home arranges,
 * MainActivity shows home under the splash and starts no other activity. Support.freshProcess runs
 * before each test so both begin as a cold start.
 */
package app.ixvovia.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before public void fresh() { Support.freshProcess(); }

    private static boolean splashOver(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The splash is the last child of the decor view, so it draws above the content.
        return decor.getChildAt(decor.getChildCount() - 1) instanceof NoirSplash.NoirSplashView;
    }

    @Test public void firstStartShowsSplashThenChooserThenHome() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(splashOver(first));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NoirSplash.DURATION));
        // Once the splash time has passed, the first activity finishes and leaves the chooser as
        // its next started activity.
        assertTrue(first.isFinishing());
        ProfileActivity chooser = Robolectric.buildActivity(ProfileActivity.class,
            shadowOf(first).getNextStartedActivity()).setup().get();
        // A fresh install lists the single default profile, Main.
        assertEquals("  Main\n", Launch.texts(chooser.findViewById(android.R.id.content)));
        ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
            shadowOf(chooser).getNextStartedActivity()).setup().get();
        TextView heading = Support.heading(home);
        assertEquals("Main", heading.getText().toString());
        // The default profile's heading uses the first accent colour.
        assertEquals(ThemeSet.ACCENTS[0], heading.getCurrentTextColor());
    }

    @Test public void laterStartGoesHomeUnderTheSplash() {
        MainActivity home = Support.home();
        assertTrue(splashOver(home));
        assertTrue(Launch.texts(home.findViewById(android.R.id.content)).startsWith("  Main\n"));
        // No chooser is started when a profile is already active.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
