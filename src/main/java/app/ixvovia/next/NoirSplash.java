/*
 * Draws a two-second launch animation in a full-size view added to the activity's decor view, then
 * removes that view. The static entry points share a per-process flag, so only the first call
 * attaches a view. showThenProfile also schedules the activity's chooseProfile on the main looper
 * after DURATION, or calls it at once if the splash was already shown. The view turns uptime since
 * its construction, or a forced value, into a 0–1 progress and redraws every frame from it. It
 * removes itself through finish, either from onDraw once progress reaches 1 or from a fallback
 * posted 10 ms after DURATION.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

/**
 * Launch splash drawn over the activity's decor view. It is shown at most once
 * per process and removes itself when the animation ends.
 */
public final class NoirSplash {

    /**
     * Animation length in milliseconds. It drives both the progress clock in the view and the
     * delay before chooseProfile in showThenProfile.
     */
    static final long DURATION = 2000L;

    /**
     * Static state, so it holds for the whole process. Once it is true, show does nothing and
     * showThenProfile skips straight to the profile picker.
     */
    private static boolean shown = false;
    /**
     * Holds the most recently attached view. It is overwritten on each attach and cleared when
     * that view finishes, so it does not keep a destroyed activity alive.
     */
    private static NoirSplashView live = null;

    private NoirSplash() {}

    /** Shows the splash once over the given activity. */
    public static void show(MainActivity activity) {
        // The flag is set before attaching, so a second call arrives only after the first has
        // returned and is ignored.
        if (activity == null || shown) return;
        shown = true;
        live = attach(activity);
    }

