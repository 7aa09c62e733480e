/*
 * Inspects an add-on's JSON for adult-content markers and turns the findings into user-facing
 * messages. addonBlocked decides on boolean flags alone, checked at the top level and inside
 * nested wrapper objects. reason reports, at each level before descending, the first flag or else
 * the first label whose value is one of the terms. hiddenFor walks the enabled stream add-ons from
 * readAddons and names the first one that is flagged.
 */
package app.ixvovia.next;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Explains which add-on the adult-content filter hides, and why. Labels are matched as exact
 *  terms, not substrings. */
public final class FilterDiag {
  /**
   * A key counts only when its value is the boolean true; the string "true" does not.
   */
  static final String[] FLAGS = {"isPorn", "porn", "isPornographic", "pornographic", "isErotica", "isHentai",
      "sexuallyExplicit", "explicitSexualContent"};
  /**
   * Values under these keys may be a string, an array or an object with a name, and each is
   * checked against TERMS by label.
   */
  static final String[] LABELS = {"contentRating", "content_rating", "sexualContentRating", "rating", "sexualRating",
      "contentType", "classification", "category", "categories", "genre", "genres", "tags", "type"};
  /**
   * Nested objects searched the same way, one level deeper each time.
   */
  static final String[] WRAPS = {"meta", "manifest", "addon", "provider", "metadata", "attributes", "behaviorHints"};
  static final String[] TERMS = {"porn", "pornography", "pornographic", "erotica", "hentai",
      "explicit sexual content"};

  private FilterDiag() {}

  public static boolean addonBlocked(JSONObject addon) { return addonBlocked(addon, 0); }
  private static boolean addonBlocked(JSONObject addon, int depth) {
    // Depth 0 is the add-on itself, so objects up to four wrappers deep are checked.
    if (addon == null || depth > 4) return false;
    for (String key : FLAGS) if (Boolean.TRUE.equals(addon.opt(key))) return true;
    for (String key : WRAPS)
      if (addonBlocked(addon.optJSONObject(key), depth + 1)) return true;
    return false;
  }
  public static String reason(JSONObject addon) { return reason(addon, 0); }
  private static String reason(JSONObject addon, int depth) {
    if (addon == null || depth > 4) return "";
    // Reports the first match at this level before descending, so a top-level label can be
    // reported for an add-on whose flag sits inside a wrapper.
    for (String key : FLAGS) if (Boolean.TRUE.equals(addon.opt(key))) return key + "=true";
    for (String key : LABELS) {
      String value = label(addon.opt(key), 0);
      if (!value.isEmpty()) return key + "=" + value;
    }
    for (String key : WRAPS) {
      String value = reason(addon.optJSONObject(key), depth + 1);
      if (!value.isEmpty()) return value;
    }
    return "";
  }
  /**
   * An array returns its first matching element, an object is judged by its name field, and any
   * other non-string gives nothing. The match ignores case but returns the trimmed original text:
   * " Erotica " gives "Erotica", while "erotica novels" gives "".
   */
  private static String label(Object value, int depth) {
    if (value == null || depth > 4) return "";
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) {
        String result = label(array.opt(i), depth + 1); if (!result.isEmpty()) return result;
      }
      return "";
    }
    if (value instanceof JSONObject) return label(((JSONObject) value).opt("name"), depth + 1);
    if (!(value instanceof String)) return "";
    String text = (String) value;
    String lower = text.trim().toLowerCase(Locale.ROOT);
    // Exact terms only, not substrings.
    for (String term : TERMS) if (lower.equals(term)) return text.trim();
    return "";
  }
  /** Add-on display name: manifest name, else manifest id, else its URL. */
  static String name(JSONObject addon) {
    JSONObject mf = addon == null ? null : addon.optJSONObject("manifest");
    String n = mf == null ? "" : mf.optString("name", "");
    // A blank or missing manifest name falls back to the manifest id, then to the URL, then to
    // "This add-on".
    if (n == null || n.trim().isEmpty()) n = mf == null ? "" : mf.optString("id", "");
    if (n == null || n.trim().isEmpty()) n = addon == null ? "" : addon.optString("url", "");
    return n == null || n.trim().isEmpty() ? "This add-on" : n.trim();
  }
  /** Removal message naming the add-on. */
  public static String hiddenMessage(JSONObject addon) {
    // An add-on without a flag gets the generic message instead of a filter reason.
    return !addonBlocked(addon)
      ? name(addon) + " cannot be used for this title. Check Addons."
      : name(addon) + " is hidden by the content filter (" + reason(addon) + "). Check Addons.";
  }
  /** Names the enabled add-on serving this title's streams that the content filter hides. */
  public static String hiddenFor(MainActivity context, String type, String id) {
    JSONArray addons = context.readAddons();
    if (addons == null) return "";
    for (int i = 0; i < addons.length(); i++) {
      JSONObject addon = addons.optJSONObject(i);
      // Add-ons without an enabled field count as enabled; those whose manifest does not offer
      // streams for this type and id are skipped.
      if (addon == null || !addon.optBoolean("enabled", true)) continue;
      JSONObject manifest = addon.optJSONObject("manifest");
      if (manifest == null || !AddonProtocol.supports(manifest, "stream", type, id)) continue;
      if (addonBlocked(addon)) return name(addon) + " is hidden by the content filter (" + reason(addon) + "). Check Addons.";
    }
    // Empty when the add-on list is unreadable or no relevant add-on is flagged.
    return "";
  }
}
