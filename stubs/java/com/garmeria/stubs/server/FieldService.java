package com.garmeria.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the map service's saving of features and places, the search server (a text match
 * over the features' fields and the places' names) and the routing server (the shortest path over
 * the roads of stubs/data/roads.json, lines of [lat, lng] points, its ends snapped to the nearest
 * road vertex).
 */
class FieldService {
    static void register(StubServer s) {
        s.route("/map/SaveFeature", r -> saveFeature(s, r));
        s.route("/map/SaveUserPlace", r -> {
            s.data("places").add(r);
            return answer(null);
        });
        s.route("/search/Search", r -> {
            String query = MapService.str(r, "query").toLowerCase(Locale.US);
            List<JsonObject> hits = new ArrayList<>();
            for (JsonElement e : s.data("features")) {
                match(hits, e.getAsJsonObject(), "Wkt", query);
            }
            for (JsonElement e : s.data("places")) {
                match(hits, e.getAsJsonObject(), "WKT", query);
            }
            JsonObject result = new JsonObject();
            result.add("hits", s.gson.toJsonTree(hits.subList(Math.min(r.get("from").getAsInt() - 1, hits.size()), Math.min(r.get("to").getAsInt(), hits.size()))));
            return result;
        });
        s.route("/routing/Route", r -> route(s, r));
    }

    private static JsonObject answer(String refusal) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", refusal == null);
        answer.addProperty("message", refusal);
        return answer;
    }

    /**
     * Adds the feature, or replaces the one with its GUID, when its layer allows edit and its
     * geometry reads as WKT.
     */
    private static JsonElement saveFeature(StubServer s, JsonObject r) {
        if (s.data("layers").asList().stream().noneMatch(l -> l.getAsJsonObject().get("ID").equals(r.get("LayerID")) && l.getAsJsonObject().get("AllowEdit").getAsBoolean())) {
            return answer("این لایه قابل ویرایش نیست");
        }
        try {
            new WKTReader().read(MapService.str(r, "GeogWKT"));
        } catch (Exception e) {
            return answer("هندسه عارضه نامعتبر است");
        }
        r.add("LayerId", r.remove("LayerID"));
        r.add("Wkt", r.remove("GeogWKT"));
        s.data("features").asList().removeIf(f -> MapService.str(r, "GUID").equalsIgnoreCase(MapService.str(f.getAsJsonObject(), "GUID")));
        s.data("features").add(r);
        return answer(null);
    }

    /**
     * A hit titled by the first field (Field* or Name) that holds the query, at its geometry's centroid.
     */
    private static void match(List<JsonObject> hits, JsonObject record, String wktKey, String query) throws Exception {
        for (Map.Entry<String, JsonElement> e : record.entrySet()) {
            if ((e.getKey().startsWith("Field") || e.getKey().equals("Name")) && e.getValue().getAsString().toLowerCase(Locale.US).contains(query)) {
                Point centre = new WKTReader().read(MapService.str(record, wktKey)).getCentroid();
                JsonObject p = new JsonObject();
                p.addProperty("lat", centre.getY());
                p.addProperty("lon", centre.getX());
                JsonObject hit = new JsonObject();
                hit.add("title", e.getValue());
                hit.add("WKT", record.get(wktKey));
                hit.add("p", p);
                hits.add(hit);
                return;
            }
        }
    }

    /**
     * Dijkstra over the road vertices; null when the snapped ends are not connected.
     */
    private static JsonElement route(StubServer s, JsonObject r) {
        Map<List<Double>, Map<List<Double>, Double>> roads = new HashMap<>();
        for (JsonElement road : s.data("roads")) {
            List<Double> previous = null;
            for (JsonElement p : road.getAsJsonObject().getAsJsonArray("points")) {
                List<Double> point = Arrays.asList(p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble());
                roads.computeIfAbsent(point, k -> new HashMap<>());
                if (previous != null) {
                    roads.get(previous).put(point, distance(previous, point));
                    roads.get(point).put(previous, distance(previous, point));
                }
                previous = point;
            }
        }
        List<Double> from = nearest(roads.keySet(), r.getAsJsonObject("origin"));
        List<Double> to = nearest(roads.keySet(), r.getAsJsonObject("destination"));

        Map<List<Double>, Double> reached = new HashMap<>(Collections.singletonMap(from, 0.0));
        Map<List<Double>, List<Double>> back = new HashMap<>();
        Set<List<Double>> open = new HashSet<>(Collections.singleton(from));
        while (!open.isEmpty()) {
            List<Double> v = Collections.min(open, Comparator.comparing(reached::get));
            open.remove(v);
            for (Map.Entry<List<Double>, Double> road : roads.get(v).entrySet()) {
                double d = reached.get(v) + road.getValue();
                if (d < reached.getOrDefault(road.getKey(), Double.MAX_VALUE)) {
                    reached.put(road.getKey(), d);
                    back.put(road.getKey(), v);
                    open.add(road.getKey());
                }
            }
        }
        if (!reached.containsKey(to)) {
            return null;
        }
        LinkedList<List<Double>> path = new LinkedList<>();
        for (List<Double> v = to; v != null; v = back.get(v)) {
            path.addFirst(v);
        }
        JsonObject result = new JsonObject();
        result.add("points", s.gson.toJsonTree(path));
        return result;
    }

    private static List<Double> nearest(Set<List<Double>> vertices, JsonObject p) {
        List<Double> point = Arrays.asList(p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
        return Collections.min(vertices, Comparator.comparing(v -> distance(v, point)));
    }

    /**
     * Metres between two [lat, lng] points, flat: fine at street scale.
     */
    private static double distance(List<Double> a, List<Double> b) {
        return 111320 * Math.hypot(b.get(0) - a.get(0), (b.get(1) - a.get(1)) * Math.cos(Math.toRadians(a.get(0))));
    }
}
