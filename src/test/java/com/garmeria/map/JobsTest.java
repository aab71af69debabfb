/*
 * Tests complete jobs in the app by driving a Device, which runs the app and returns a text
 * rendering of its screen after each command. run() sends commands in order to one Device, created
 * on first use, and fails as soon as a screen starts with "error" or "unknown"; has() and rows()
 * then check text on the returned screen. JUnit makes a new instance for each test, so each test
 * gets a fresh Device and a fresh settings snapshot. Tests may change the shared EsupFactory
 * settings, and restoreSettings writes the snapshot back after each one.
 */
package com.garmeria.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.stubs.device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.FolderOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One test a job of the app, each from the start (the launcher activity and MapFragment) on the
 * phone and server stand-ins, as a person would use it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    /**
     * EsupFactory's private static getConfig is called by reflection and returns the live
     * Properties object, so setProperty here changes what the app reads.
     */
    private final Properties settings = ReflectionHelpers.callStaticMethod(EsupFactory.class, "getConfig");
    /**
     * The snapshot is taken when the test instance is created, before the test body runs.
     */
    private final Properties saved = (Properties) settings.clone();
    private Device phone;

    @After
    public void restoreSettings() {
        // Every snapshot entry is written back, so values a test changed return to their saved
        // ones.
        settings.putAll(saved);
    }

    /**
     * Called with no commands, it just returns the first screen, which still creates the Device
     * and starts the app.
     */
    private String run(String... commands) {
        if (phone == null) {
            phone = new Device();
        }
        String screen = phone.screen();
        for (String command : commands) {
            screen = phone.command(command);
            // The whole screen text is the failure message, so a failed step shows what was on
            // screen.
            assertFalse(screen, screen.startsWith("error") || screen.startsWith("unknown"));
        }
        return screen;
    }

    private static void has(String screen, String... texts) {
        for (String text : texts) {
            assertTrue(text + " not in:\n" + screen, screen.contains(text));
        }
    }

    private static int rows(String screen) {
        // Only the text from the last "list:" onward is searched, so when several lists are
        // rendered the count comes from the last one. Example: "list: 4 rows" gives 4.
        Matcher m = Pattern.compile("list: (\\d+) rows").matcher(screen.substring(screen.lastIndexOf("list:")));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void openingTheMapShowsTheProfilesLayersAndTiles() {
        // The first screen is expected to show the centre near 35.70, 51.39 at zoom 13, with
        // tiles=2.
        has(run("wait"), "center 35.70", " 51.39", "zoom 13", "tiles=2");
        View decor = phone.activity.getWindow().getDecorView();
        // The whole decor view is drawn into a bitmap; the NATIVE graphics mode makes this produce
        // real pixels.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The base map's tiles are drawn in its background colour.
        assertEquals(0xFFF2EFE9, screen.getPixel(30, decor.getHeight() - 200));
    }

    @Test
    public void aMissingProfileShowsItsToastAndTheSettingsApply() {
        // Set before run(), so the app starts as this user; the expected screen then has the
        // profile error toast and zoom 12 instead of 13.
        settings.setProperty("setting.user", "{\"GUID\":\"00000000-0000-4000-8000-000000000001\",\"FullName\":\"x\"}");
        has(run(), "toast: خطا در دریافت پروفایل کاربر", "zoom 12", "tiles=2");
    }

    @Test
    public void theLayersDrawerSwitchesLayersBaseMapsFirst() {
        has(run("tap layers"), "right open", "[x] نقشه پایه", "[ ] خطوط شبکه");
        // Turning list item 3 on and clearing the cache of item 1 is expected to raise the tile
        // overlay count to 3.
        has(run("pick list 3 on", "pick list 1 clear_cache"), "tiles=3");
        FolderOverlay tiles = (FolderOverlay) phone.map().getOverlays().get(0);
        // The first item in the first overlay folder is expected to be a tile source whose name
        // ends in "_1", which shows that base maps are ordered first.
        assertTrue(((CustomTilesOverlay) tiles.getItems().get(0)).getTileProvider().getTileSource().name().endsWith("_1"));
        // Turning item 0 on is expected to bring the count back to 2.
        has(run("pick list 0 on"), "tiles=2");
        has(run("tap close"), "right closed");
    }

    @Test
    public void layerOptionsListShowAndEditFeatures() {
        String screen = run("tap layers", "pick list 2 options");
        has(screen, "[dialog]", "قطعه الف", "قطعه ب");
        screen = run("pick recycler 0");
        // Picking a feature closes the dialog and shows one feature with a back button.
        has(screen, "features=1", "#back");
        assertFalse(screen.contains("[dialog]"));
        has(run("tap back"), "[dialog]", "قطعه ب");
        // Holding a feature instead opens a form with a save button for that feature.
        has(run("hold recycler 1"), "#save", "قطعه ب");
    }

    @Test
    public void aDrawnPointIsSavedAsANewFeatureOfTheLayer() {
        has(run("tap layers", "pick list 1 edit", "back"), "edit toolbar shown");
        has(run("tap point", "longpress 35.7211 51.4111"), "drawing=1");
        // The first save opens a name form, "type -" fills in its field, and the second save
        // commits it.
        run("tap save", "type - ایستگاه تازه", "tap save");
        // Identify is expected to find the new name, which shows the point was saved to the layer.
        has(run("tap identify"), "[dialog]", "ایستگاه تازه");
    }

    @Test
    public void drawingToolsBufferSelectAndRefusals() {
        run("tap layers", "pick list 1 edit", "back", "tap line", "longpress 35.70 51.38", "longpress 35.71 51.39");
        // Saving a line on the layer chosen for editing is expected to be refused with a toast.
        has(run("tap save"), "toast: عدم تطبیق نوع عارضه");
        // A buffer distance of 0 is refused with a toast; 50 produces one drawing.
        has(run("tap buffer", "type - 0", "button positive"), "toast: خطا در محاسبه");
        has(run("tap buffer", "type - 50", "button positive"), "drawing=1");
        // End clears the drawing, and gps is then expected to give a count of 2.
        has(run("tap end"), "drawing=0");
        has(run("tap gps"), "drawing=2");
        has(run("tap select", "longpress 35.699 51.389"), "[dialog]", "ایستگاه ۱");
    }

    @Test
    public void searchDrawsTheResultAndAnEmptyQueryIsRefused() {
        // The first tap opens the search sheet; the second, with an empty query, only shows a
        // toast.
        has(run("tap search", "tap search"), "sheet shown", "toast:");
        has(run("type query پارک", "tap search"), "پارک");
        has(run("pick list 0"), "search=2");
    }

    @Test
    public void clearRemovesDrawnOverlaysButNotTiles() {
        has(run("longpress 35.69 51.38", "tap tracking"), "markers=1", "tracking=3");
        // Clear drops marker and tracking overlays to 0 while the tile count stays at 2.
        has(run("back", "tap clear"), "markers=0", "tracking=0", "tiles=2");
    }

    @Test
    public void myLocationMovesTheMapToTheFix() {
        run("tap my_location");
        // A tolerance of 1e-4 degrees, about 11 metres of latitude.
        assertEquals(Device.FIX_LAT, phone.map().getMapCenter().getLatitude(), 1e-4);
        assertEquals(Device.FIX_LNG, phone.map().getMapCenter().getLongitude(), 1e-4);
    }

    @Test
    public void myPlacesAreListedShownAndAdded() {
        String screen = run("tap my_places");
        // The row count before adding, compared after the new place is saved.
        int places = rows(screen);
        has(run("pick list 0"), "places=1", "left closed");
        run("tap my_places", "tap add", "tap polygon", "longpress 35.70 51.38", "longpress 35.71 51.38", "longpress 35.71 51.39", "tap save");
        run("type - مکان تازه", "tap save");
        screen = run("tap my_places");
        // Exactly one more row is expected after the polygon is saved with its new name.
        assertEquals(places + 1, rows(screen));
        has(screen, "مکان تازه");
    }

    @Test
    public void trackingShowsTheUsersLatestLocationsWhenPermitted() {
        String screen = run("tap tracking");
        has(screen, "tracking=3", "left open", "علی رضایی");
        // Picking a listed user closes the left drawer.
        has(run("pick recycler 1"), "left closed");
    }

    @Test
    public void trackingWithoutItsPermissionIsRefused() {
        // An empty permission list, so the tracking panel should refuse to open.
        settings.setProperty("setting.permissions", "[]");
        has(run("tap tracking"), "toast: عدم دسترسی", "left closed", "tracking=0");
    }

    @Test
    public void trackingHistoryListsAndDrawsTheLastHour() {
        String screen = run("tap tracking", "pick recycler 0 history");
        has(screen, "sheet shown", "history=1", "1405/", "#from_time");
        has(run("pick recycler 0"), "markers=1");
        has(run("tap from", "pick hour 5", "pick minute 30", "tap set_time", "back"), "#from_time 05:30");
    }

    @Test
    public void pathHistoryListsDaysAndHighlightsOne() {
        String screen = run("tap tracking", "pick recycler 0 path");
        // Reads the number after "history=" anywhere on the screen; (?s) lets the dots match
        // across newlines.
        int lines = Integer.parseInt(screen.replaceAll("(?s).*history=(\\d+).*", "$1"));
        assertTrue(lines > 0);
        // A reload that fails keeps the paths of the listed days.
        settings.setProperty("setting.root.tracking", settings.getProperty("setting.root.tracking").replace("/tracking/", "/none/"));
        run("tap from", "pick hour 5", "tap set_time", "back");
        has(run("pick recycler 0"), "history=" + (lines + 1));
    }

    @Test
    public void distanceChartListsUsersByTab() {
        has(run("tap tracking", "tap chart", "tap weekly"), "sheet shown", "مریم احمدی", "منطقه ۲");
    }

    @Test
    public void aLongPressMarksAPointWhosePanelStartsThePanorama() {
        has(run("longpress 35.69 51.38", "tapmap 35.69 51.38"), "markers=1", "left open", "35.6899");
        // The panorama activity is expected to start with the marked point's latitude as an extra.
        has(run("tap pano"), "started: com.garmeria.panorama.PanoActivity", "EXTRA_LAT=35.6899");
        has(run("tapmap 35.69 51.38", "tap clear"), "markers=0");
    }

    @Test
    public void routingDrawsTheRouteFromTheFixOrAChosenStart() {
        has(run("longpress 35.69 51.38", "tapmap 35.69 51.38", "tap route"), "routing=1", "کیلومتر");
        // Select now asks for a start point with a toast and closes the left drawer.
        has(run("tap select"), "toast: لطفا نقطه شروع را انتخاب کنید", "left closed");
        // A long press then serves as the start, so the route is drawn and two markers show.
        has(run("longpress 35.695 51.395"), "routing=1", "left open", "markers=2");
    }

    @Test
    public void anOkPanoramaResultWithALayerSetStartsItAgain() {
        run("longpress 35.69 51.38", "tapmap 35.69 51.38", "tap pano");
        // An OK result that carries a layer set is expected to start the panorama again with that
        // layer set.
        has(run("result 35.69 51.38 street"), "started: com.garmeria.panorama.PanoActivity", "EXTRA_LAYER_SET=street");
    }

    @Test
    public void backClosesTheOpenDrawerOrSheet() {
        // Back closes the open drawer first.
        has(run("tap layers", "back"), "right closed");
        // With the search sheet open, back hides the sheet.
        has(run("tap search", "back"), "sheet hidden");
    }
}
