/*
 * Checks AccentPopup from the home screen. Without Premium it only shows a toast. With the billing
 * record written, it lists every swatch and tints the dialog buttons with the first theme's
 * accent. A picked swatch becomes the saved override and colours the home heading and the widget.
 * The negative button resets all three to the first theme's accent.
 */
package app.ixvovia.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccentPopupTest {
    @Before public void fresh() { Support.freshProcess(); }

    @Test public void lockedShowsTheToastAndNoDialog() {
        AccentPopup.open(Support.home());
        assertEquals("Accent colour is a Premium feature. Unlock it in Settings > Noir Premium.",
            ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void premiumPicksASwatchAndResetGoesBackToTheTheme() {
        MainActivity home = Support.home();
        // The purchase record that billing would keep; only a test writes it.
        home.getSharedPreferences("yoru_billing", Context.MODE_PRIVATE).edit().putString("premium", "PURCHASED").commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(home));
        // A placed widget lets the test see whether an accent change reaches it.
        int widget = widgets.createWidget(YoruWidget.class, R.layout.yoru_widget);

        AccentPopup.open(home);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> swatches = new ArrayList<>();
        for (String name : AccentOverride.NAMES)
            dialog.getWindow().getDecorView().findViewsWithText(swatches, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(AccentOverride.SWATCHES.length, swatches.size());
        // Before any pick there is no override, so AccentDialogBuilder tints the button with the
        // first theme's accent.
        assertEquals(ThemeSet.ACCENTS[0], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());

        // The list is filled in NAMES order, so index 2 is the Sun swatch, which pairs with
        // SWATCHES[2].
        swatches.get(2).performClick();
        assertEquals(AccentOverride.SWATCHES[2], AccentOverride.saved(home.prefs()));
        assertEquals(AccentOverride.SWATCHES[2], Support.heading(home).getCurrentTextColor());
        assertEquals(AccentOverride.SWATCHES[2], ((TextView) widgets.getViewFor(widget)).getCurrentTextColor());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets any work posted by the reset button run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AccentOverride.saved(home.prefs()));
        assertEquals(ThemeSet.ACCENTS[0], Support.heading(home).getCurrentTextColor());
        assertEquals(ThemeSet.ACCENTS[0], ((TextView) widgets.getViewFor(widget)).getCurrentTextColor());
    }
}
