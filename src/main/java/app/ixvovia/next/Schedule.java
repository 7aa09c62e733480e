package app.ixvovia.next;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

import org.json.JSONObject;

/** The airing schedule's times, which are given in India time. */
final class Schedule {
    private Schedule() {}

    static final ZoneId INDIA = ZoneId.of("Asia/Kolkata");

    /** The item's "HH:mm" air time on that day: its times entry for the day, else its time; null
     *  when missing or unreadable. */
    static LocalTime rowTime(JSONObject item, LocalDate day) {
        JSONObject times = item.optJSONObject("times");
        String text = times != null && times.has(day.toString())
            ? times.optString(day.toString()) : item.optString("time", "");
        try { return LocalTime.parse(text); }
        catch (DateTimeParseException unreadable) { return null; }
    }
}
