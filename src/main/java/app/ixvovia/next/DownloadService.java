/*
 * Runs queued downloads on one background thread while the service is in the foreground. It shows
 * a live progress notification for the item in progress and a separate finished or stopped
 * notification per item. Start intents (kick, pause, cancel) arrive on the main thread, apply
 * their action through Downloads and make sure the worker is alive. The worker takes items from
 * Downloads.next until it returns null, then stops the service unless more work has appeared.
 * Downloads change events call refresh, which redraws the progress notification from the stored
 * item, and currentId and lastStart are shared between the main thread and the worker.
 */
package app.ixvovia.next;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import org.json.JSONObject;

/** Foreground service that runs the download queue on a single worker thread and keeps the
 *  progress notification in step with the current item. */
public class DownloadService extends Service {
    /**
     * Channel id and the start-intent actions; any action other than pause or cancel only makes
     * sure the worker is running.
     */
    static final String CH = "yoru_downloads_v1", A_PAUSE = "app.ixvovia.next.dl.PAUSE",
        A_CANCEL = "app.ixvovia.next.dl.CANCEL", A_KICK = "app.ixvovia.next.dl.KICK";
    /**
     * One id for the progress notification, also used as the request code of its content
     * PendingIntent.
     */
    static final int NID = 62092;
    private Thread worker;
    /**
     * Id of the item the worker is processing, null between items; volatile because the main
     * thread reads it in refresh, onTimeout and onDestroy.
     */
    private volatile String currentId;
    /**
     * Latest start id, written on the main thread and read by the worker when it decides whether
     * it may stop the service.
     */
    private volatile int lastStart;
    private volatile String currentTitle = "";
    private PowerManager.WakeLock wake;
    /**
     * Downloads calls this on a change; refresh ignores it unless an item is being processed and
     * still running.
     */
    private final Downloads.Listener listener = new Downloads.Listener() {
        @Override public void changed() { DownloadService.this.refresh(); }
    };

    /**
     * Starts the service as a foreground service and falls back to a plain start if that call
     * throws; if both throw, the exceptions are swallowed, so a failed start is silent.
     */
    public static void kick(Context context) {
        Intent intent = new Intent(context, DownloadService.class).setAction(A_KICK);
        try { context.startForegroundService(intent); }
        catch (Exception e) { try { context.startService(intent); } catch (Exception ignored) {} }
    }

