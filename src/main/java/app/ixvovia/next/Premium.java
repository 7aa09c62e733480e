/*
 * Stand-in for the billing client, which this build does not include. Billing keeps the Premium
 * purchase record in the "yoru_billing" store; nothing in the app writes it, so this answers
 * unpaid. No key, setting, start or date unlocks it.
 */
package app.ixvovia.next;

import android.content.Context;

final class Premium {
    private Premium() {}

    /** True only when billing has recorded the Premium purchase as purchased. */
    static boolean on(Context context) {
        return "PURCHASED".equals(context.getSharedPreferences("yoru_billing", Context.MODE_PRIVATE)
            .getString("premium", null));
    }
}
