/*
 * Checks Breadcrumb, the local trail of marked steps that is rendered as a text block under a
 * diagnostic header. Tests either start MainActivity, which marks the session and its onCreate, or
 * write marks directly with Breadcrumb.mark. They then read Breadcrumb.display, whose second line
 * is a one-sentence summary of how the previous run ended. Before each test, Support.freshProcess
 * resets the once-per-process flags, so starting MainActivity acts as a cold start.
 */
package app.ixvovia.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void fresh() { Support.freshProcess(); }

    private String summary() { return Breadcrumb.display(app).split("\n")[1]; }

    @Test public void startMarksTheSessionAndABackgroundCrashIsRecorded() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String shown = Breadcrumb.display(app);
        assertTrue(shown.startsWith("NOIR DIAGNOSTIC (local only) - Noir 0.1.7 build 8 - seen "));
        assertTrue(shown.contains("  main.onCreate\n") && shown.contains("  --- session 0.1.7\n"));

        // The uncaught handler runs on the dying thread before it ends, so after join the crash
        // line is already in the trail, with the thread name and a note that the process went on.
        Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        worker.start();
        worker.join();
        assertTrue(Breadcrumb.display(app).contains(
            "  CRASHED: java.lang.IllegalStateException: boom (thread worker, background thread kept running)\n"));
    }

    /** The summary tells how the run before the newest session mark ended. */
    @Test public void summaryTellsHowTheLastRunEnded() {
        Breadcrumb.mark(app, "--- session 0.1.7");
        Breadcrumb.mark(app, "main.onCreate");
        // Two session marks with only main.onCreate between them mean the earlier run never got
        // past opening.
        Breadcrumb.mark(app, "--- session 0.1.7");
        assertEquals("The app died in the middle of opening, before the home screen was drawn.", summary());
        // A recorded exit line after the newest session mark takes over the summary and quotes its
        // reason text as written.
        Breadcrumb.mark(app, "exit#0 reason=reason99 status=0 desc=-");
        assertEquals("Phone recorded how the app ended: reason99.", summary());
        Breadcrumb.mark(app, "finish:chooseProfile");
        // A finish:chooseProfile mark followed by a new session means the run ended by leaving for
        // the chooser.
        Breadcrumb.mark(app, "--- session 0.1.7");
        assertEquals("The app closed itself to show the profile chooser, then nothing came up.", summary());
    }

    /** The phone lists exits newest first, and the summary follows the newest. */
    @Test public void summaryFollowsTheNewestOfSeveralExits() {
        // The crash is added first and the ANR second; the expected summary names the ANR.
        for (int reason : new int[] {ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_ANR})
            shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setReason(reason).build());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Phone says: the app stopped responding and was closed.", summary());
    }

    @Test public void trailShowsFourteenLinesAndCountsTheOlderOnes() {
        // Twenty marks, steps 0 to 19. The newest fourteen, 6 to 19, are shown, and the 20 - 14 =
        // 6 older ones are only counted in the footer.
        for (int i = 0; i < 20; i++) Breadcrumb.mark(app, "step " + i);
        String shown = Breadcrumb.display(app);
        assertTrue(shown.contains("  step 19\n") && shown.contains("  step 6\n") && !shown.contains("  step 5\n"));
        assertTrue(shown.endsWith("\n... 6 older line(s)\n"));
    }

    @Test public void attachAddsItsBlockOnceAndRefreshesIt() {
        MainActivity home = Support.home();
        // Attaching twice must reuse the one block and refresh its text with the later mark; the
        // last check shows the home content stays in place beside it.
        Breadcrumb.attach(home);
        Breadcrumb.mark(home, "later");
        Breadcrumb.attach(home);
        ArrayList<View> blocks = new ArrayList<>();
        home.findViewById(android.R.id.content).findViewsWithText(blocks, "NOIR DIAGNOSTIC", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, blocks.size());
        assertTrue(((TextView) blocks.get(0)).getText().toString().contains("  later\n"));
        assertTrue(Launch.texts(home.findViewById(android.R.id.content)).contains("  Main\n"));
    }
}
