/*
 * Keeps a newest-first text trail of app events in a private SharedPreferences file and shows it
 * in an on-screen diagnostic banner. mark is the only writer; it prepends a timestamped line and
 * caps the whole text at CAP characters. crashed and exitReasons build their entries and pass them
 * to mark. display assembles a header, a one-line summary guessed from the trail, a write-probe
 * result and the newest lines. attach places that text in a tagged TextView above the activity's
 * content and reuses the view on later calls.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class Breadcrumb {
  /**
   * Preference file name; writeTest also uses it to locate the backing XML file.
   */
  private static final String PREFS = "yoru_local_diagnostics";
  private static final String KEY = "lastCrash";
  private static final String PROBE = "writeProbe";
  /**
   * Cap on the stored trail in characters; because new entries go first, truncation drops the
   * oldest text, possibly mid-line.
   */
  private static final int CAP = 4000;
  private static final int SHOW = 14;
  /**
   * The first line containing this text, counting from the top, marks the newest session; summary
   * splits the trail there.
   */
  private static final String SESSION = "--- session";
  /**
   * View tag that lets attach find an existing banner instead of adding a second one.
   */
  private static final String TAG = "noir-diag-block";

  /**
   * Names looked up by the numeric reason of an exit record; codes outside this range print as
   * "reason<n>".
   */
  private static final String[] REASONS = new String[] {
      "UNKNOWN", "EXIT_SELF", "SIGNALED", "LOW_MEMORY", "CRASH", "CRASH_NATIVE",
      "ANR", "INIT_FAILURE", "PERMISSION_CHANGE", "EXCESSIVE_RESOURCE",
      "USER_REQUESTED", "USER_STOPPED", "DEPENDENCY_DIED", "OTHER",
      "FREEZER", "PACKAGE_STATE", "PACKAGE_UPDATED"
  };

  private Breadcrumb() {
  }

  /**
   * Prepends one line, e.g. "12:00:01  x" onto "a\nb" gives "12:00:01  x\na\nb". synchronized
   * keeps concurrent callers from losing each other's read-modify-write, and commit writes
   * synchronously, so the entry is on disk when the call returns. Null arguments and any storage
   * failure are ignored.
   */
  public static synchronized void mark(Context context, String event) {
    if (context == null || event == null) {
      return;
    }
    try {
      SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String previous = preferences.getString(KEY, "");
      String entry = stamp() + "  " + event;
      if (previous != null && previous.length() != 0) {
        entry += "\n" + previous;
      }
      if (entry.length() > CAP) {
        entry = entry.substring(0, CAP);
      }
      preferences.edit().putString(KEY, entry).commit();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Logs up to three of the latest process exit records, requesting at most four; the API needs
   * level 30, so older devices get one explanatory line.
   */
  public static void exitReasons(Context context) {
    if (context == null) {
      return;
    }
    try {
      if (Build.VERSION.SDK_INT < 30) {
        mark(context, "exit: not available on api " + Build.VERSION.SDK_INT);
        return;
      }
      Object manager = context.getSystemService(Context.ACTIVITY_SERVICE);
      if (manager == null) {
        return;
      }
      // Looked up reflectively so the call also compiles against older SDKs.
      Object result = manager.getClass()
          .getMethod("getHistoricalProcessExitReasons", String.class, int.class, int.class)
          .invoke(manager, context.getPackageName(), 0, 4);
      if (!(result instanceof List)) {
        return;
      }
      List<?> exits = (List<?>) result;
      int logged = 0;
      // Null records are skipped without counting toward the limit of three.
      for (int i = 0; i < exits.size() && logged < 3; i++) {
        Object exit = exits.get(i);
        if (exit == null) {
          continue;
        }
        // A failed reflective call yields -1, which prints as "reason-1".
        int reason = intOf(invoke(exit, "getReason"), -1);
        int status = intOf(invoke(exit, "getStatus"), -1);
        Object description = invoke(exit, "getDescription");
        String reasonName = reason >= 0 && reason < REASONS.length ? REASONS[reason] : "reason" + reason;
        String text = description == null ? "-" : description.toString();
        if (text.length() > 100) {
          text = text.substring(0, 100);
        }
        // Each mark is prepended, so the display shows this record's trace above it and later
        // (older) records above both. summary() relies on this order.
        mark(context, "exit#" + logged + " reason=" + reasonName + " status=" + status + " desc=" + text);
        // Only the first logged record gets its trace, since a trace can use a large share of the
        // 4000-character trail.
        if (logged == 0) {
          String trace = traceOf(exit);
          if (trace != null) {
            mark(context, "trace: " + trace);
          }
        }
        logged++;
      }
    } catch (Throwable error) {
      mark(context, "exit: error " + error.getClass().getSimpleName());
    }
  }

  /**
   * Adds the banner only if no tagged TextView exists anywhere under the content view. Otherwise
   * the content's first child is moved into a vertical stack under the banner, with weight 1 so it
   * takes the remaining height. An empty content view gets the banner alone. The text is refreshed
   * on every call, and failures are ignored.
   */
  public static void attach(Activity activity) {
    if (activity == null) {
      return;
    }
    try {
      View raw = activity.findViewById(android.R.id.content);
      if (!(raw instanceof ViewGroup)) {
        return;
      }
      ViewGroup root = (ViewGroup) raw;
      TextView block = find(root);
      if (block == null) {
        block = build(activity);
        View first = null;
        for (int i = 0; i < root.getChildCount(); i++) {
          View child = root.getChildAt(i);
          if (child != block) {
            first = child;
            break;
          }
        }
        if (first != null) {
          root.removeView(first);
          LinearLayout stack = new LinearLayout(activity);
          stack.setOrientation(LinearLayout.VERTICAL);
          stack.addView(block, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
          stack.addView(first, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              0, 1f));
          root.addView(stack);
        } else {
          root.addView(block, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
        }
      }
      block.setText(display(activity));
    } catch (Throwable ignored) {
    }
  }

  /**
   * Depth-first search for the TextView carrying TAG; returns null if none is found or the walk
   * throws.
   */
  private static TextView find(View view) {
    if (view == null) {
      return null;
    }
    try {
      if (TAG.equals(view.getTag()) && view instanceof TextView) {
        return (TextView) view;
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          TextView found = find(group.getChildAt(i));
          if (found != null) {
            return found;
          }
        }
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Padding is 8dp converted with the display density; the text size of 10 uses the default unit,
   * scaled pixels.
   */
  private static TextView build(Activity activity) {
    TextView block = new TextView(activity);
    block.setTag(TAG);
    float scale = activity.getResources().getDisplayMetrics().density;
    block.setTextSize(10);
    block.setTextColor(0xFFFFF2F2);
    block.setBackgroundColor(0xFF140008);
    int pad = (int) (8 * scale);
    block.setPadding(pad, pad, pad, pad);
    block.setTextIsSelectable(true);
    block.setMaxLines(40);
    return block;
  }

  /**
   * Prepends a crash entry with the class, the message cut to 140 characters, the thread, up to 16
   * frames, and up to 3 causes with 6 frames each. Returns true only when the crash was recorded
   * and did not happen on the main thread. Null input, a main-thread crash or a failure while
   * building the entry all return false.
   */
  public static boolean crashed(Context context, Thread thread, Throwable throwable) {
    if (context == null || throwable == null) {
      return false;
    }
    boolean main = false;
    try {
      Looper looper = Looper.getMainLooper();
      // A null thread never matches the main looper's thread, so it counts as a background thread.
      main = looper != null && thread != null && thread == looper.getThread();
    } catch (Throwable ignored) {
    }
    try {
      StringBuilder detail = new StringBuilder();
      detail.append("CRASHED: ").append(throwable.getClass().getName());
      String message = throwable.getMessage();
      if (message != null) {
        if (message.length() > 140) {
          message = message.substring(0, 140);
        }
        detail.append(": ").append(message);
      }
      detail.append(" (thread ").append(thread == null ? "?" : thread.getName())
          .append(main ? ", main thread" : ", background thread kept running")
          .append(')');

      StackTraceElement[] frames = throwable.getStackTrace();
      if (frames != null) {
        int shown = Math.min(frames.length, 16);
        for (int i = 0; i < shown; i++) {
          StackTraceElement frame = frames[i];
          if (frame != null) {
            detail.append("\n  at ").append(frame.getClassName()).append('.')
                .append(frame.getMethodName()).append(':').append(frame.getLineNumber());
          }
        }
        // E.g. 40 frames show 16, followed by "... 24 more frame(s)".
        if (frames.length > shown) {
          detail.append("\n  ... ").append(frames.length - shown)
              .append(" more frame(s)");
        }
      }

      Throwable cause = throwable.getCause();
      int causes = 0;
      while (cause != null && causes < 3) {
        String causeMessage = cause.getMessage();
        if (causeMessage != null && causeMessage.length() > 100) {
          causeMessage = causeMessage.substring(0, 100);
        }
        detail.append("\n  caused by ").append(cause.getClass().getName())
            .append(": ").append(causeMessage);
        StackTraceElement[] causeFrames = cause.getStackTrace();
        if (causeFrames != null) {
          int shown = Math.min(causeFrames.length, 6);
          for (int i = 0; i < shown; i++) {
            if (causeFrames[i] != null) {
              detail.append("\n    at ").append(causeFrames[i].getClassName()).append('.')
                  .append(causeFrames[i].getMethodName()).append(':')
                  .append(causeFrames[i].getLineNumber());
            }
          }
        }
        cause = cause.getCause();
        causes += 1;
      }
      mark(context, detail.toString());
    } catch (Throwable ignored) {
      return false;
    }
    return !main;
  }

  /**
   * Never throws. A failed read of the trail is recorded and passed to writeTest instead of
   * aborting, and any other failure returns a one-line error.
   */
  public static String display(Context context) {
    if (context == null) {
      return "NOIR DIAGNOSTIC\nno context";
    }
    try {
      String log;
      String readError = null;
      try {
        log = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
      } catch (Throwable error) {
        readError = error.getClass().getSimpleName();
        log = "";
      }
      if (log == null) {
        log = "";
      }
      StringBuilder out = new StringBuilder();
      out.append("NOIR DIAGNOSTIC (local only) - ").append(version(context)).append(" - seen ")
          .append(stamp()).append('\n');
      if (log.length() == 0) {
        out.append("No close recorded since install. If the app just closed, nothing was written before it died.\n");
      } else {
        out.append(summary(log)).append('\n');
      }
      out.append(writeTest(context, readError)).append('\n');
      return out.append("--- trail (newest first) ---\n").append(trail(log)).toString();
    } catch (Throwable error) {
      return "NOIR DIAGNOSTIC - display failed: " + error.getClass().getSimpleName();
    }
  }

  /**
   * Commits a timestamped probe value synchronously and reads it back; OK requires both a
   * successful commit and an equal value. It also reports the size of the preference XML under
   * dataDir/shared_prefs.
   */
  private static String writeTest(Context context, String readError) {
    try {
      SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String marker = "probe " + stamp();
      boolean committed = preferences.edit().putString(PROBE, marker).commit();
      String readBack = preferences.getString(PROBE, "");
      boolean survived = committed && marker.equals(readBack);
      String file;
      try {
        File prefs = new File(context.getApplicationInfo().dataDir + "/shared_prefs/" + PREFS + ".xml");
        file = prefs.exists() ? "prefs " + prefs.length() + "B" : "prefs file missing";
      } catch (Throwable error) {
        file = "prefs ?";
      }
      StringBuilder line = new StringBuilder();
      line.append("write test: ").append(survived ? "OK" : "FAILED");
      if (!survived) {
        line.append(committed ? " (wrote, read back different)" : " (commit refused)");
      }
      line.append(", ").append(file);
      if (readError != null) {
        line.append(", read error ").append(readError);
      }
      return line.toString();
    } catch (Throwable error) {
      return "write test: FAILED " + error.getClass().getSimpleName();
    }
  }

  /**
   * Shows the first SHOW lines, e.g. 20 lines give 14 and "... 6 older line(s)".
   */
  private static String trail(String log) {
    if (log == null || log.length() == 0) {
      return "(empty)\n";
    }
    String[] lines = log.split("\n");
    StringBuilder out = new StringBuilder();
    int shown = Math.min(lines.length, SHOW);
    for (int i = 0; i < shown; i++) {
      out.append(lines[i]).append('\n');
    }
    if (lines.length > SHOW) {
      out.append("... ").append(lines.length - SHOW).append(" older line(s)\n");
    }
    return out.toString();
  }

  /**
   * Reads the trace of an exit record, stopping once at least 8192 bytes are collected, so one
   * last read can bring it to 12287. It then joins non-empty lines with " | " until the next line
   * would push the line characters past 900; separators are not counted. Returns null for no text
   * or any failure.
   */
  private static String traceOf(Object exit) {
    try {
      Object stream = invoke(exit, "getTraceInputStream");
      if (!(stream instanceof InputStream)) {
        return null;
      }
      InputStream in = (InputStream) stream;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      while (bytes.size() < 8192) {
        int read = in.read(buffer);
        if (read <= 0) {
          break;
        }
        bytes.write(buffer, 0, read);
      }
      try {
        in.close();
      } catch (Throwable ignored) {
      }
      String text = bytes.toString("UTF-8");
      StringBuilder joined = new StringBuilder();
      int length = 0;
      for (String piece : text.split("\n")) {
        if (piece.length() == 0) {
          continue;
        }
        if (length + piece.length() > 900) {
          break;
        }
        joined.append(piece).append(" | ");
        length += piece.length();
      }
      return joined.length() == 0 ? null : joined.toString();
    } catch (Throwable error) {
      return null;
    }
  }

  private static String version(Context context) {
    try {
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      return "Noir " + info.versionName + " build " + info.versionCode;
    } catch (Throwable error) {
      return "Noir version unknown";
    }
  }

  /**
   * Time of day only, without a date; Locale.US keeps the digits ASCII.
   */
  private static String stamp() {
    try {
      return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    } catch (Throwable error) {
      return "??:??:??";
    }
  }

  /**
   * Lines above the newest session marker are newer than it. The "exit#" line nearest the marker
   * among them was marked first, for the newest exit record, and it alone decides the exit summary.
   */
  private static String summary(String log) {
    String[] lines = log.split("\n");
    int sessionStart = -1;
    for (int i = 0; i < lines.length; i++) {
      // The trail is newest-first, so the first marker from the top belongs to the newest session.
      if (lines[i].indexOf(SESSION) >= 0) {
        sessionStart = i;
        break;
      }
    }
    int exitEnd = sessionStart < 0 ? lines.length : sessionStart;
    // E.g. lines [exit#1, trace, exit#0, --- session]: scanning up from index 2 hits exit#0 first.
    for (int i = exitEnd - 1; i >= 0; i--) {
      if (lines[i].indexOf("exit#") < 0) {
        continue;
      }
      String reason = between(lines[i], "reason=", " ");
      if ("ANR".equals(reason)) {
        return "Phone says: the app stopped responding and was closed.";
      }
      if ("CRASH_NATIVE".equals(reason)) {
        return "Phone says: the app crashed inside a native library.";
      }
      if ("CRASH".equals(reason)) {
        return "Phone says: the app crashed.";
      }
      if ("LOW_MEMORY".equals(reason)) {
        return "Phone says: it ran out of memory and closed the app.";
      }
      if ("SIGNALED".equals(reason)) {
        return "Phone says: the app was killed by a system signal.";
      }
      if ("USER_REQUESTED".equals(reason)) {
        return "Phone says: the app was closed from outside.";
      }
      if ("EXIT_SELF".equals(reason)) {
        return "Phone says: the app ended its own process.";
      }
      if ("INIT_FAILURE".equals(reason)) {
        return "Phone says: the app could not finish starting.";
      }
      // Reasons without a message here, or a line with no "reason=", fall through to this generic
      // text.
      return "Phone recorded how the app ended: " + (reason == null ? "unknown" : reason) + ".";
    }
    // From the newest marker downward, i.e. that marker line and all older entries; lines above
    // the marker are not searched below.
    String session = sessionStart < 0 ? log : log.substring(log.indexOf(SESSION));

    // The first match is the newest crash, because older entries come later in the text.
    int crash = session.indexOf("CRASHED:");
    if (crash >= 0) {
      String line = session.substring(crash);
      int end = line.indexOf('\n');
      return "The app crashed: " + (end > 0 ? line.substring(0, end) : line);
    }
    if (session.indexOf("swallowed:") >= 0) {
      return "The app hit an error while opening and closed itself.";
    }
    int finish = session.indexOf("finish:");
    if (finish >= 0) {
      // Only the first "finish:" is read, up to its line end, e.g. "finish: chooseProfile" gives
      // "chooseProfile".
      String reason = between(session.substring(finish), "finish:", "\n");
      if ("chooseProfile".equals(reason)) {
        return "The app closed itself to show the profile chooser, then nothing came up.";
      }
      if ("profileChanged".equals(reason)) {
        return "The app closed itself because the active profile changed.";
      }
      if ("allowedFalse".equals(reason)) {
        return "The app closed itself because the profile was not allowed.";
      }
      if ("swallowed".equals(reason)) {
        return "The app hit an error while opening and closed itself.";
      }
      return "The app closed itself while opening (" + reason + ").";
    }
    // The start was logged but no render followed in the searched text.
    if (session.indexOf("main.onCreate") >= 0 && session.indexOf("main.rendered") < 0) {
      return "The app died in the middle of opening, before the home screen was drawn.";
    }
    return "The app closed while opening; the trail below shows how far it got.";
  }

  /**
   * Returns the trimmed text after leftMark up to the next rightMark, or to the line end if there
   * is none; null if leftMark is missing. E.g. "exit#0 reason=ANR status=0" with "reason=" and " "
   * gives "ANR".
   */
  private static String between(String line, String leftMark, String rightMark) {
    int left = line.indexOf(leftMark);
    if (left < 0) {
      return null;
    }
    int right = line.indexOf(rightMark, left + leftMark.length());
    if (right < 0) {
      right = line.length();
    }
    return line.substring(left + leftMark.length(), right).trim();
  }

  /**
   * Calls a public no-argument method by name; any failure, including a missing method, gives
   * null.
   */
  private static Object invoke(Object owner, String method) {
    try {
      return owner.getClass().getMethod(method).invoke(owner);
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static int intOf(Object value, int fallback) {
    return value instanceof Integer ? (Integer) value : fallback;
  }
}
