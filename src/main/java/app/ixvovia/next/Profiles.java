package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The profiles, kept as one JSON array of {"id","name"}, and the one that is active. Each profile
 *  keeps its own data in a SharedPreferences file of its own. */
final class Profiles {
    private Profiles() {}

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("yoru_profiles", Context.MODE_PRIVATE);
    }

    /** The stored profiles; one default profile when none is stored or the list is unreadable. */
    static JSONArray list(Context context) {
        try {
            JSONArray profiles = new JSONArray(store(context).getString("list", "[]"));
            if (profiles.length() > 0) return profiles;
        } catch (JSONException ignored) {}
        try {
            return new JSONArray().put(new JSONObject().put("id", "main").put("name", "Main"));
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    static SharedPreferences data(Context context, String id) {
        return context.getSharedPreferences("yoru_profile_" + id, Context.MODE_PRIVATE);
    }

    /** The active profile's id, or null before one is chosen. */
    static String active(Context context) {
        return store(context).getString("active", null);
    }

    static void activate(Context context, String id) {
        store(context).edit().putString("active", id).commit();
    }

    /** The profile's name; its id when the list has no name for it. */
    static String name(Context context, String id) {
        JSONArray profiles = list(context);
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile != null && profile.optString("id").equals(id)) return profile.optString("name", id);
        }
        return id;
    }
}
