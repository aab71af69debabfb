/*
 * Checks the map helpers against fixed inputs under Robolectric: coordinate conversion between
 * WGS84 and UTM, polygon containment with a radius in metres, WKT vertex parsing, the
 * perpendicular foot on a segment, turning tracking paths into polylines and finding them by local
 * day, Jalali and Gregorian date conversion, and where a tile overlay draws a tile. Each test
 * builds its own inputs and shares only the SQUARE polygon, so the tests can run in any order.
 */
package com.garmeria.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import com.garmeria.common.JalaliCalendar;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.TrackingPath;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapService_GetLayerListResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * WKT puts longitude first, so this closed five-vertex ring spans longitudes 51.38 to 51.40
     * and latitudes 35.69 to 35.71.
     */
    private static final String SQUARE = "POLYGON((51.38 35.69, 51.40 35.69, 51.40 35.71, 51.38 35.71, 51.38 35.69))";

    @Test
    public void transformsBetweenWgs84AndUtm() {
        // Inputs are x then y, which is longitude then latitude. EPSG:32639 is UTM zone 39 north,
        // so the easting lands near 535 km and the northing near 3,950 km, checked within 200 m
        // and 500 m.
        double[] utm = Utils.transform("EPSG:4326", "EPSG:32639", new double[]{51.39, 35.70});
        assertEquals(535_300, utm[0], 200);
        assertEquals(3_950_500, utm[1], 500);
        double[] back = Utils.transform("EPSG:32639", "EPSG:4326", utm);
        // The round trip must return the original degrees within 1e-6, roughly a tenth of a metre.
        assertArrayEquals(new double[]{51.39, 35.70}, new double[]{back[0], back[1]}, 1e-6);
        // An unknown target code yields null rather than an exception.
        assertNull(Utils.transform("EPSG:4326", "EPSG:nonsense", new double[]{0, 0}));
    }

    @Test
    public void pointInsidePolygonHonoursTheRadiusInMetres() {
        // Points here are latitude first, the reverse of the WKT order, and a radius of 0 asks for
        // plain containment.
        assertTrue(Utils.isPointInsidePolygon(SQUARE, 0, new double[]{35.70, 51.39}));
        // About 270 m east of the square's edge.
        double[] outside = {35.70, 51.403};
        // 0.003 degrees of longitude at latitude 35.7 is about 111.3 km × cos 35.7° × 0.003 ≈ 271
        // m, so a 100 m radius falls short and a 400 m radius reaches the point.
        assertFalse(Utils.isPointInsidePolygon(SQUARE, 100, outside));
        assertTrue(Utils.isPointInsidePolygon(SQUARE, 400, outside));
        // Unparseable WKT gives false, not an exception.
        assertFalse(Utils.isPointInsidePolygon("not wkt", 0, outside));
    }

    @Test
    public void polygonPointsAndPerpendicularFoot() {
        // Every vertex comes back, including the closing repeat, and each one is swapped to
        // latitude, longitude. For example, the second WKT vertex 51.40 35.69 becomes {35.69,
        // 51.40}.
        List<Double[]> points = Utils.GetPolygonPoints(SQUARE);
        assertEquals(5, points.size());
        assertArrayEquals(new Double[]{35.69, 51.40}, points.get(1));

        // Arguments are the point, then the segment's two ends. The segment rises only 1e-7 over a
        // length of 4, so the foot of (2, 3) is (2, 0) within 1e-6.
        assertArrayEquals(new double[]{2, 0}, Utils.GetPerpendicularIntersection(new double[]{2, 3}, new double[]{0, 0}, new double[]{4, 0.0000001}), 1e-6);
        // On the diagonal y = x, the point (0, 2) projects at t = (0·2 + 2·2) / 8 = 0.5 of the way
        // along, giving (1, 1).
        assertArrayEquals(new double[]{1, 1}, Utils.GetPerpendicularIntersection(new double[]{0, 2}, new double[]{0, 0}, new double[]{2, 2}), 1e-9);
        // The foot falls beyond the segment's end.
        assertNull(Utils.GetPerpendicularIntersection(new double[]{5, 5}, new double[]{0, 0}, new double[]{2, 2}));
    }

    @Test
    public void pathsBecomeLinesAndAreFoundByDay() throws Exception {
        String day1 = "2026-12-10T08:00:00.000Z", day2 = "2026-12-11T08:00:00.000Z";
        // Coordinates are longitude, latitude pairs, and the two dates are UTC instants one day
        // apart.
        TrackingPath[] paths = GsonUtil.createGson().fromJson("[{\"date\":\"" + day1 + "\",\"coordinates\":[[51.3,35.6],[51.4,35.7]]},"
                + "{\"date\":\"" + day2 + "\",\"coordinates\":[[51.5,35.8],[51.6,35.9],[51.7,35.9]]}]", TrackingPath[].class);

        // The result holds one polyline per path, in list order, with each pair turned into a
        // GeoPoint. The first pair [51.3, 35.6] gives latitude 35.6 and longitude 51.3.
        List<Polyline> lines = Utils.createPathGeoJson(new MapView(RuntimeEnvironment.getApplication()), Arrays.asList(paths), true);
        assertEquals(2, lines.size());
        assertEquals(35.6, lines.get(0).getPoints().get(0).getLatitude(), 1e-9);
        assertEquals(51.3, lines.get(0).getPoints().get(0).getLongitude(), 1e-9);
        assertEquals(3, lines.get(1).getPoints().size());

        // The lookup key is the day the second instant falls on in the default time zone, so the
        // test holds in whatever zone the JVM runs.
        String localDay2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(com.garmeria.common.DateUtil.fromUtc(day2));
        List<TrackingPath> found = Utils.findTrackingPathIterator(localDay2, Arrays.asList(paths));
        assertEquals(1, found.size());
        assertEquals(day2, found.get(0).getDate());
    }

    @Test
    public void jalaliDatesBothWays() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Months come back zero-based and days one-based, so the first day of the year reads as
        // month 0, date 1.
        JalaliCalendar.YearMonthDate nowruz = JalaliCalendar.gregorianToJalali(f.parse("2024-03-20"));
        assertEquals(1403, nowruz.getYear());
        assertEquals(0, nowruz.getMonth());
        assertEquals(1, nowruz.getDate());
        // 1403 is a leap year: its last day is Esfand 30.
        JalaliCalendar.YearMonthDate last = JalaliCalendar.gregorianToJalali(f.parse("2025-03-20"));
        assertEquals(11, last.getMonth());
        assertEquals(30, last.getDate());
        // getGregorianDate parses year/month/day with a one-based month, so Esfand is 12 in this
        // string but 11 in YearMonthDate.
        assertEquals(f.parse("2025-03-20"), new JalaliCalendar().getGregorianDate("1403/12/30"));
        assertEquals(f.parse("2026-12-17"), new JalaliCalendar().getGregorianDate("1405/09/26"));
    }

    @Test
    public void aTileOverlayDrawsItsTilesWhereTheMapIsNow() {
        MapView map = new MapView(RuntimeEnvironment.getApplication());
        map.layout(0, 0, 512, 512);
        // At zoom 2 the world is 4 tiles of 256 px, 1024 px wide, and this 512 px view shows the
        // middle of it around the origin.
        map.getController().setZoom(2);
        map.getController().setCenter(new GeoPoint(0.0, 0.0));
        // Only ID, BaseMap and ServerUrl are set on this layer.
        MapLayerNode layer = new MapLayerNode(GsonUtil.createGson().fromJson("{\"ID\":1,\"BaseMap\":true,\"ServerUrl\":\"http://127.0.0.1:1/\"}", MapService_GetLayerListResult.class));
        CustomTilesOverlay overlay = (CustomTilesOverlay) Utils.createMapTileOverlay(map, layer);
        Rect drawn = new Rect();
        // Reporting the tile at zoom 2, x 1, y 1 as completed hands the drawable to the provider
        // as if it had been downloaded. Instead of painting, the drawable records the bounds it is
        // drawn at.
        overlay.getTileProvider().mapTileRequestCompleted(new MapTileRequestState(new MapTile(2, 1, 1), new MapTileModuleProviderBase[0], null), new ColorDrawable() {
            @Override
            public void draw(Canvas canvas) {
                drawn.set(getBounds());
            }
        });

        // The first frame draws the cached tile at this frame's projection.
        overlay.draw(new Canvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)), map, false);
        // The tile at x 1, y 1 on zoom 2 starts at Mercator pixel 1 × 256 = 256 on both axes. Its
        // screen corner comes from the projection the frame used, and the tile is 256 px square.
        Point expected = map.getProjection().toPixelsFromMercator(256, 256, null);
        assertEquals(new Rect(expected.x, expected.y, expected.x + 256, expected.y + 256), drawn);
    }
}
