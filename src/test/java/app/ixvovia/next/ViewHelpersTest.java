/*
 * Checks the splash overlay and three small view helpers on a plain Activity that is built fresh
 * for each test. The splash must be the topmost decor child and detach itself once
 * NoirSplash.DURATION has passed. BellClickListener and HiddenSiblingClickListener forward clicks
 * to other views. BringToFrontTask moves its view to the last child position.
 */
package app.ixvovia.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash view and the click and view helpers. */
@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest {
    private Activity activity;

    @Before public void start() {
        Support.freshProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static View top(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The last child of the decor view, the one drawn on top.
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    @Test public void splashCoversTheActivityThenRemovesItself() {
        NoirSplash.NoirSplashView splash = NoirSplash.showForTest(activity);
        assertSame(splash, top(activity));
        // The extra 10 ms lets the removal due at DURATION run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NoirSplash.DURATION + 10));
        assertNull(splash.getParent());
        // The splash is not shown again for home, because this test already showed it once in this
        // process.
        assertFalse(top(Support.home()) instanceof NoirSplash.NoirSplashView);
    }

    @Test public void clickHelpersForwardTheClick() {
        List<Integer> clicks = new ArrayList<>();
        LinearLayout group = new LinearLayout(activity);
        TextView[] views = new TextView[3];
        for (int i = 0; i < views.length; i++) {
            final int index = i;
            views[i] = new TextView(activity);
            views[i].setOnClickListener(view -> clicks.add(index));
            group.addView(views[i]);
        }
        views[1].setVisibility(View.GONE);
        views[2].setVisibility(View.INVISIBLE);
        activity.setContentView(group);

        // The bell listener clicks its own view 0, whichever view was clicked.
        new BellClickListener(views[0]).onClick(views[2]);
        // Clicking the gone child forwards to the invisible child 2, not to itself, so the list
        // becomes 0 then 2.
        new HiddenSiblingClickListener(group).onClick(views[1]);
        assertEquals(List.of(0, 2), clicks);
        views[1].setVisibility(View.VISIBLE);
        views[2].setVisibility(View.VISIBLE);
        // With every child visible, the click is not forwarded and the list stays the same.
        new HiddenSiblingClickListener(group).onClick(views[0]);
        assertEquals(List.of(0, 2), clicks);

        new BringToFrontTask(views[0]).run();
        // The group has three children, so the front is index 2.
        assertSame(views[0], group.getChildAt(2));
    }
}
