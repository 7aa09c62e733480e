/*
 * Checks the new-episode alert job and the manual notification test by running their JobService
 * classes directly rather than waiting for the scheduler. Each test works on the shared
 * application context. It changes settings through EpisodeAlerts or NotificationTest, reads the
 * pending JobInfo back from the JobScheduler, runs the job with runJob and reads posted notices
 * through Support.notices. The check-job test also serves a schedule from a loopback HttpServer.
 * It writes that server's URL into preferences before the job runs and stops the server in a
 * finally block.
 */
package app.ixvovia.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** New-episode alerts and the notification test, through their jobs. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's scheduler keeps what EpisodeAlerts and NotificationTest schedule, so the
     * pending JobInfo can be inspected without running it.
     */
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);

    /**
     * Each test starts with posting allowed; checkJobPostsNewEpisodesOnce revokes this grant near
     * its end to reach the blocked status.
     */
    @Before public void allow() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

    private static void runJob(Class<? extends JobService> type) throws InterruptedException {
        // A new service instance is built and created for each run, so nothing is carried between
        // runs except stored preferences and posted notices.
        JobService job = Robolectric.buildService(type).create().get();
        // The JobParameters are null here; onStartJob may return before its work ends, which is
        // why the finished flag is polled next.
        job.onStartJob(null);
        // Support.waitFor polls up to 200 times at 50 ms, about ten seconds, and then asserts the
        // job called jobFinished.
        Support.waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    /**
     * Turning alerts on for "main" must leave a periodic check that needs any network; turning
     * them off must leave no pending job at all.
     */
    @Test public void toggleSchedulesAndCancelsTheCheck() {
        EpisodeAlerts.set(app, "main", true);
        JobInfo check = jobs.getPendingJob(ScheduleNotifications.JOB);
        assertTrue(check.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, check.getNetworkType());
        EpisodeAlerts.set(app, "main", false);
        assertEquals(List.of(), jobs.getAllPendingJobs());
    }

    /**
     * Each airing adds its ISO local date to episode_schedule and maps that date to its HH:mm time
     * in times; two airings on one day would repeat the date in the array and keep only the later
     * time in the map.
     */
    private static JSONObject aired(String id, String title, ZonedDateTime... times) throws Exception {
        JSONArray days = new JSONArray();
        JSONObject byDay = new JSONObject();
        for (ZonedDateTime time : times) {
            days.put(time.toLocalDate().toString());
            byDay.put(time.toLocalDate().toString(), time.format(DateTimeFormatter.ofPattern("HH:mm")));
        }
        return new JSONObject().put("id", id).put("title", title).put("episode_schedule", days).put("times", byDay);
    }

    @Test public void checkJobPostsNewEpisodesOnce() throws Exception {
        // Times are built in the Schedule.INDIA zone, and every item's latest airing is between
        // one and five hours in the past.
        ZonedDateTime now = Instant.now().atZone(Schedule.INDIA);
        String schedule = new JSONObject().put("items", new JSONArray()
            .put(aired("s1", "Frieren", now.minusDays(3), now.minusHours(2)))
            .put(aired("s2", "Sousou no Frieren S2", now.minusHours(5)))
            .put(aired("s3", "Unrelated", now.minusHours(1)))).toString();
        HttpServer server = Support.server();
        server.createContext("/schedule.json", exchange -> {
            byte[] body = schedule.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The job fetches its schedule from this scheduleUrl preference, so the preference must be
        // written before the first runJob.
        app.getSharedPreferences("yoru_settings", 0).edit().putString("scheduleUrl", Support.url(server, "/schedule.json")).commit();
        EpisodeAlerts.set(app, "main", true);
        // The library decides which notices appear. One entry has no link, and the expected notice
        // shows it matched s1 by title. The other is tied to s2 by its scheduleLink id. s3 has no
        // library entry and posts nothing.
        Profiles.data(app, "main").edit().putLong("newEpSince", 1L).putString("library", new JSONArray()
            .put(new JSONObject().put("title", "Frieren"))
            .put(new JSONObject().put("title", "Frieren II").put("scheduleLink", new JSONObject().put("id", "s2")))
            .toString()).commit();
        try {
            runJob(ScheduleNotifications.class);
            // Sorted because the order of active notifications is not fixed; the texts use the
            // library titles, not the schedule titles.
            assertEquals(List.of("Frieren II new episode is out", "Frieren new episode is out"),
                Support.notices(app, "New episode").stream().sorted().toList());
            assertTrue(EpisodeAlerts.status(app, "main").endsWith(" · 2 Library titles on the schedule · 2 new"));
            // Notices are cleared before the second run, so an empty result shows the job itself
            // remembers what it delivered; the status also drops its " · 2 new" suffix.
            app.getSystemService(NotificationManager.class).cancelAll();
            runJob(ScheduleNotifications.class);
            assertEquals(List.of(), Support.notices(app, null));
            assertTrue(EpisodeAlerts.status(app, "main").endsWith(" · 2 Library titles on the schedule"));

            shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // Removing newEpDelivered makes both episodes new again, so the revoked permission is
            // the only thing that stops posting, and the status reports it instead of the counts.
            Profiles.data(app, "main").edit().remove("newEpDelivered").commit();
            runJob(ScheduleNotifications.class);
            assertEquals(List.of(), Support.notices(app, null));
            assertEquals("Notifications are blocked for Noir in Android settings", EpisodeAlerts.status(app, "main"));
        } finally { server.stop(0); }
    }

    @Test public void notificationTestPostsOnceUnlessCancelled() throws Exception {
        NotificationTest.queue(app);
        // The test notice is queued with a minimum delay of 60,000 ms, one minute.
        assertEquals(60_000L, jobs.getPendingJob(NotificationTest.JOB).getMinLatencyMillis());
        runJob(NotificationTestJob.class);
        assertEquals(List.of("Manual test only. Automatic show alerts remain OFF."), Support.notices(app, "Noir notification test"));
        app.getSystemService(NotificationManager.class).cancelAll();
        // A second run after clearing posts nothing, so the notice goes out once per queue.
        runJob(NotificationTestJob.class);
        assertEquals(List.of(), Support.notices(app, null));

        NotificationTest.queue(app);
        // Cancelling right after queueing leaves no pending job, and running the job anyway still
        // posts nothing.
        NotificationTest.cancel(app);
        assertEquals(List.of(), jobs.getAllPendingJobs());
        runJob(NotificationTestJob.class);
        assertEquals(List.of(), Support.notices(app, null));

        // Opening the chooser with the notificationTest extra is what marks the test as delivered
        // in its status.
        Robolectric.buildActivity(ProfileActivity.class,
            new Intent(app, ProfileActivity.class).putExtra("notificationTest", true)).setup();
        assertTrue(NotificationTest.status(app).startsWith("Delivered: opened from the test notification | "));
    }
}
