/*
 * Checks FilterDiag, which explains when the content filter hides a stream addon for a title.
 * Addons are stored as JSON in the home screen's "addons" preference. PLAIN offers movie streams
 * and carries no flag. SPICY is flagged by a genre and a behaviour hint, and offers movie streams
 * only for ids starting with "tt". hiddenFor returns an empty string when no hidden addon would
 * serve the type and id, when that addon is disabled, or when the stored list is not JSON.
 */
package app.ixvovia.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterDiagTest {
    private static final String PLAIN = "{\"manifest\":{\"name\":\"Plain\",\"types\":[\"movie\"],\"resources\":[\"stream\"]}}";
    /**
     * The %s in enabled is filled by String.format with the flag passed to installed.
     */
    private static final String SPICY = "{\"enabled\":%s,\"manifest\":{\"name\":\"Spicy\",\"genres\":[\"Action\",\"Porn\"],"
        + "\"behaviorHints\":{\"isPorn\":true},\"types\":[\"movie\",\"series\"],\"resources\":[\"catalog\",{\"name\":\"stream\",\"types\":[\"movie\"],\"idPrefixes\":[\"tt\"]}]}}";

    private static MainActivity installed(boolean enabled) {
        MainActivity home = Support.home();
        home.prefs().edit().putString("addons", "[" + PLAIN + "," + String.format(SPICY, enabled) + "]").commit();
        return home;
    }

    @Test public void hiddenForNamesTheHiddenStreamAddon() {
        MainActivity home = installed(true);
        assertEquals("Spicy is hidden by the content filter (genres=Porn). Check Addons.",
            FilterDiag.hiddenFor(home, "movie", "tt0111161"));
        // A series type and a kitsu id are outside what SPICY's stream resource covers, so nothing
        // is named.
        assertEquals("", FilterDiag.hiddenFor(home, "series", "tt0111161"));
        assertEquals("", FilterDiag.hiddenFor(home, "movie", "kitsu:1"));
        // A disabled hidden addon is not reported either.
        assertEquals("", FilterDiag.hiddenFor(installed(false), "movie", "tt0111161"));
        home.prefs().edit().putString("addons", "not json").commit();
        // Unparsable addons text gives an empty answer rather than an error.
        assertEquals("", FilterDiag.hiddenFor(home, "movie", "tt0111161"));
    }

    @Test public void flagsCountOnlyAsTrueAndLabelsOnlyAsExactTerms() throws Exception {
        // A flag counts only as boolean true, even when nested under meta; the string "true" does
        // not.
        assertTrue(FilterDiag.addonBlocked(new JSONObject("{\"meta\":{\"isPorn\":true}}")));
        assertFalse(FilterDiag.addonBlocked(new JSONObject("{\"isPorn\":\"true\"}")));
        // An isHentai flag is reported even though a tag also matches.
        assertEquals("isHentai=true", FilterDiag.reason(new JSONObject("{\"isHentai\":true,\"tags\":[\"porn\"]}")));
        // Labels match only as whole terms, so "not porn" and "pornstar" do not count, and neither
        // does a Drama genre object.
        assertEquals("", FilterDiag.reason(new JSONObject("{\"tags\":[\"not porn\",\"pornstar\"],\"genre\":{\"name\":\"Drama\"}}")));
        // The name inside a category object is trimmed before matching, so " Erotica" is reported
        // as "Erotica".
        assertEquals("category=Erotica", FilterDiag.reason(new JSONObject("{\"category\":{\"name\":\" Erotica\"}}")));
    }

    @Test public void hiddenMessageHasTwoForms() throws Exception {
        assertEquals("Spicy is hidden by the content filter (genres=Porn). Check Addons.",
            FilterDiag.hiddenMessage(new JSONObject(String.format(SPICY, true))));
        // With a blank manifest name, the message falls back to the addon's url and uses the
        // second wording.
        assertEquals("https://plain.example/manifest.json cannot be used for this title. Check Addons.",
            FilterDiag.hiddenMessage(new JSONObject("{\"url\":\"https://plain.example/manifest.json\",\"manifest\":{\"name\":\" \"}}")));
    }
}
