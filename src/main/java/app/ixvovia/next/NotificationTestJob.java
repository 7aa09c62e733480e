/*
 * When the job starts, runs NotificationTest.run on its own thread and then always reports the job
 * finished with no reschedule, even if the run throws.
 */
package app.ixvovia.next;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The one-shot job that NotificationTest.queue schedules. */
public class NotificationTestJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try { NotificationTest.run(this); }
            finally { jobFinished(params, false); }
        }, "yoru-notification-test").start();
        // Returning true keeps the job alive until that thread calls jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return false;
    }
}
