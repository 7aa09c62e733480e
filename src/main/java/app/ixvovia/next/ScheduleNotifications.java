package app.ixvovia.next;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The periodic new-episode check, and the schedule channel that notices post on. The schedule
 *  service is not part of the app: its address is the "scheduleUrl" setting in "yoru_settings",
 *  R.string.schedule_url by default. */
public class ScheduleNotifications extends JobService {
    static final String CHANNEL = "yoru_schedule_v1";
    static final int JOB = 62001;
    static final long PERIOD = 3 * 3_600_000L;

    /** As EpisodeAlerts.permitted, for this channel, which it creates. */
    static boolean permitted(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Schedule",
            NotificationManager.IMPORTANCE_DEFAULT));
        return EpisodeAlerts.permitted(context, CHANNEL);
    }

    /** Ids of the profiles whose new-episode alerts are on. */
    static List<String> alerted(Context context) {
        List<String> ids = new ArrayList<>();
        JSONArray profiles = Profiles.list(context);
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile != null && EpisodeAlerts.on(context, profile.optString("id"))) ids.add(profile.optString("id"));
        }
        return ids;
    }

    /** Schedules the periodic check while any profile has alerts on, else cancels it. */
    static void reconcile(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (alerted(context).isEmpty()) { scheduler.cancel(JOB); return; }
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, ScheduleNotifications.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(PERIOD).build());
    }

    static String address(Context context) {
        return context.getSharedPreferences("yoru_settings", Context.MODE_PRIVATE)
            .getString("scheduleUrl", context.getString(R.string.schedule_url));
    }

    /** Fetches the schedule and checks it for each profile whose alerts are on. */
    static void check(Context context, long now) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address(context)).openConnection();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("Schedule answered HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1;) body.write(buffer, 0, read);
            }
        } finally { connection.disconnect(); }
        JSONObject schedule = new JSONObject(body.toString("UTF-8"));
        for (String id : alerted(context)) EpisodeAlerts.check(context, id, schedule, now);
    }

    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            boolean failed = false;
            try { check(this, System.currentTimeMillis()); } catch (Exception error) { failed = true; }
            jobFinished(params, failed);
        }, "yoru-schedule-check").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;
    }
}
