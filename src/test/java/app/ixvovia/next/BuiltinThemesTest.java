/*
 * Checks BuiltinThemes, which handles wallpaper URIs for bundled themes. It rewrites
 * android.resource URIs from another package, or with a renamed id, into the current form. It
 * reports ids that no longer exist as retired and clears retired wallpapers from every listed
 * profile. It also builds the label shown for a wallpaper. Content URIs pass through unchanged,
 * and null stays null.
 */
package app.ixvovia.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuiltinThemesTest {
    /**
     * A resource URI prefix under a different package; each test appends a theme id.
     */
    private static final String OLD = "android.resource://app.ixvovia.personal/drawable/yoru_theme_";
    /**
     * A media content URI, as a user-picked image would have, which the theme mapping must leave
     * untouched.
     */
    private static final String CONTENT = "content://media/external/images/media/7";

    @Test public void canonicalUriMovesOlderPackagesAndRenamedIds() {
        assertEquals(BuiltinThemes.uri("aurora"), BuiltinThemes.canonicalUri(OLD + "aurora"));
        // rain_moon is an older id for rainy_moon and northern_lights for aurora; selected counts
        // each as the chosen theme.
        assertTrue(BuiltinThemes.selected("android.resource://app.ixvovia.next/drawable/yoru_theme_rain_moon", "rainy_moon"));
        assertTrue(BuiltinThemes.selected(OLD + "northern_lights", "aurora"));
        assertEquals(CONTENT, BuiltinThemes.canonicalUri(CONTENT));
        assertNull(BuiltinThemes.canonicalUri(null));
    }

    @Test public void onlyARemovedIdIsRetired() {
        assertTrue(BuiltinThemes.retired(OLD + "old_lanterns"));
        assertFalse(BuiltinThemes.retired(OLD + "rain_moon"));
        assertFalse(BuiltinThemes.retired(BuiltinThemes.uri("aurora")));
        assertFalse(BuiltinThemes.retired(CONTENT));
    }

    @Test public void dropRetiredClearsOnlyRetiredWallpapers() {
        Context app = RuntimeEnvironment.getApplication();
        // Both profiles go into the stored list so dropRetired visits each one; only a's
        // old_lanterns value is removed, while b keeps its renamed id exactly as stored.
        Profiles.store(app).edit().putString("list", "[{\"id\":\"a\",\"name\":\"A\"},{\"id\":\"b\",\"name\":\"B\"}]").commit();
        Profiles.data(app, "a").edit().putString("wallpaper", OLD + "old_lanterns").commit();
        Profiles.data(app, "b").edit().putString("wallpaper", OLD + "rain_moon").commit();
        BuiltinThemes.dropRetired(app);
        assertFalse(Profiles.data(app, "a").contains("wallpaper"));
        assertEquals(OLD + "rain_moon", Profiles.data(app, "b").getString("wallpaper", null));
    }

    @Test public void wallpaperLabelNamesDefaultThemeAndCustom() {
        // An empty value means no wallpaper is set and gets the default label.
        assertEquals("Default: Rainy moon \u00b7 static", BuiltinThemes.wallpaperLabel(""));
        assertEquals("Aurora | theme wallpaper", BuiltinThemes.wallpaperLabel(OLD + "northern_lights"));
        assertEquals("Custom still image | motion applies only to aurora", BuiltinThemes.wallpaperLabel(CONTENT));
    }
}
