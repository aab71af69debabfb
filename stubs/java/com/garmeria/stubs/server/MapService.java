/*
 * Answers map endpoints from in-memory seed records. register routes each path to a handler that
 * filters records by one key, case-insensitively (filter), keeps a 1-based inclusive row range
 * (page), or matches features against WKT areas and a where clause (find). find reads only "and
 * Field in(...)" and "and Field = value" conditions, skips any other where text, and turns buffer
 * metres into degrees at 111320 per degree. Per-layer routes exist only for layers in the seed
 * data when register runs. The /tiles/ prefix draws one layer's features as a 256-pixel PNG.
 */
package com.garmeria.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vividsolutions.jts.awt.PointShapeFactory;
import com.vividsolutions.jts.awt.ShapeWriter;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the organisation's map service and its tile server: the layer list, the users' map
 * profiles, each layer's field headers and features (WKT intersection with JTS, the where clause,
 * paging), the users' places, and 256px PNG tiles drawn from each layer's features (stubs/data:
 * layers, profiles, headers, features, places).
 */
class MapService {
    // " and Field in(1,'a') " or " and Field = 'x' "
    private static final Pattern WHERE = Pattern.compile("\\band\\s+(\\w+)\\s*(?:in\\s*\\(([^)]*)\\)|=\\s*('[^']*'|[^\\s)]+))", Pattern.CASE_INSENSITIVE);