    /**
     * Returns early when the channel already exists, so the channel is created once.
     */
    static void channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CH) != null) return;
        NotificationChannel channel = new NotificationChannel(CH, "Downloads",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Episode download progress");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    /**
     * Makes sure the channel exists before any notification is built, and subscribes to Downloads
     * changes until onDestroy removes the listener.
     */
    @Override public void onCreate() {
        super.onCreate();
        channel(this);
        Downloads.addListener(listener);
    }

    /**
     * Promotes the service to the foreground with a placeholder notification before anything else,
     * since a service started with startForegroundService must call startForeground promptly. A
     * null intent counts as a kick. Pause and cancel act only with the id extra that the
     * notification actions add. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lastStart = startId;
        startFg(build(null));
        String action = intent == null ? A_KICK : intent.getAction();
        String id = intent == null ? null : intent.getStringExtra("id");
        if (A_PAUSE.equals(action) && id != null) Downloads.pause(this, id);
        if (A_CANCEL.equals(action) && id != null) Downloads.delete(this, id);
        ensureWorker();
        return START_NOT_STICKY;
    }

    /**
     * Declares the data-sync foreground type on API 29 and later; an exception from
     * startForeground is swallowed.
     */
    private void startFg(Notification notification) {
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NID, notification);
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized with the worker's own clearing of the field, so at most one worker thread runs;
     * a dead or missing worker is replaced.
     */
    private synchronized void ensureWorker() {
        if (worker != null && worker.isAlive()) return;
        worker = new Thread(this::loop, "yoru-downloads");
        worker.start();
    }

    private void loop() {
        try {
            // Holds a partial wake lock for at most 6 × 60 × 60 × 1000 = 21,600,000 ms so the CPU
            // stays awake with the screen off; failing to get it does not stop the downloads.
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Noir:download");
            wake.acquire(6 * 60 * 60 * 1000L);
        } catch (Throwable ignored) {}
        try {
            JSONObject item;
            while ((item = Downloads.next(this)) != null) {
                currentId = item.optString("id");
                currentTitle = label(item);
                refresh();
                // A normal return posts the finished notification. StopException ends the item
                // with no notification, RefuseException marks it failed with its message, and any
                // other Throwable marks it paused.
                try { Downloads.run(this, item); notifyDone(item, null); }
                catch (Downloads.StopException ignored) {}
                catch (Downloads.RefuseException refused) {
                    Downloads.set(this, currentId, "failed", refused.getMessage());
                    notifyDone(item, refused.getMessage());
                } catch (Throwable failed) {
                    // The paused reason depends on whether the device is online, and it includes
                    // the exception message, or the class name when the message is null.
                    String reason = Downloads.online(this)
                        ? "Download ruk gaya (" + (failed.getMessage() == null
                            ? failed.getClass().getSimpleName() : failed.getMessage()) + "). Tap Resume."
                        : "Network gaya. Tap Resume when online.";
                    Downloads.set(this, currentId, "paused", reason);
                    notifyDone(item, reason);
                }
                // Cleared so that refresh, onTimeout and onDestroy no longer act on the finished
                // item.
                currentId = null;
            }
        } finally {
            // Released in finally, so an exception escaping the loop still frees the wake lock.
            try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignored) {}
            // Rechecks the queue after clearing worker. An item queued after next() returned null
            // would otherwise be left unstarted. The start id is read before that check, so a
            // start that arrives after it keeps the service, and its own worker, running.
            int last = lastStart;
            synchronized (this) { worker = null; }
            // stopForeground(true) runs only when stopSelfResult succeeds, and it removes the
            // progress notification.
            if (Downloads.hasPending(this)) ensureWorker();
            else if (stopSelfResult(last)) stopForeground(true);
        }
    }

    /**
     * Example: title "Show" and episode "S1E3" give "Show · S1E3"; a missing title becomes
     * "Episode", and an empty episode leaves the title alone.
     */
    static String label(JSONObject item) {
        String title = item.optString("title", "Episode"), episode = item.optString("episode");
        return episode.isEmpty() ? title : title + " · " + episode;
    }

    /**
     * Opens the app on its downloads screen, reusing an activity already on top of the stack
     * instead of stacking a new one.
     */
    private PendingIntent open() {
        return PendingIntent.getActivity(this, NID,
            AppIcon.intent(this).putExtra("openDownloads", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Different request codes (1 for pause, 2 for cancel) keep the two PendingIntents apart;
     * FLAG_UPDATE_CURRENT replaces the id extra, so each rebuild targets the current item.
     */
    private PendingIntent action(String action, String id, int code) {
        return PendingIntent.getService(this, code,
            new Intent(this, DownloadService.class).setAction(action).putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A null item gives the indeterminate "Starting..." placeholder; otherwise the notification
     * shows the item's progress, any error text, and Pause and Cancel actions.
     */
    private Notification build(JSONObject item) {
        Notification.Builder builder = new Notification.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_yoru_download).setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open()).setCategory(Notification.CATEGORY_PROGRESS);
        // On API 31 and later the notification is shown at once, not deferred by the system.
        if (Build.VERSION.SDK_INT >= 31)
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        if (item == null) {
            builder.setContentTitle("Noir downloads").setContentText("Starting...")
                .setProgress(0, 0, true);
            return builder.build();
        }
        String id = item.optString("id");
        // total defaults to -1, so an item without a known size takes the indeterminate branch.
        long bytes = item.optLong("bytes"), total = item.optLong("total", -1);
        String error = item.optString("error");
        builder.setContentTitle(label(item));
        if (total > 0) {
            // Example: 50 MB of 200 MB gives 50 × 100 / 200 = 25; the cap holds it at 100 if bytes
            // exceed total.
            int percent = (int) Math.min(100, bytes * 100 / total);
            builder.setProgress(100, percent, false)
                .setContentText(percent + "% · " + Downloads.size(bytes) + " / "
                    + Downloads.size(total) + (error.isEmpty() ? "" : " · " + error));
        } else {
            builder.setProgress(0, 0, true)
                .setContentText(Downloads.size(bytes) + (error.isEmpty() ? "" : " · " + error));
        }
        builder.addAction(new Notification.Action.Builder(null, "Pause",
            action(A_PAUSE, id, 1)).build());
        builder.addAction(new Notification.Action.Builder(null, "Cancel",
            action(A_CANCEL, id, 2)).build());
        return builder.build();
    }

    /**
     * Reads currentId once so a concurrent clear cannot change it mid-call. Only a running item
     * redraws the ongoing notification; a paused or finished one leaves it as it is.
     */
    private void refresh() {
        String id = currentId;
        if (id == null) return;
        JSONObject current = null;
        // If the list held the id twice, the last entry would win.
        for (JSONObject item : Downloads.list(this)) if (id.equals(item.optString("id"))) current = item;
        if (current == null || !"running".equals(current.optString("status"))) return;
        try { getSystemService(NotificationManager.class).notify(NID, build(current)); }
        catch (Exception ignored) {}
    }

    /**
     * Looks up the stored state after the run, because the item passed in is the state from before
     * it. A paused item with no error posts nothing, while loop's paused branch passes its reason,
     * so that case still posts.
     */
    private void notifyDone(JSONObject item, String error) {
        try {
            JSONObject latest = null;
            for (JSONObject candidate : Downloads.list(this))
                if (item.optString("id").equals(candidate.optString("id"))) latest = candidate;
            if (latest == null) return;
            String status = latest.optString("status");
            if ("paused".equals(status) && error == null) return;
            Notification.Builder builder = new Notification.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_yoru_download).setContentTitle(label(latest))
                .setContentIntent(open()).setAutoCancel(true);
            if ("done".equals(status)) builder.setContentText("Downloaded · "
                + Downloads.size(latest.optLong("bytes")) + " · play offline in Settings → Downloads");
            else builder.setContentText(error == null ? "Download stopped" : error);
            // Each item gets an id from the hash of "dl" plus its id, so finished notifications
            // are kept apart from the progress one.
            getSystemService(NotificationManager.class)
                .notify(("dl" + item.optString("id")).hashCode(), builder.build());
        } catch (Exception ignored) {}
    }

    /**
     * Called by the system when the time allowed for the foreground type runs out; the current
     * item is marked paused with a resume hint before the service stops.
     */
    @Override public void onTimeout(int startId, int foregroundServiceType) {
        String id = currentId;
        if (id != null) Downloads.set(this, id, "paused",
            "Paused by Android time limit. Tap Resume.");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Removing the listener first means the status change below no longer reaches refresh. Only an
     * item Downloads still reports as live is marked paused, so a finished or failed item keeps
     * its status.
     */
    @Override public void onDestroy() {
        Downloads.removeListener(listener);
        String id = currentId;
        if (id != null && Downloads.live(this, id))
            Downloads.set(this, id, "paused", "Stopped, tap Resume.");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
