/*
 * Sends per-profile notifications for newly aired episodes of Library titles. The on/off flag, the
 * start of the catch-up window, a map from delivered alert keys to post times, and a status line
 * all live in the profile's preferences. check matches each schedule item to the Library by
 * normalized title or by a schedule link. It converts each listed air day and row time to an
 * instant and posts one notification per episode key not yet delivered. set restarts the window
 * and asks ScheduleNotifications to reconcile.
 */
package app.ixvovia.next;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class EpisodeAlerts {
    private EpisodeAlerts() {}

    static final String KEY     = "newEpisodeAlerts";
    static final String CHANNEL = "yoru_new_episodes_v1";
    /** Catch-up window: an episode that aired up to this long before a check, and not before the
     *  alert was turned on, still earns a notification. Anything older never notifies. */
    static final long WINDOW = 48L * 3_600_000L;

    /**
     * Returns false when the flag is unset or the profile's preferences cannot be read.
     */
    static boolean on(Context context, String profileId) {
        try { return Profiles.data(context, profileId).getBoolean(KEY, false); }
        catch (Exception ignored) { return false; }
    }

    static void set(Context context, String profileId, boolean on) {
        SharedPreferences.Editor editor =
            Profiles.data(context, profileId).edit().putBoolean(KEY, on);
        // Re-toggling must restart the catch-up window, or turning it off and on would surface
        // everything aired in between.
        if (on) editor.putLong("newEpSince", System.currentTimeMillis());
        else editor.remove("newEpSince");
        // commit writes synchronously, so the new flag and window start are on disk before
        // reconcile runs.
        editor.commit();
        ScheduleNotifications.reconcile(context);
    }

    /**
     * Creating a channel that already exists only updates its name and description and keeps the
     * user's importance setting, so this can run before every check.
     */
    static void channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "New episodes",
            NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("A new episode of a title in your Library has aired");
        manager.createNotificationChannel(channel);
    }

    static boolean permitted(Context context) {
        // Make sure the channel exists before reading its importance.
        channel(context);
        return permitted(context, CHANNEL);
    }

    /** As above, for a channel that already exists. */
    static boolean permitted(Context context, String channelId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // All must hold: the runtime notification permission on API 33 and later (earlier levels
        // need none), notifications enabled for the app, the channel present, and the channel not
        // set to none by the user.
        return (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
            && manager.areNotificationsEnabled() && channel != null
            && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static String norm(String title) {
        // Lower-cases the title and drops every run of characters that are not letters or digits,
        // so "Re:Zero - Season 2" becomes "rezeroseason2"; null gives an empty string.
        return title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    static String status(Context context, String profileId) {
        // Before the first check this gives "No check yet"; unreadable preferences give an empty
        // string.
        try { return Profiles.data(context, profileId).getString("newEpStatus", "No check yet"); }
        catch (Exception ignored) { return ""; }
    }

    /** Compare one schedule response with the profile Library and post a notification for each
     *  newly aired episode of a Library match. {@code delivered} records what was already posted
     *  so repeated checks stay idempotent. */
    static synchronized int check(Context context, String profileId,
                                  JSONObject response, long now) throws Exception {
        // The class lock serializes checks, so two concurrent checks cannot read the same
        // delivered map and both post one key.
        SharedPreferences prefs = Profiles.data(context, profileId);
        if (!prefs.getBoolean(KEY, false)) return 0;
        // Records why nothing was posted so that the status line can show it.
        if (!permitted(context)) {
            prefs.edit().putString("newEpStatus", "Notifications are blocked for Noir in Android settings").apply();
            return 0;
        }

        long since = prefs.getLong("newEpSince", 0L);
        // A missing window start is set to now, so on that first check start = max(now, now - 48h)
        // = now and only an episode airing exactly now passes.
        if (since == 0L) { prefs.edit().putLong("newEpSince", since = now).apply(); }

        JSONArray library = new JSONArray(prefs.getString("library", "[]"));
        Set<String> titles = new HashSet<>();
        List<JSONObject> matchingEntries = new ArrayList<>();
        for (int i = 0; i < library.length(); i++) {
            JSONObject item = library.optJSONObject(i);
            // Movies are skipped. Each series adds its own title and its metadata name, and an
            // entry with a schedule link is also kept for link matching.
            if (item == null || "Movies".equals(item.optString("type"))) continue;
            titles.add(norm(item.optString("title")));
            JSONObject meta = item.optJSONObject("meta");
            if (meta != null) titles.add(norm(meta.optString("name")));
            if (item.optJSONObject("scheduleLink") != null) matchingEntries.add(item);
        }
        // Removing the empty title stops a schedule item whose title normalizes to "" from
        // matching.
        titles.remove("");
        JSONObject delivered = new JSONObject(prefs.getString("newEpDelivered", "{}"));
        // Drop delivery records older than 30 days so storage stays bounded.
        List<String> expired = new ArrayList<>();
        for (Iterator<String> old = delivered.keys(); old.hasNext();) {
            // Values are post times in milliseconds, and 30 days is 2,592,000,000 ms; a
            // non-numeric value reads as now and is kept.
            String key = old.next(); if (now - delivered.optLong(key, now) > 30L * 86_400_000L) expired.add(key);
        }
        for (String key : expired) delivered.remove(key);

        JSONArray items = response.optJSONArray("items");
        // The lower bound is the later of the window start and 48 hours ago: alerts turned on 10
        // hours ago give the switch-on time, and alerts on for 3 days give now minus 48 hours.
        int matches = 0, posted = 0; long start = Math.max(since, now - WINDOW);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            // An exact normalized title match shows the schedule's title; otherwise the first
            // linked Library entry supplies its own title, falling back to the schedule's.
            String displayTitle = titles.contains(norm(item.optString("title")))
                ? item.optString("title") : null;
            for (JSONObject entry : matchingEntries)
                if (displayTitle == null && ScheduleAlertPolicy.linked(entry, item))
                    displayTitle = entry.optString("title", item.optString("title"));
            if (displayTitle == null) continue;
            matches++;
            JSONArray schedule = item.optJSONArray("episode_schedule");
            JSONObject episodes = item.optJSONObject("episodes");
            for (int k = 0; schedule != null && k < schedule.length(); k++) {
                final LocalDate day;
                // Days that do not parse as ISO dates, and days without a row time, are skipped;
                // the air time is taken in the Schedule.INDIA zone.
                try { day = LocalDate.parse(schedule.optString(k)); } catch (Exception ignore) { continue; }
                final LocalTime time = Schedule.rowTime(item, day); if (time == null) continue;
                long air = day.atTime(time).atZone(Schedule.INDIA).toInstant().toEpochMilli();
                // Only episodes that have already aired, and not before start, qualify.
                if (air > now || air < start) continue;
                int episode = episodes == null ? 0 : episodes.optInt(day.toString(), 0);
                // The key is the schedule id plus the episode number, or plus the day when no
                // positive number is listed, as in "abc:7"; a key already in the record is not
                // posted again.
                String key = item.optString("id") + ":" + (episode > 0 ? episode : day.toString());
                if (delivered.has(key)) continue;
                // The key is recorded before posting, and posted counts each new alert.
                delivered.put(key, now); post(context, profileId, key, displayTitle, episode); posted++;
            }
        }
        while (delivered.length() > 400) delivered.remove(delivered.keys().next());
        // Status line: the check time in the device zone, the number of matched schedule items
        // with "title" pluralized unless it is 1, and the number posted when above zero.
        prefs.edit().putString("newEpDelivered", delivered.toString())
            .putString("newEpStatus", "Last check " + Instant.ofEpochMilli(now)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.ENGLISH))
                + " · " + matches + " Library title" + (matches == 1 ? "" : "s") + " on the schedule"
                + (posted > 0 ? " · " + posted + " new" : "")).apply();
        return posted;
    }

    static String text(String title, int episode) {
        // Example: ("Show", 5) gives "Show Ep 5 is out"; episode 0 gives "Show new episode is
        // out".
        return title + (episode > 0 ? " Ep " + episode : " new episode") + " is out";
    }

    static void post(Context context, String profileId, String deliveryId, String title, int episode) {
        // Tapping the notification opens ProfileActivity in a fresh task, clearing any existing
        // one.
        Intent open = new Intent(context, ProfileActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String body = text(title, episode);
        Notification notification = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_yoru_schedule).setContentTitle("New episode")
            .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(PendingIntent.getActivity(context, (profileId + deliveryId).hashCode(),
                open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true).setColor(0xFFCFB4FF).build();
        // The tag and id both derive from profile and delivery key, so posting the same key again
        // replaces its notification and profiles stay apart; the id also serves as the
        // PendingIntent request code.
        context.getSystemService(NotificationManager.class).notify(
            "newep:" + profileId, (profileId + deliveryId).hashCode(), notification);
    }
}
