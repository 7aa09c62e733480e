package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The download queue: one JSON array in "yoru_downloads" of {id, title, episode, url, status,
 *  bytes, total, error}, status being queued, running, paused, failed or done. Every change calls
 *  the listeners. */
final class Downloads {
    private Downloads() {}

    interface Listener { void changed(); }

    /** The running item was paused or deleted. */
    static final class StopException extends Exception {}

    /** The server answered the download with an error. */
    static final class RefuseException extends Exception {
        RefuseException(String message) { super(message); }
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    static void addListener(Listener listener) { LISTENERS.add(listener); }

    static void removeListener(Listener listener) { LISTENERS.remove(listener); }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("yoru_downloads", Context.MODE_PRIVATE);
    }

    static synchronized List<JSONObject> list(Context context) {
        List<JSONObject> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(store(context).getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) items.add(array.optJSONObject(i));
        } catch (JSONException unreadable) {}
        return items;
    }

    private static JSONObject find(List<JSONObject> items, String id) {
        for (JSONObject item : items) if (item.optString("id").equals(id)) return item;
        return null;
    }

    private static void save(Context context, List<JSONObject> items) {
        store(context).edit().putString("items", new JSONArray(items).toString()).commit();
    }

    private static void changed() {
        for (Listener listener : LISTENERS) listener.changed();
    }

    /** Puts the key and value pairs into the item with this id, a null value removing its key;
     *  false when there is no such item. */
    private static boolean edit(Context context, String id, Object... pairs) {
        synchronized (Downloads.class) {
            List<JSONObject> items = list(context);
            JSONObject item = find(items, id);
            if (item == null) return false;
            try { for (int i = 0; i < pairs.length; i += 2) item.put((String) pairs[i], pairs[i + 1]); }
            catch (JSONException notANumber) { throw new IllegalArgumentException(notANumber); }
            save(context, items);
        }
        changed();
        return true;
    }

    /** The first queued item, marked running; null when none is queued. */
    static JSONObject next(Context context) {
        synchronized (Downloads.class) {
            for (JSONObject item : list(context))
                if ("queued".equals(item.optString("status"))) {
                    edit(context, item.optString("id"), "status", "running", "error", null);
                    return find(list(context), item.optString("id"));
                }
        }
        return null;
    }

    static void set(Context context, String id, String status, String error) {
        edit(context, id, "status", status, "error", error);
    }

    static void pause(Context context, String id) {
        synchronized (Downloads.class) {
            JSONObject item = find(list(context), id);
            String status = item == null ? "" : item.optString("status");
            if ("queued".equals(status) || "running".equals(status)) set(context, id, "paused", null);
        }
    }

    /** Removes the item and its file. */
    static void delete(Context context, String id) {
        synchronized (Downloads.class) {
            List<JSONObject> items = list(context);
            if (!items.remove(find(items, id))) return;
            save(context, items);
            file(context, id).delete();
        }
        changed();
    }

    static File file(Context context, String id) {
        return new File(new File(context.getFilesDir(), "downloads"), id);
    }

    /** Downloads the item's url into its file, keeping bytes and total up to date as it goes. */
    static void run(Context context, JSONObject item) throws Exception {
        String id = item.optString("id");
        File file = file(context, id);
        file.getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(item.optString("url")).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            int code = connection.getResponseCode();
            if (code >= 400) throw new RefuseException("Server refused the download (HTTP " + code + ")");
            long total = connection.getContentLengthLong(), bytes = 0, due = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) != -1;) {
                    stopUnlessLive(context, id, file);
                    out.write(buffer, 0, read);
                    bytes += read;
                    // The first chunk, then at most two progress writes a second, each of which redraws
                    // the notification.
                    if (SystemClock.elapsedRealtime() >= due) {
                        due = SystemClock.elapsedRealtime() + 500;
                        edit(context, id, "bytes", bytes, "total", total);
                    }
                }
            }
            stopUnlessLive(context, id, file);
            edit(context, id, "status", "done", "bytes", bytes, "total", total, "error", null);
        } finally { connection.disconnect(); }
    }

    /** A paused item stops; a deleted one stops and loses its file. */
    private static void stopUnlessLive(Context context, String id, File file) throws StopException {
        if (live(context, id)) return;
        if (find(list(context), id) == null) file.delete();
        throw new StopException();
    }

    static boolean online(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager == null ? null
            : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    static boolean hasPending(Context context) {
        for (JSONObject item : list(context)) if ("queued".equals(item.optString("status"))) return true;
        return false;
    }

    /** True while the item is running. */
    static boolean live(Context context, String id) {
        JSONObject item = find(list(context), id);
        return item != null && "running".equals(item.optString("status"));
    }

    /** e.g. 1572864 gives "1.5 MB". */
    static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        int unit = -1;
        do { value /= 1024; unit++; } while (value >= 1024 && unit < 3);
        return String.format(Locale.US, "%.1f %s", value, new String[] {"KB", "MB", "GB", "TB"}[unit]);
    }
}
