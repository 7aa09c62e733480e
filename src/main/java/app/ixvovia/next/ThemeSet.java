package app.ixvovia.next;

/** The built-in themes. IDS, NAMES and ACCENTS share one order; the first is the default. */
final class ThemeSet {
    private ThemeSet() {}

    static final String[] IDS = {"rainy_moon", "aurora", "night_city", "sakura_dusk"};
    static final String[] NAMES = {"Rainy moon", "Aurora", "Night city", "Sakura dusk"};
    static final int[] ACCENTS = {0xFF8FB8FF, 0xFF5EE6B0, 0xFFFFB454, 0xFFFF8FC7};
}
