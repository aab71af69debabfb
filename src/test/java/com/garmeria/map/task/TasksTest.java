/*
 * Runs the map and tracking AsyncTasks, and calls a few stub endpoints directly, against the stub
 * server's seeded data, then checks what comes back. run() executes a task on the paused executor
 * and idles the main looper so onPostExecute completes. It then reads the result with get(), which
 * has already finished. layers() and the raw HttpUtil.post calls build request bodies by hand and
 * parse the replies with the same Gson setup. One test empties the stub's paths data and restores
 * it in a finally block, so later tests still see the seed.
 */
package com.garmeria.map.task;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.map.contract.ChartDomain;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapService_GetLayerListResult;
import com.garmeria.map.contract.MapService_SrvFindResult;
import com.garmeria.map.contract.UserInfoChart;
import com.garmeria.map.contract.UserPlace;
import com.garmeria.map.contract.clsF;
import com.garmeria.map.providers.GenericTileSource;
import com.garmeria.stubs.server.StubServer;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * Account that owns the extra layer, the map profile and the seeded places.
     */
    private static final String USER = "6f1c2b8e-0d4a-4c8e-9a51-2b7f3c9d1e01";
    /**
     * A single closed rectangle, longitude first: 51.38 to 51.395 by 35.69 to 35.71.
     */
    private static final String[] AREA = {"POLYGON ((51.38 35.69, 51.395 35.69, 51.395 35.71, 51.38 35.71, 51.38 35.69))"};
    /**
     * Read once when the class loads, and used as the prefix of every map endpoint.
     */
    private static final String MAP = EsupFactory.getConfigString("setting.root.map");
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /**
     * execute queues the work, runAll performs it, idle delivers the result on the main thread,
     * and get then returns at once.
     */
    private <R> R run(AsyncTask<Void, Void, R> task) throws Exception {
        task.execute();
        executor.runAll();
        shadowOf(getMainLooper()).idle();
        return task.get();
    }

    private static MapService_GetLayerListResult[] layers(String ids) {
        // PIdList is a string of quoted account ids, and an empty string asks for the shared
        // layers only.
        return GsonUtil.createGson().fromJson(HttpUtil.post(MAP + "GetLayerList", "{\"PIdList\":\"" + ids + "\"}"), MapService_GetLayerListResult[].class);
    }

    @Test
    public void layersProfileAndHeaders() throws Exception {
        // There are three shared layers, and the account adds a fourth. The layer at index 1 has
        // geometry type 3.
        assertEquals(3, layers("").length);
        MapService_GetLayerListResult[] layers = layers("'" + USER + "'");
        assertEquals(4, layers.length);
        assertEquals(3, layers[1].getGeomType());

        // The account's profile switches on layers 1 and 2. An unknown account has no profile, and
        // the task yields null.
        assertEquals("1,2", run(new GetMapProfileTask(null, null, null, UUID.fromString(USER), null)).getSetLayerOn());
        assertNull(run(new GetMapProfileTask(null, null, null, UUID.randomUUID(), null)));

        assertEquals(4, run(new GetLayerExtendFieldHeaderTask(null, null, null, new MapLayerNode(layers[1]), null)).length);
    }

    @Test
    public void featuresPagedFilteredAndIntersected() throws Exception {
        MapLayerNode points = new MapLayerNode(layers("")[1]);
        // Page 0 holds all three features of the second shared layer and page 1 holds none, while
        // AREA keeps only one.
        assertEquals(3, run(new GetExtendedPropTask(null, null, null, points, new String[0], 0, null)).length);
        assertEquals(0, run(new GetExtendedPropTask(null, null, null, points, new String[0], 1, null)).length);
        clsF[] inArea = run(new GetExtendedPropTask(null, null, null, points, AREA, 0, null));
        assertEquals("ایستگاه ۱", inArea[0].getField1());
        assertEquals(1, inArea.length);

        // Conditions are text that starts with ' and ', and a single space means none. With AREA,
        // every layer from 1 to 4 has a hit, in ID order, and LayerId in(2,3) keeps two.
        assertEquals(Arrays.asList(1, 2, 3, 4), layerIds(run(new MapFindTask(null, null, null, AREA, " ", 0, null))));
        assertEquals(Arrays.asList(2, 3), layerIds(run(new MapFindTask(null, null, null, AREA, " and LayerId in(2,3) ", 0, null))));
        // With no area at all, the Field2 condition alone matches two features, both on layer 2.
        MapService_SrvFindResult[] typeOne = run(new MapFindTask(null, null, null, new String[0], " and Field2 = '1' ", 0, null));
        assertEquals(Arrays.asList(2, 2), layerIds(typeOne));
    }

    private static List<Integer> layerIds(MapService_SrvFindResult[] found) {
        return Arrays.stream(found).map(MapService_SrvFindResult::getLayerId).collect(Collectors.toList());
    }

    @Test
    public void userPlacesPaged() throws Exception {
        // Three places on page 0 and none on page 1.
        assertEquals(3, run(new GetUserPlaceTask(null, null, null, USER, 0, null)).length);
        assertEquals(0, run(new GetUserPlaceTask(null, null, null, USER, 1, null)).length);
        // PFrom 2 and Pto 2 select a range of one place.
        UserPlace[] second = GsonUtil.createGson().fromJson(HttpUtil.post(MAP + "GetUserPlace",
                "{\"PNidAccount\":\"" + USER + "\",\"PFrom\":2,\"Pto\":2}"), UserPlace[].class);
        assertEquals("انبار", second[0].getName());
        assertEquals(1, second.length);
    }

    @Test
    public void trackingLocationsPathsAndCharts() throws Exception {
        Date now = new Date();
        // 3,600,000 ms back is the last hour, which holds three fixes, the third at latitude
        // 35.702.
        List<TrackingLocation> lastHour = run(new GetLocationsTask(null, null, null, "loc/dev-101", new Date(now.getTime() - 3600000), now, null));
        assertEquals(3, lastHour.size());
        assertEquals(35.702, lastHour.get(2).getLat(), 1e-9);

        // The range runs from the epoch to now, so every location of that device counts, and its
        // first one is used. The path below spans 10 × 86,400,000 = 864,000,000 ms.
        TrackingLocation karimi = run(new GetLocationsTask(null, null, null, "loc/dev-103", new Date(0), now, null)).get(0);
        // as the path screen asks: from now back to ten days ago
        assertEquals(2, run(new GetUserPathTask(null, karimi, null, now, new Date(now.getTime() - 10 * 86400000L), null)).size());

        List<UserInfoChart> weekly = new ArrayList<>();
        List<String> domains = new ArrayList<>();
        // Tab 1 gives three users and three domains in a fixed order, and tab 2, the daily view,
        // gives two users.
        chart(1, weekly, domains);
        assertEquals(Arrays.asList("حسین کریمی", "علی رضایی", "مریم احمدی"), weekly.stream().map(UserInfoChart::getUserName).collect(Collectors.toList()));
        assertEquals(Arrays.asList("منطقه ۱", "منطقه ۲", "منطقه ۳"), domains);
        List<UserInfoChart> daily = new ArrayList<>();
        chart(2, daily, new ArrayList<>());
        assertEquals(2, daily.size());

        // No mileage at all is still an answer, with no users.
        JsonArray paths = StubServer.start().data("paths");
        // A deep copy is needed because the originals are removed from the live array next.
        JsonArray seed = paths.deepCopy();
        while (paths.size() > 0) paths.remove(0);
        try {
            // daily still has 2 entries, because the empty answer adds no users to the list it
            // already holds.
            assertEquals("results", chart(0, daily, domains));
            assertEquals(2, daily.size());
        } finally {
            // Restores the seed for the other tests.
            paths.addAll(seed);
        }
    }

    /**
     * Returns 'results' or 'error' from whichever callback fired, or null if neither did. The
     * one-element array lets the anonymous class write the answer.
     */
    private String chart(int tab, List<UserInfoChart> users, List<String> domains) {
        String[] answer = {null};
        new GetChartsResultsTask(tab, new GetChartsResultsTask.ChartResutlsCallBack() {
            @Override
            public void onResults(ArrayList<ChartDomain> d, List<UserInfoChart> u, ArrayList<String> names) {
                answer[0] = "results";
                users.addAll(u);
                // Only the domain names are collected.
                d.forEach(x -> domains.add(x.getDomain()));
            }

            @Override
            public void onError() {
                answer[0] = "error";
            }
        }).execute();
        executor.runAll();
        shadowOf(getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void tilesDrawnFromFeatures() throws Exception {
        MapService_GetLayerListResult[] layers = layers("");
        // The tile at zoom 14, x 10530, y 6450 spans about longitude 51.372 to 51.394 and latitude
        // 35.69 to 35.71, over the seeded features.
        BufferedImage points = tile(layers[1]);
        // >>> 24 keeps the alpha byte. The corner of the feature layer's tile is clear and pixel
        // (197, 170) is painted, while the base layer fills its corner.
        assertEquals(0, points.getRGB(0, 0) >>> 24);
        assertEquals(255, points.getRGB(197, 170) >>> 24);
        assertEquals(255, tile(layers[0]).getRGB(0, 0) >>> 24);
    }

    private static BufferedImage tile(MapService_GetLayerListResult layer) throws Exception {
        // The tile URL is built from the layer's server URL and ID, and the image is read straight
        // from the stub over HTTP.
        String url = new GenericTileSource("t", 4, 22, layer.getServerUrl(), layer.getID()).getTileURLString(new MapTile(14, 10530, 6450));
        return ImageIO.read(new URL(url));
    }
}
