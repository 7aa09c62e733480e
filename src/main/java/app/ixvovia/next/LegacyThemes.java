package app.ixvovia.next;

/** Themes that an earlier version saved under another id, and the ids they have now. */
final class LegacyThemes {
    private LegacyThemes() {}

    private static final String[][] RENAMED = {{"rain_moon", "rainy_moon"}, {"northern_lights", "aurora"}};
    private static final String MARK = "/drawable/yoru_theme_";

    /** A saved theme uri under an earlier id, moved to the current id; anything else unchanged. */
    static String canonical(String saved) {
        if (saved == null) return null;
        for (String[] rename : RENAMED)
            if (saved.endsWith(MARK + rename[0]))
                return saved.substring(0, saved.length() - rename[0].length()) + rename[1];
        return saved;
    }

    /** True for a theme uri that names a theme under an earlier id. */
    static boolean knownUri(String uri) {
        return uri != null && !uri.equals(canonical(uri));
    }
}
