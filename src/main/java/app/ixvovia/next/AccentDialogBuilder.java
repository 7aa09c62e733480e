/*
 * Builds AlertDialogs like the platform builder, but once a dialog is shown it recolours whichever
 * of its positive, negative and neutral buttons exist. The colour is the accent that
 * AccentOverride.accent reads from the active profile's preferences.
 */
package app.ixvovia.next;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/** An AlertDialog.Builder whose shown dialog's buttons take the accent in force. */
final class AccentDialogBuilder extends AlertDialog.Builder {
    private final MainActivity activity;

    AccentDialogBuilder(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override public AlertDialog show() {
        // getButton only finds buttons after the dialog has been created, which super.show() does,
        // so the recolouring has to come after it.
        AlertDialog dialog = super.show();
        int accent = AccentOverride.accent(activity.prefs());
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) button.setTextColor(accent);
        }
        return dialog;
    }
}
