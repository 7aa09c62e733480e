/*
 * Posts a test notification either at once or from a one-shot background job, and records each
 * outcome as a timestamped status string in private shared preferences. queue cancels any earlier
 * test, sets a persisted pending flag and schedules a job; run posts only while that flag is set,
 * so a cancel before the job runs stops the post. All entry points are synchronized on the class,
 * so flag updates and posts don't interleave.
 */
package app.ixvovia.next;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.Instant;

/** Manual and one-shot notification tests. None of this activates schedule notifications. */
final class NotificationTest {
    /**
     * Job id shared by queue and cancel, so cancel removes exactly the job queue scheduled.
     */
    static final int JOB = 62002;
    /**
     * Used with the tag "yoru-test" to post and cancel the notification, and as the PendingIntent
     * request code.
     */
    static final int NOTICE = 62003;

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("yoru_notification_test", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, so a status read right afterwards sees it; the value gets " | "
     * and the current ISO-8601 instant appended.
     */
    static void status(Context context, String value) {
        state(context).edit()
                .putString("status", value + " | " + Instant.now().toString())
                .commit();
    }

    static String status(Context context) {
        return state(context).getString("status", "No test requested");
    }

    static synchronized void post(Context context) {
        if (!ScheduleNotifications.permitted(context)) {
            status(context, "Blocked by Android permission/channel");
            return;
        }
        Intent open = new Intent(context, ProfileActivity.class);
        open.putExtra("notificationTest", true);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code.
        manager.notify("yoru-test", NOTICE, new Notification.Builder(context, ScheduleNotifications.CHANNEL)
                .setSmallIcon(R.drawable.ic_yoru_schedule)
                .setContentTitle("Noir notification test")
                .setContentText("Manual test only. Automatic show alerts remain OFF.")
                .setContentIntent(PendingIntent.getActivity(context, NOTICE, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build());
        status(context, "Posted to Android; visible delivery needs your confirmation");
    }

    static synchronized void queue(Context context) {
        // Clearing first leaves only the new job outstanding and removes any earlier test
        // notification.
        cancel(context);
        if (!ScheduleNotifications.permitted(context)) {
            status(context, "Blocked by Android permission/channel");
            return;
        }
        // The flag is set before scheduling and reset if the scheduler rejects the job.
        state(context).edit().putBoolean("pending", true).commit();
        // Runs no earlier than 60,000 ms (1 minute); the 300,000 ms (5 minute) override deadline
        // lets it run even if it is not otherwise due.
        JobInfo info = new JobInfo.Builder(JOB, new ComponentName(context, NotificationTestJob.class))
                .setMinimumLatency(60_000L)
                .setOverrideDeadline(300_000L)
                .build();
        int result = context.getSystemService(JobScheduler.class).schedule(info);
        if (result != JobScheduler.RESULT_SUCCESS) {
            state(context).edit().putBoolean("pending", false).commit();
        }
        status(context, result == JobScheduler.RESULT_SUCCESS
                ? "One-shot queued: not before 1 minute; Android may delay beyond 5 minutes"
                : "Android rejected test job");
    }

    static synchronized void cancel(Context context) {
        state(context).edit().putBoolean("pending", false).commit();
        context.getSystemService(JobScheduler.class).cancel(JOB);
        context.getSystemService(NotificationManager.class).cancel("yoru-test", NOTICE);
        status(context, "Test job/notification cancelled");
    }

    static synchronized void run(Context context) {
        if (state(context).getBoolean("pending", false)) {
            // Clearing the flag before posting makes a second run of the same job do nothing.
            state(context).edit().putBoolean("pending", false).commit();
            status(context, "Background job started");
            post(context);
        }
    }
}
