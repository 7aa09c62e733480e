package app.ixvovia.next;

import android.content.Context;
import android.content.Intent;

/** The intent that opens the app, as its launcher icon does. */
final class AppIcon {
    private AppIcon() {}

    static Intent intent(Context context) {
        return new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
