/*
 * Lets a Premium user pick an accent colour from the AccentOverride swatches, shown as a grid of
 * circles in a dialog. open checks Premium first, and a throwing check counts as not Premium. show
 * then builds the grid over the activity's shared preferences. A tap or Reset writes through
 * AccentOverride, then redraws the activity and refreshes YoruWidget. markSelection always reads
 * the selected ring back from the stored value, so it needs every swatch view created first.
 */
package app.ixvovia.next;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

final class AccentPopup {
  /**
   * Swatches per row; N swatches give ceil(N/4) rows, e.g. 10 swatches give rows of 4, 4 and 2.
   */
  static final int COLS = 4;

  private AccentPopup() {
  }

  static void open(final MainActivity activity) {
    boolean premium = false;
    try {
      premium = Premium.on(activity);
    } catch (Throwable free) {
    }
    if (!premium) {
      YoruToast.show(activity, "Accent colour is a Premium feature. Unlock it in Settings > Noir Premium.");
      return;
    }
    // Any failure while building or showing the dialog becomes a toast instead of propagating out
    // of open.
    try {
      show(activity);
    } catch (Throwable error) {
      YoruToast.show(activity, "Could not open the colour picker.");
    }
  }

  /**
   * Builds an oval swatch background; the selected one gets a 3dp opaque ring, the others a 1dp
   * translucent ring.
   */
  private static GradientDrawable dot(MainActivity activity, int colour, boolean selected) {
    GradientDrawable shape = new GradientDrawable();
    shape.setShape(GradientDrawable.OVAL);
    shape.setColor(colour);
    shape.setStroke(activity.dp(selected ? 3 : 1), selected ? 0xFFFFFFFF : 0x55FFFFFF);
    return shape;
  }

  private static void show(final MainActivity activity) {
    final SharedPreferences store = activity.prefs();

    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(activity.dp(18), activity.dp(4), activity.dp(18), activity.dp(4));
    body.addView(activity.text("Reset goes back to your theme's accent.", 12, MainActivity.MUTED, false));
    activity.gap(body, 10);

    final View[] dots = new View[AccentOverride.SWATCHES.length];
    // Repaints every swatch from AccentOverride.saved, so the ring shows what was actually stored
    // rather than what was tapped; it dereferences every dots entry, so it runs only after the
    // grid loop has filled the array.
    final Runnable markSelection = new Runnable() {
      public void run() {
        int current = AccentOverride.saved(store);
        for (int i = 0; i < dots.length; i++) {
          dots[i].setBackground(AccentPopup.dot(activity, AccentOverride.SWATCHES[i],
              current == AccentOverride.SWATCHES[i]));
        }
      }
    };

    // The row*COLS < length test stops after the last, possibly partial, row; the inner break
    // skips the empty cells in it.
    for (int row = 0; row * COLS < dots.length; row++) {
      LinearLayout line = new LinearLayout(activity);
      line.setGravity(Gravity.CENTER_HORIZONTAL);
      for (int col = 0; col < COLS; col++) {
        // Row-major index, e.g. row 1, col 2 gives swatch 6.
        final int i = row * COLS + col;
        if (i >= dots.length) {
          break;
        }
        View swatch = new View(activity);
        swatch.setContentDescription(AccentOverride.NAMES[i]);
        swatch.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            // Premium is checked again at tap time; rings, activity and widget are refreshed only
            // when set reports that it stored the colour.
            if (AccentOverride.set(store, AccentOverride.SWATCHES[i], Premium.on(activity))) {
              markSelection.run();
              activity.render();
              YoruWidget.refresh(activity);
            }
          }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44));
        params.setMargins(activity.dp(7), activity.dp(5), activity.dp(7), activity.dp(5));
        line.addView(swatch, params);
        dots[i] = swatch;
      }
      body.addView(line);
    }

    // Draws the initial rings before the dialog appears.
    markSelection.run();

    new AccentDialogBuilder(activity)
        .setTitle("Accent colour")
        .setView(body)
        .setNegativeButton("Reset", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Reset clears the stored override and redraws the activity and widget, the same
            // refresh a swatch tap does.
            AccentOverride.reset(store);
            activity.render();
            YoruWidget.refresh(activity);
          }
        })
        .setPositiveButton("Done", null)
        .show();
  }
}
