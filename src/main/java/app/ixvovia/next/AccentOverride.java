package app.ixvovia.next;

import android.content.SharedPreferences;

/** The profile's Premium accent colour, chosen in AccentPopup, over its theme's accent. */
final class AccentOverride {
    private AccentOverride() {}

    static final String KEY = "accentOverride";
    static final int[] SWATCHES = {0xFFFF5C7A, 0xFFFF9F43, 0xFFFFD54F, 0xFF7CE38B,
        0xFF4DD0E1, 0xFF64A6FF, 0xFFB388FF, 0xFFF48FB1};
    static final String[] NAMES = {"Rose", "Amber", "Sun", "Mint", "Lagoon", "Sky", "Violet", "Blossom"};

    /** The stored override, 0 for none. */
    static int saved(SharedPreferences prefs) {
        return prefs.getInt(KEY, 0);
    }

    /** Stores the colour only for Premium; true when stored. */
    static boolean set(SharedPreferences prefs, int colour, boolean premium) {
        return premium && prefs.edit().putInt(KEY, colour).commit();
    }

    static void reset(SharedPreferences prefs) {
        prefs.edit().remove(KEY).commit();
    }

    /** The accent in force: the override, else the selected built-in theme's, else the first theme's. */
    static int accent(SharedPreferences prefs) {
        int saved = saved(prefs);
        if (saved != 0) return saved;
        String wallpaper = prefs.getString("wallpaper", null);
        for (String id : BuiltinThemes.IDS) if (BuiltinThemes.selected(wallpaper, id)) return BuiltinThemes.accent(id);
        return BuiltinThemes.accent(BuiltinThemes.IDS[0]);
    }
}
