package app.ixvovia.next;

import org.json.JSONArray;
import org.json.JSONObject;

/** What an add-on's manifest says it serves. */
final class AddonProtocol {
    private AddonProtocol() {}

    /**
     * True when the manifest's resources list the resource, as a name or as an object with that
     * name, whose own types and idPrefixes apply instead of the manifest's. The type must be among
     * the types, and the id must start with one of the idPrefixes when any are given.
     */
    static boolean supports(JSONObject manifest, String resource, String type, String id) {
        JSONArray resources = manifest.optJSONArray("resources");
        for (int i = 0; resources != null && i < resources.length(); i++) {
            Object entry = resources.opt(i);
            JSONArray types = manifest.optJSONArray("types"), prefixes = manifest.optJSONArray("idPrefixes");
            if (entry instanceof JSONObject) {
                JSONObject own = (JSONObject) entry;
                if (!resource.equals(own.optString("name"))) continue;
                if (own.has("types")) types = own.optJSONArray("types");
                if (own.has("idPrefixes")) prefixes = own.optJSONArray("idPrefixes");
            } else if (!resource.equals(entry)) continue;
            if (matches(types, type, false) && (prefixes == null || prefixes.length() == 0
                    || matches(prefixes, id, true))) return true;
        }
        return false;
    }

    private static boolean matches(JSONArray values, String value, boolean prefix) {
        for (int i = 0; values != null && value != null && i < values.length(); i++) {
            String candidate = values.optString(i);
            if (prefix ? value.startsWith(candidate) : value.equals(candidate)) return true;
        }
        return false;
    }
}
