/*
 * Lists each stored profile as a tappable row, named by its name or else its id. A tap stores that
 * profile as active, starts MainActivity and closes this chooser. When it is opened with the
 * notificationTest extra, it first records that the test notification was delivered.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The profile chooser. A tap makes that profile active and opens the home screen. */
public class ProfileActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("notificationTest", false))
            NotificationTest.status(this, "Delivered: opened from the test notification");
        float density = getResources().getDisplayMetrics().density;
        // The page has 20dp of padding on each side, and each row gets half of that above and
        // below.
        int pad = Math.round(20 * density);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad, pad, pad, pad);
        JSONArray profiles = Profiles.list(this);
        for (int i = 0; i < profiles.length(); i++) {
            final JSONObject profile = profiles.optJSONObject(i);
            // Entries in the list that are not JSON objects are skipped instead of shown.
            if (profile == null) continue;
            TextView row = new TextView(this);
            row.setText(profile.optString("name", profile.optString("id")));
            row.setTextSize(20);
            row.setTextColor(0xFFFFFFFF);
            row.setPadding(0, pad / 2, 0, pad / 2);
            row.setOnClickListener(view -> {
                Profiles.activate(this, profile.optString("id"));
                startActivity(new Intent(this, MainActivity.class));
                // Finishing takes the chooser off the back stack, so Back from the home screen
                // does not return to it.
                finish();
            });
            page.addView(row);
        }
        setContentView(page);
    }
}
