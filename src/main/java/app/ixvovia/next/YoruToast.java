/*
 * Shows the given text as a long-duration toast in the given context.
 */
package app.ixvovia.next;

import android.content.Context;
import android.widget.Toast;

final class YoruToast {
    private YoruToast() {}

    static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