    static void register(StubServer s) {
        s.route("/map/GetLayerList", r -> {
            String ids = String.valueOf(str(r, "PIdList")).toLowerCase(Locale.US);
            JsonArray result = new JsonArray();
            for (JsonElement e : s.data("layers")) {
                JsonObject layer = e.getAsJsonObject().deepCopy();
                boolean allowed = layer.getAsJsonArray("Access").size() == 0;
                for (JsonElement guid : layer.getAsJsonArray("Access")) {
                    allowed |= ids.contains(guid.getAsString().toLowerCase(Locale.US));
                }
                if (allowed) {
                    layer.addProperty("MapServiceUrl", s.root() + "layers/" + str(layer, "ID"));
                    layer.addProperty("ServerUrl", s.root() + "tiles");
                    result.add(layer);
                }
            }
            return result;
        });
        s.route("/map/GetMapUserProfile", r -> {
            JsonArray profiles = filter(s.data("profiles"), "NidUser", str(r, "PNidUser"));
            return profiles.size() == 0 ? null : profiles.get(0);
        });
        s.route("/map/GetUserPlace", r -> page(filter(s.data("places"), "NidAccount", str(r, "PNidAccount")), r, "PFrom"));
        s.route("/map/MapFind", r -> {
            JsonArray result = new JsonArray();
            for (JsonElement e : find(s, r.getAsJsonArray("PWKt"), r.get("PBuffer").getAsDouble(), str(r, "PWhere"))) {
                JsonObject found = new JsonObject();
                for (String key : new String[]{"LayerId", "GUID", "Wkt"}) {
                    found.add(key, e.getAsJsonObject().get(key));
                }
                result.add(found);
            }
            return page(result, r, "Pfrom");
        });
        for (JsonElement e : s.data("layers")) {
            String id = str(e.getAsJsonObject(), "ID");
            String service = "/layers/" + id + "/json/";
            s.route(service + "GetLayerExtendFieldHeader", r -> filter(s.data("headers"), "LayerId", id));
            s.route(service + "GetExtendedProp", r -> page(find(s, r.getAsJsonArray("PStrWktList"), 0, str(r, "PWhere") + " and LayerId = " + id), r, "PFrom"));
        }
        s.route("/tiles/", new StubServer.RawHandler() {
            @Override
            public byte[] handle(String rest) throws Exception {
                return tile(s, rest.split("[/.]"));
            }
        });
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray filter(JsonArray records, String key, String value) {
        JsonArray result = new JsonArray();
        for (JsonElement e : records) {
            if (value.equalsIgnoreCase(str(e.getAsJsonObject(), key))) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * The rows PFrom (or Pfrom) to Pto, 1-based and inclusive.
     */
    private static JsonArray page(JsonArray rows, JsonObject r, String fromKey) {
        JsonArray result = new JsonArray();
        for (int i = r.get(fromKey).getAsInt() - 1; i < Math.min(r.get("Pto").getAsInt(), rows.size()); i++) {
            result.add(rows.get(i));
        }
        return result;
    }

    /**
     * The features that meet every condition of the where clause and, when areas are given,
     * intersect one of them (grown by buffer metres).
     */
    private static JsonArray find(StubServer s, JsonArray wkts, double buffer, String where) throws Exception {
        WKTReader reader = new WKTReader();
        List<Geometry> areas = new ArrayList<>();
        for (JsonElement wkt : wkts) {
            Geometry area = reader.read(wkt.getAsString());
            areas.add(buffer > 0 ? area.buffer(buffer / 111320) : area);
        }
        List<List<String>> conditions = new ArrayList<>();
        for (Matcher m = WHERE.matcher(where == null ? "" : where); m.find(); ) {
            List<String> condition = new ArrayList<>(Collections.singletonList(m.group(1)));
            for (String value : (m.group(2) != null ? m.group(2) : m.group(3)).split(",")) {
                condition.add(value.trim().replaceAll("^'|'$", ""));
            }
            conditions.add(condition);
        }
        JsonArray result = new JsonArray();
        features:
        for (JsonElement e : s.data("features")) {
            JsonObject feature = e.getAsJsonObject();
            for (List<String> c : conditions) {
                if (!c.subList(1, c.size()).contains(str(feature, c.get(0)))) {
                    continue features;
                }
            }
            Geometry geometry = reader.read(str(feature, "Wkt"));
            boolean inside = areas.isEmpty();
            for (Geometry area : areas) {
                inside |= area.intersects(geometry);
            }
            if (inside) {
                result.add(feature);
            }
        }
        return result;
    }

    /**
     * Draws tile layerId/z/x/y: the layer's features in Web-Mercator pixels; points as dots, lines
     * stroked, polygons filled and stroked; a base map gets a light background. Null for an
     * unknown layer.
     */
    private static byte[] tile(StubServer s, String[] path) throws Exception {
        JsonArray layers = filter(s.data("layers"), "ID", path[0]);
        if (layers.size() == 0) {
            return null;
        }
        JsonObject layer = layers.get(0).getAsJsonObject();
        double n = 1 << Integer.parseInt(path[1]);
        int x = Integer.parseInt(path[2]), y = Integer.parseInt(path[3]);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (layer.get("BaseMap").getAsBoolean()) {
            g.setColor(new Color(0xF2EFE9));
            g.fillRect(0, 0, 256, 256);
        }
        Color color = Color.getHSBColor(layer.get("ID").getAsInt() * 0.29f, 0.8f, 0.75f);
        Color fill = new Color(color.getRed(), color.getGreen(), color.getBlue(), 90);
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        ShapeWriter writer = new ShapeWriter((c, p) -> p.setLocation(
                ((c.x + 180) / 360 * n - x) * 256,
                ((1 - Math.log(Math.tan(Math.toRadians(c.y)) + 1 / Math.cos(Math.toRadians(c.y))) / Math.PI) / 2 * n - y) * 256),
                new PointShapeFactory.Circle(10));
        Envelope bounds = new Envelope(x / n * 360 - 180, (x + 1) / n * 360 - 180, lat(y + 1, n), lat(y, n));
        bounds.expandBy(bounds.getWidth() / 20);
        WKTReader reader = new WKTReader();
        for (JsonElement e : filter(s.data("features"), "LayerId", path[0])) {
            Geometry geometry = reader.read(str(e.getAsJsonObject(), "Wkt"));
            if (!geometry.getEnvelopeInternal().intersects(bounds)) {
                continue;
            }
            Shape shape = writer.toShape(geometry);
            if (geometry.getDimension() != 1) {
                g.setColor(geometry.getDimension() == 0 ? color : fill);
                g.fill(shape);
            }
            if (geometry.getDimension() != 0) {
                g.setColor(color);
                g.draw(shape);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static double lat(int y, double n) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
    }
}
