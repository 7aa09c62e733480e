package app.ixvovia.next;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

/** The launcher activity: the home screen of the active profile. */
public class MainActivity extends Activity {
    static final int MUTED = 0xFF9A97A6;
    /** Per process, so the session mark, exit reasons, clean-up and crash handler run once. */
    private static boolean started = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!started) {
            started = true;
            Breadcrumb.mark(this, "--- session " + BuildConfig.VERSION_NAME);
            Breadcrumb.exitReasons(this);
            BuiltinThemes.dropRetired(this);
            final Context app = getApplicationContext();
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // A background thread's crash is recorded and the process goes on; any other is handed on.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                if (!Breadcrumb.crashed(app, thread, error) && previous != null) previous.uncaughtException(thread, error);
            });
        }
        Breadcrumb.mark(this, "main.onCreate");
        if (Profiles.active(this) == null) {
            NoirSplash.showThenProfile(this);
        } else {
            render();
            NoirSplash.show(this);
        }
    }

    SharedPreferences prefs() {
        return Profiles.data(this, Profiles.active(this));
    }

    /** The active profile's installed add-ons; null when they cannot be read. */
    JSONArray readAddons() {
        try { return new JSONArray(prefs().getString("addons", "[]")); }
        catch (JSONException unreadable) { return null; }
    }

    void chooseProfile() {
        Breadcrumb.mark(this, "finish:chooseProfile");
        startActivity(new Intent(this, ProfileActivity.class));
        finish();
    }

    /** Draws the home screen: the profile's name in the accent in force, and its wallpaper. */
    void render() {
        SharedPreferences prefs = prefs();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(28), dp(20), dp(20));
        page.addView(text(Profiles.name(this, Profiles.active(this)), 26, AccentOverride.accent(prefs), true));
        gap(page, 8);
        page.addView(text(BuiltinThemes.wallpaperLabel(prefs.getString("wallpaper", null)), 13, MUTED, false));
        setContentView(page);
        Breadcrumb.mark(this, "main.rendered");
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    TextView text(String value, int sp, int colour, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(colour);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height)));
    }
}
