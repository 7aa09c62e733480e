package app.ixvovia.next;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The app's start, run by the README's start command and left out of the test run: it opens the
 *  app as the launcher does, waits out the splash, picks the first profile and prints each screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        Activity main = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NoirSplash.DURATION));
        Activity chooser = Robolectric.buildActivity(ProfileActivity.class,
            shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup rows = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Profile chooser:\n" + texts(rows));
        rows.getChildAt(0).performClick();
        Activity home = Robolectric.buildActivity(MainActivity.class,
            shadowOf(chooser).getNextStartedActivity()).setup().get();
        System.out.println("Home screen:\n" + texts(home.findViewById(android.R.id.content)));
    }

    /** The text of every TextView under the view, a line each. */
    static String texts(View view) {
        if (view instanceof TextView) return "  " + ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
