/*
 * Answers tracking endpoints by rebuilding the locations from seed records on each request, with
 * times counted back from the moment register ran. GetLocations filters by topic and a from-to
 * range. GetLastLocations keeps the newest location per topic. GetUserLinePaths dates each path
 * from its daysAgo and accepts from and to in either order. GetDayliMilage sums haversine
 * kilometres over paths at most 1, 7 or 30 days old.
 */
package com.garmeria.stubs.server;

import com.garmeria.common.DateUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the tracking service: the recorded locations of the tracked devices, their daily
 * paths and the distance each user covered (stubs/data: locations, paths). Seed times are minutes
 * or days before the moment the server started ("minutesAgo" as each point's first number,
 * "daysAgo"), so the data is current and stays consistent between requests.
 */
class TrackingService {
    private static final long DAY = 86400000L;

    static void register(StubServer s) {
        long now = System.currentTimeMillis();
        s.route("/tracking/GetLocations", r -> {
            JsonArray result = new JsonArray();
            long from = time(r, "from"), to = time(r, "to");
            for (JsonObject location : locations(s, now)) {
                long t = DateUtil.fromUtc(MapService.str(location, "creationDateTime")).getTime();
                if (location.get("topic").equals(r.get("topic")) && t >= from && t <= to) {
                    result.add(location);
                }
            }
            return results(result);
        });
        s.route("/tracking/GetLastLocations", r -> {
            Map<String, JsonObject> last = new LinkedHashMap<>();
            for (JsonObject location : locations(s, now)) {
                last.put(MapService.str(location, "topic"), location);
            }
            JsonArray result = new JsonArray();
            last.values().forEach(result::add);
            return results(result);
        });
        s.route("/tracking/GetUserLinePaths", r -> {
            long a = time(r, "from"), b = time(r, "to");
            JsonArray result = new JsonArray();
            for (JsonElement e : s.data("paths")) {
                JsonObject user = e.getAsJsonObject();
                if (!user.get("userId").equals(r.get("userId")) || !Objects.equals(user.get("deviceId"), r.get("deviceId"))) {
                    continue;
                }
                for (JsonElement p : user.getAsJsonArray("paths")) {
                    long t = now - (long) (p.getAsJsonObject().get("daysAgo").getAsDouble() * DAY);
                    if (t >= Math.min(a, b) && t <= Math.max(a, b)) {
                        JsonObject path = new JsonObject();
                        path.add("coordinates", p.getAsJsonObject().get("coordinates"));
                        path.addProperty("date", DateUtil.toUtc(new Date(t)));
                        result.add(path);
                    }
                }
            }
            return results(result);
        });
        s.route("/tracking/GetDayliMilage", r -> {
            String type = MapService.str(r, "type");
            int days = "monthly".equals(type) ? 30 : "weekly".equals(type) ? 7 : 1;
            JsonArray result = new JsonArray();
            for (JsonElement e : s.data("paths")) {
                JsonObject user = e.getAsJsonObject();
                double km = 0;
                for (JsonElement p : user.getAsJsonArray("paths")) {
                    JsonArray c = p.getAsJsonObject().getAsJsonArray("coordinates");
                    for (int i = 1; i < c.size() && p.getAsJsonObject().get("daysAgo").getAsDouble() <= days; i++) {
                        km += haversine(c.get(i - 1).getAsJsonArray(), c.get(i).getAsJsonArray());
                    }
                }
                if (km > 0) {
                    JsonObject info = new JsonObject();
                    info.add("UserName", user.get("UserName"));
                    info.add("domain", user.get("domain"));
                    JsonObject milage = new JsonObject();
                    milage.addProperty("totalDailyMilage", String.format(Locale.US, "%.1f", km));
                    milage.add("info", new JsonArray());
                    milage.getAsJsonArray("info").add(info);
                    result.add(milage);
                }
            }
            return results(result);
        });
    }

    /**
     * Every seed location as a TrackingLocation, oldest first.
     */
    private static List<JsonObject> locations(StubServer s, long now) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : s.data("locations")) {
            JsonObject device = e.getAsJsonObject();
            JsonArray points = device.getAsJsonArray("points");
            for (int i = 0; i < points.size(); i++) {
                JsonArray point = points.get(i).getAsJsonArray();
                JsonObject location = new JsonObject();
                location.addProperty("locationId", MapService.str(device, "deviceId") + "-" + i);
                for (String key : new String[]{"topic", "userId", "deviceId", "userFullName2"}) {
                    location.add(key, device.get(key));
                }
                location.addProperty("creationDateTime", DateUtil.toUtc(new Date(now - (long) (point.get(0).getAsDouble() * 60000))));
                location.add("lat", point.get(1));
                location.add("lng", point.get(2));
                result.add(location);
            }
        }
        // UTC text in one format sorts in time order
        result.sort(Comparator.comparing(l -> MapService.str(l, "creationDateTime")));
        return result;
    }

    private static long time(JsonObject r, String key) {
        return DateUtil.fromUtc(MapService.str(r, key)).getTime();
    }

    private static JsonObject results(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("results", items);
        return o;
    }

    /**
     * Kilometres between two [lng, lat] points.
     */
    private static double haversine(JsonArray a, JsonArray b) {
        double lat1 = Math.toRadians(a.get(1).getAsDouble()), lat2 = Math.toRadians(b.get(1).getAsDouble());
        double dLng = Math.toRadians(b.get(0).getAsDouble() - a.get(0).getAsDouble());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }
}
