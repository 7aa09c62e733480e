package app.ixvovia.next;

import org.json.JSONObject;

final class ScheduleAlertPolicy {
    private ScheduleAlertPolicy() {}

    /** True when the Library entry's scheduleLink names this schedule item's id. */
    static boolean linked(JSONObject entry, JSONObject item) {
        JSONObject link = entry.optJSONObject("scheduleLink");
        String id = link == null ? "" : link.optString("id");
        return !id.isEmpty() && id.equals(item.optString("id"));
    }
}
