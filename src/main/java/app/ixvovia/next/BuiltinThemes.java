/*
 * Maps the built-in theme ids in ThemeSet to names, accents and drawable resource URIs, and
 * normalizes saved wallpaper values. canonicalUri passes a saved value through
 * LegacyThemes.canonical, then rewrites old package prefixes onto the current application id.
 * selected compares that result with uri(id). retired flags theme-style URIs whose id is no longer
 * built in, and dropRetired removes such wallpapers from every profile.
 */
package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

public final class BuiltinThemes {
  static final String[] IDS = ThemeSet.IDS;

  /**
   * Linear search; returns -1 for null or unknown ids. resource, name and accent turn that into
   * IllegalArgumentException.
   */
  static int index(String id) {
    if (id == null) return -1;
    for (int index = 0; index < IDS.length; index++) if (IDS[index].equals(id)) return index;
    return -1;
  }

  static boolean known(String id) {
    return index(id) >= 0;
  }

  static String resource(String id) {
    if (!known(id)) throw new IllegalArgumentException("Unknown theme");
    return "yoru_theme_" + id;
  }

  static String uri(String id) {
    return "android.resource://" + BuildConfig.APPLICATION_ID + "/drawable/" + resource(id);
  }

  static String canonicalUri(String saved) {
    String result = LegacyThemes.canonical(saved);
    // A null from the legacy mapping is returned unchanged.
    if (result == null) return null;
    // Map resource URIs of older package names onto the current application id.
    result = result.replace("android.resource://app.ixvovia.next/drawable/",
        "android.resource://" + BuildConfig.APPLICATION_ID + "/drawable/");
    for (String id : IDS) {
      // The two other old prefixes are rewritten only when the whole URI equals a current theme's
      // resource path under them.
      if (("android.resource://app.ixvovia.profiletest/drawable/" + resource(id)).equals(result)
          || ("android.resource://app.ixvovia.personal/drawable/" + resource(id)).equals(result)) return uri(id);
    }
    return result;
  }

  static boolean selected(String saved, String id) {
    return uri(id).equals(canonicalUri(saved));
  }

  static String name(String id) {
    int index = index(id);
    if (index < 0) throw new IllegalArgumentException("Unknown theme");
    return ThemeSet.NAMES[index];
  }

  static int accent(String id) {
    int index = index(id);
    if (index < 0) throw new IllegalArgumentException("Unknown theme");
    return ThemeSet.ACCENTS[index];
  }

  /**
   * URIs known to LegacyThemes are never retired, nor are non-resource URIs. E.g.
   * ".../drawable/yoru_theme_foo" is retired when foo is not in IDS.
   */
  static boolean retired(String uri) {
    if (LegacyThemes.knownUri(uri)) return false;
    if (uri == null || !uri.startsWith("android.resource://")) return false;
    int marker = uri.indexOf("/drawable/yoru_theme_");
    if (marker < 0) return false;
    return !known(uri.substring(marker + "/drawable/yoru_theme_".length()));
  }

  /**
   * Checks every profile's "wallpaper" key. Any failure stops the loop silently, and apply
   * persists asynchronously.
   */
  static void dropRetired(Context context) {
    try {
      JSONArray profiles = Profiles.list(context);
      for (int index = 0; index < profiles.length(); index++) {
        SharedPreferences store = Profiles.data(context,
            profiles.getJSONObject(index).getString("id"));
        if (retired(store.getString("wallpaper", ""))) {
          store.edit().remove("wallpaper").apply();
        }
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * An empty or null value is the default label. A built-in match shows its theme name, and
   * anything else counts as a custom image.
   */
  static String wallpaperLabel(String saved) {
    if (saved == null || saved.isEmpty()) return "Default: Rainy moon \u00b7 static";
    for (String id : IDS) if (selected(saved, id)) return name(id) + " | theme wallpaper";
    return "Custom still image | motion applies only to aurora";
  }
}