    /**
     * Shows the splash once per process and opens the profile picker after
     * DURATION; later calls open the profile picker directly.
     */
    public static void showThenProfile(MainActivity activity) {
        if (activity == null) return;
        // On repeat calls no view is attached and no delay applies, so the picker opens
        // synchronously.
        if (shown) {
            activity.chooseProfile();
            return;
        }
        shown = true;
        live = attach(activity);
        // Runs on the main looper after the same DURATION the view animates for, so the picker
        // opens about when the animation ends. Any exception from chooseProfile is swallowed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                try { activity.chooseProfile(); } catch (Throwable t) {}
            }
        }, DURATION);
    }

    /** Attaches a splash unconditionally, for tests. */
    public static NoirSplashView showForTest(Activity a) {
        // Sets the once-per-process flag like the other entry points, so a later show call in the
        // same process does nothing.
        shown = true;
        live = attach(a);
        return live;
    }

    /**
     * Adds the view as the decor view's last child with MATCH_PARENT in both directions, so it
     * covers the activity's content.
     */
    private static NoirSplashView attach(Activity a) {
        NoirSplashView v = new NoirSplashView(a);
        ((ViewGroup) a.getWindow().getDecorView()).addView(v,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
    }

    /** Self-animating splash view; removes itself once the animation has finished. */
    public static final class NoirSplashView extends View {
        // design geometry at 1080 px width
        private static final float DESIGN_W = 1080f, GROUP_CY = 1745.5f;
        /**
         * All coordinates are in a 1080-wide design space and are scaled by W/1080 when drawn.
         * Vertical positions are measured from GROUP_CY, which maps to the view's vertical centre.
         */
        private static final float[] BAR_X    = {325f, 335f, 345f};
        private static final float[] BAR_Y    = {1691f, 1717f, 1743f};
        private static final float   BAR_T=16f, BAR_L=116f, BAR_S=38f;
        /**
         * Base grey level for each of the three bars, scaled over time by bc in drawFrame.
         */
        private static final int[]   BAR_GREY = {0xfc, 0xb4, 0x7e};
        private static final float[] GLYPH_X  = {515f, 599f, 666f, 709f};
        private static final float[] GLYPH_Y  = {1659f, 1659f, 1628f, 1659f};
        private static final float CAP_X=403f, CAP_Y=1851f;
        private static final float HAIR_X0=325f, HAIR_X1=754f, HAIR_Y=1822f;
        /**
         * Slots stay null when a string fails to decode, and drawFrame skips any null slot.
         */
        private final Bitmap[] glyph = new Bitmap[4];
        private final Bitmap caption;

        // -1 = follow the clock
        private float forced = -1f;
        /**
         * Makes finish idempotent, because both the fallback timer and onDraw may call it.
         */
        private boolean removed = false;
        private boolean drawing = false;   // re-entrancy guard: finish() during onDraw is deferred
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Captured at construction, so the animation clock starts when the view is created, not
         * when it is first drawn.
         */
        private final long start = SystemClock.uptimeMillis();

        NoirSplashView(Activity a) {
            super(a);
            String[] g = {
                TITLE1, TITLE2, TITLE3, TITLE4
            };
            // Decoding runs on the constructing thread before the view is attached.
            for (int i=0;i<4;i++) glyph[i] = decode(g[i]);
            caption = decode(CAPTION);
            // Being clickable makes the view consume touches, so the covered content does not
            // receive them while the splash is up.
            setClickable(true); setFocusable(false);
            // fallback removal shortly after DURATION
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() { finish(); }
            }, DURATION+10);
        }

        private static Bitmap decode(String b64) {
            // Returns null on any failure, including malformed base64 or undecodable image data.
            try { byte[] d = Base64.decode(b64, Base64.DEFAULT); return BitmapFactory.decodeByteArray(d,0,d.length); }
            catch (Throwable t) { return null; }
        }

        /** t∈[0,1] driver for snapshots; pass a negative value to release. */
        public void setForcedProgress(float p) { forced = p; invalidate(); }

        /**
         * Only removes the view if it is still attached; a view with no parent is just marked
         * removed.
         */
        public void finish() {
            if (removed) return;
            // Removing the view from its parent inside onDraw would change the hierarchy mid-draw,
            // so removal is posted to run after the current frame.
            if (drawing) { postFinish(); return; }   // defer removal while drawing
            removed = true;
            if (live == this) live = null;
            try {
                ViewGroup p = (ViewGroup) getParent();
                if (p != null) p.removeView(this);
            } catch (Throwable ignored) {}
        }

        /**
         * Re-posts finish to the view's message queue. It does nothing once the view has been
         * removed.
         */
        private void postFinish() {
            if (removed) return;
            try { post(new Runnable() { @Override public void run() { finish(); } }); }
            catch (Throwable ignored) {}
        }

        private float progress() {
            // A forced value is returned as is, without clamping.
            if (forced >= 0) return forced;
            long el = SystemClock.uptimeMillis() - start;
            // Progress at 500 ms elapsed is 500/2000 = 0.25; anything past 2000 ms clamps to 1.
            return clamp01(el / (float) DURATION);
        }

        private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
        /**
         * Quadratic ease-out: at t = 0.5, u = 0.5 and the result is 0.75, so most of the movement
         * happens early.
         */
        private static float easeOut(float t) { float u = 1f - t; return 1f - u*u; }

        @Override protected void onDraw(Canvas c) {
            drawing = true;
            try {
                drawFrame(c);
            } finally {
                drawing = false;
            }
            // Progress is read again after drawing, so this frame's state decides whether the
            // animation continues or ends.
            float p = progress();
            // In forced mode nothing re-invalidates by itself, and only setForcedProgress triggers
            // a redraw.
            if (forced < 0) {
                // Removal is posted, not done here, so the final frame has been drawn before the
                // view goes away.
                if (p >= 1f) postFinish();   // peel off after rendering completes
                else postInvalidateOnAnimation();
            }
        }

        private void drawFrame(Canvas c) {
            float p = progress();
            int W = getWidth(), H = getHeight();
            // Uniform scale from the design width. On a 720 px wide view, s = 0.667.
            float s = W / DESIGN_W;
            c.drawColor(0xFF000000);              // black background

            // group offset: 147 → -9 eased over 0–52%, then -9 → 0 until 72%
            float gx = p <= 0.52f ? 147f + -156f*easeOut(clamp01(p/0.52f))
                                  : -9f + 9f*clamp01((p-0.52f)/0.20f);
            // Brightness multiplier for the bars: 0.456 eased up to 0.940 by 55%, then linear to
            // 1.0 by 70%. At p = 0 the top bar's grey is (int)(252 × 0.456) = 114.
            float bc = p <= 0.55f ? 0.456f + 0.484f*easeOut(clamp01(p/0.55f))
                                  : 0.940f + 0.060f*clamp01((p-0.55f)/0.15f);
            // bars close in over 0–55%; glyphs fade in and drift into place from 15%
            final float B_OUT=0.15f, B_SPAN=0.75f, B_MAX=35f, B_PWR=1.6f;
            // Vertical gap of the outer bars: 120 design px at p = 0, shrinking to 0 by p = 0.55.
            float bSpread = (1f - easeOut(clamp01(p/0.55f)))*120f;
            // Glyph phase: 0 up to 15%, then linear to 1 at 90% (0.15 + 0.75).
            float be = p <= B_OUT ? 0f : clamp01((p-B_OUT)/B_SPAN);
            // Power ease-out on the glyph phase. At be = 0.5 this gives 1 − 0.5^1.6 ≈ 0.67.
            float bez = 1f - (float)Math.pow(1f-be, B_PWR);
            float ga = p <= B_OUT ? 1f : bez;                      // glyph opacity
            // Horizontal drift in design px, from 35 down to 0. Glyph i is offset by i × gDrift,
            // so later glyphs start further right.
            float gDrift = (1f-be)*B_MAX;
            float cy = H/2f;

            for (int i=0;i<3;i++) {
                // The top bar moves up and the bottom bar moves down by bSpread, while the middle
                // bar stays fixed.
                float dy = i==0 ? -bSpread : (i==2 ? bSpread : 0f);
                float bx0 = (BAR_X[i] + gx)*s;
                // Maps design y to screen y around the view's centre. The top bar at y 1691 sits
                // 54.5 × s above the centre before spread.
                float by0 = (BAR_Y[i] + dy - GROUP_CY)*s + cy;
                float t = BAR_T*s;
                // slanted parallelogram bar
                path.reset();
                // The parallelogram has a vertical left edge of height t. Its top edge rises BAR_S
                // over BAR_L to the right, and the right edge is also of height t.
                path.moveTo(bx0, by0 + t);
                path.lineTo(bx0, by0);
                path.lineTo(bx0 + BAR_L*s, by0 - BAR_S*s);
                path.lineTo(bx0 + BAR_L*s, by0 - BAR_S*s + t);
                path.close();
                int gv = (int)(BAR_GREY[i]*bc);
                paint.setStyle(Paint.Style.FILL);
                // Builds an opaque grey by copying gv into the red, green and blue channels.
                paint.setColor(0xFF000000 | (gv<<16) | (gv<<8) | gv);
                c.drawPath(path, paint);
            }

            if (p > B_OUT) {
                // Paint alpha scales the bitmap draws. It is reset to 255 afterwards, so the next
                // frame's bars start opaque.
                paint.setAlpha((int)(ga*255f + 0.5f));
                for (int i=0;i<4;i++) {
                    if (glyph[i]==null) continue;
                    // Glyph positions get the same group offset gx as the bars, plus the per-glyph
                    // drift, converted to screen units.
                    c.drawBitmap(glyph[i], (GLYPH_X[i] + gx + i*gDrift)*s, (GLYPH_Y[i] - GROUP_CY)*s + cy, paint);
                }
                paint.setAlpha(255);
            }
            if (p > 0.90f) {   // hairline wipes in from the left
                float w = clamp01((p-0.90f)/0.10f);
                paint.setColor(0xFF626262);
                // The right end moves from HAIR_X0 toward HAIR_X1 in proportion to w.
                float hx1 = (HAIR_X0 + (HAIR_X1-HAIR_X0)*w)*s;
                float hy = cy + (HAIR_Y - GROUP_CY)*s;
                // The line is 3 design px thick, centred on HAIR_Y.
                c.drawRect(HAIR_X0*s, hy - 1.5f*s, hx1, hy + 1.5f*s, paint);
            }
            if (p > 0.78f && caption != null) {
                // Caption opacity ramps linearly from 0 at p = 0.78 to 255 at p = 1.
                int alpha = (int)(255f * clamp01((p-0.78f)/0.22f));
                paint.setAlpha(alpha);
                c.drawBitmap(caption, CAP_X*s, cy + (CAP_Y - GROUP_CY)*s, paint);  // drawn unscaled
                paint.setAlpha(255);
            }
        }

        // PNG assets as base64
        private static final String TITLE1="iVBORw0KGgoAAAANSUhEUgAAAEoAAABBCAYAAAB2FzKyAAABn0lEQVR4nO2bwW6EMAxEh6rl/7+XS3opq3SXwECcxIZ59yTex1gESzullH4Qj+XCmrnmwO+axR25ImZvj9PSvIuyELS3Ly3sq1EhtSxoJ+n9HApvieohp3Tmbrq8JKpXgo5qKDJalAdBOcVaRonyJihns67eojwLyvmosaeoCIKK9BIVUdK/mluLitJqJV61j37rhaGlqMhJylmAdqLuIulFC1G3kwTYfuvdUtCKt4/iEuw4pNnDmowmnC0KrJlImtfj8Xowo3Jsa7D+AwtRlk/P/Ada4SlR1pJM96sVZZUmt0la8ZColpLM9q4RZZEm90laGZmoMJIAzFdF3foWvsWoREVKE4Broh6XJmBMonqmyeyFc1bUI9ME+LhHheCMqGj3JtN6lSgSiSJhRT267QAlikaiSBhRj287QImikSiSI1Fquz+UKBKJItkTpbbLUKJIJIqkpahoc/FLf/GINslsXq9aj0SiSLZE6VqwgRJFIlEk76LUdgWUKBKJIslFqe12UKJIJIpkFaW2O0CJIpEokimllAz2uXXbAUoUzS9FmkoMCWOW5gAAAABJRU5ErkJggg==";
        private static final String TITLE2="iVBORw0KGgoAAAANSUhEUgAAAEEAAABBCAYAAACO98lFAAACAUlEQVR4nO2by5aDIBBEy5wZ//973TArczQC4VH90qllYqD7Wo2AZEkp/cKfts7r15nOfmZ+TFJvwi1tdEGxgsBIvKX9JhgvwUBKkgbQ3ZcmhA26AI79ViVdDhZJ51QtD0kneAHwVVIQvALIxiUBwSuAXZf4mBCsBr4RneJkQYiSfFYMCFEBvOOehRAVwEmjECLVf00bMAbhDsmfZLF2cKfeabOEC3qWvSIu7HGCNYCR65u0NO4sMQEwEqHekBYneAPAbAeA7sDItjKtvW8QWC4QqWWWpJ2wQhYApe0ahNtNikoqQWAAcF0CR0mVQxgAANYchMeUwS4JJ0RyAYArhMe5AOA7IZwLAC4ECwAU5x4hPLEUVuB/UwUAD0LEseAd8w4hYinQYo5aDuqbKnfUqXwjQqCXbkQIs7oM4i/EGhTNt9zvIPXjOmzNuqA4l4lwPkH85a93J6jsdrOP6zClNmCzncAKXPWt15JSSsQOmzvOyOyF76v1wk71JmQ6V5E81ptLbC18LqHmm6v9dHAHAPD/iBxRd3nvECLuDH1q+OXvXZwwdROPEKK6YTru6E4QOZ8QxQ3Uwx85J3gHQY+vVA5eQYjEFWlMELsxtWnz3qnlvF7FkS1OsCgN6VNvJ7WWgyYIdeg9q0jJ8jAdiEeW0p8Bq/7NX0KM/YRSUlvlO1f6A6JwTJJg6Po+AAAAAElFTkSuQmCC";
        private static final String TITLE3="iVBORw0KGgoAAAANSUhEUgAAADYAAABgCAYAAABWkoE3AAABSUlEQVR4nO2ay27CQBAEiyjh/7+Xy3KJURISgvE+pme6TpxsimosVuLUWvtgPJcJ9/jG2+wbzmKG2PRawNnF1BgttmSG4GJ6ZBM7by9Giq34ft3IVuyGxXay7DG/4WJqjBBbPkNIXOx9wDXvPr0VpC1mMTUspobF1LCYGhZTw2JqjPh1D33OZIdOCWmLRT1BHz7TuZgavcVCzBBcTI+eYmFmCC6mRy+xUDMEF9Ojh1i4GYKL6XFULOQMwcX0OCIWdobgYnq8KhZ6huBierwiFn6G4GJ67BWTmCG4mB6zxab9M26P2NK/m+/k4imq8ayYzGOez/davpgcz4jJzRCKF5PkPzHJGULhYrI8EpOdIRQtJs1fYtIzhILF5PlNTH6GUKxYCn6KpZghFCqWhq9iaWYIRYqlYhNLNUMoUCwdp9Za63CdUDOExMWu3hAtha8r9U4AAAAASUVORK5CYII=";
        private static final String TITLE4="iVBORw0KGgoAAAANSUhEUgAAAD0AAABBCAYAAABigqxTAAABTUlEQVR4nO2YwZLCIBAF2601//+9ueBlTVluwCADMzDT5whp3iOR3FJKd2yyV16/Xb3wt3Lg3tSK5n5bXICfhkkk2WkTPhsvi2bSkpKl8f+lrpV0b+HiXKOlpWtcM+/BSGkN2VNGSGul+85xD72lLci+skNfaWvCB1be00PpJW02ZZD/c2Ja9o9dMukZhIHY001MkzI4TdraeRryZ2GxNkkkLXUzG+XD/+UvI59olZYUHsXWIj2jMKD/IBsuDPrSKoR0BRL7ubbaYnNG0l74RnrqakMk7YdaaY1qizND0uILPYO0ODXSS1Qb7CfdZaGtS3fh6ucirWp32Q4ukw7pDMs8tZ9E0l74JL1ctSGS9kNJeslqQyTth5z0stWGSNoPZ9JLVxsiaT+8Sy9fbYik/fAq7aLaEEn74SntptrgPGlX3FJKSWCcaaoNTpN+AOZQNSl+PWP5AAAAAElFTkSuQmCC";
        private static final String CAPTION="iVBORw0KGgoAAAANSUhEUgAAARQAAAANCAYAAABo3pGeAAAEdUlEQVR4nO3bX4hVVRTH8Y/TqJT2j8LsjwoGYamRZTMGlT1URkEQQfhQTwUVBL3UWy89RA9BENFDYEVvFlRUFEkRUSZZkzNZ2UMl+XfSpIRSUdPpYZ3LXG/3z9ln9p0Zh/nC4cy9Z+91fnvvs9bde509M0ZGRmY6lUexBFvwuvK8UJxfxrY2Zb7EmyVslS0Hm/BGm3L34Jbi78dL2mzG33iqQ/2Jop3u/XimRP2cY9OqLnnHa6LoZlvOws24BhfgKPbiC3yfqC+HP5bW1NtQ6VxcgYNYjjNxpMTN6rkPzxY3HC+uxTs41uTaGViZaG+7CKiNNLM/mWilO3UMu03u8ZpIcrflIjyM84SjDmAWluEhfIX1GClpL4c/ltbUGFCux4zi4iO4DhsTbjwgAtJdeLuy/DR24zKswOYm15dhLn7F5SVtDovIe7pxOujuxnhNFLnbMhMPCmd9vrBf40OswZ34A5+UsJfDH5M09TRU7sMO/IQD6E+8+VF8IKZGi1KVV2QH/sSqFtf7haP9Pk56pmnPVBqv3G3pF7OB9U513BobhG+uEQ7eiRz+mKSpPqAsKioOFp8HsRDzEwVsxk6sFVO+8WALFmNew/fn4EqjbZpmcjCVxitnW1aIdMOPbcpsFMFkaUmbY/XHJE31AaVfrMuGis8DxblV9G3FiEhSzcetiXWr8nVxbtTahx58m2hvtlgvNh6zq8n7H7NEfio3rXQ3Lm0nmtzj1Ylu9Td52zJPOH+7/MjOurJlGKs/JmmqPWi9IhL9IqIRMU3bJZJK7+Fkgog9+BS3iwi9P6FuFfaJhGSfmOKdKL7vF206kGhvpebJtPeVW7t24kmcjaflTZi20v2i6IfJQu7x6kS3+pu8bZmDwx3KHKorW5ax+GOSplpAWS5eC/2GC+sKbsdqXIUfEkTAR+IV01rxQJfNSldlE+4XU8GtRqehGyrY2qZ5MnpfZXWnclD0x4kO5VJppXs4831ykHO8OnFQd/q7Rq62HBJ+2I5aIOnk5I1U9cckTbWA0lecbyuORlZJDyjHRSLnMdwgOr2bDOFe8cuwVbTpCL6rYOsv7deMY+WlLtnttu6cDMk3Xp3oVn/XGJKnLfuxoEOZhXVlU6jqj0maekTyaIlY0rzW5CBmKHPLKq/jZ/GO+u6K9VM4LvI+S0REvVqsX493+b7TVGMqjVeutgzhfO0TrjcWdqv8cFTxxyRNPWLvSQ/WFZUbj3XGttnoXfyLO4zPsqdXvBefIzpvmsnLVBqvHG3ZLPZzrMUlTa6vEW+OPlZ9o1qqPyZp6hXTs3/Eu+RmbCuu9+OzBOE1DuMtPCA2zXWTvWJvwE0iEbWrop2LCxuNjEjb6DdVWSAepEaGxZS/LLnGazKQoy3H8IrYlfqE6MvdRnelXopvhPNWJdUfkzT1itdJn2v9FueEmL6tFg9SlY4aFDOcZRXqprJJ7KkZy6/d4uJo5KTpgEKsmRc2+X5QWkAhz3hNFnK0ZRjPGf2/maViObEHr8qTY0r1x9Ka/gO6bHy9aKV8OgAAAABJRU5ErkJggg==";
    }
}
