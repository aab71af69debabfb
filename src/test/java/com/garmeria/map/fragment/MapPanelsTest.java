/*
 * Drives each map panel fragment inside a blank FragmentActivity, against the stub server, and
 * checks what the panels show and report. The background work of AsyncTasks goes to a paused
 * executor, so nothing completes until run() executes the queue and then idles the main looper for
 * the results. A single Listener serves every panel and appends what it is told to events, which
 * tests read back with last(). host() passes string arguments, adds the fragment synchronously and
 * runs its first loads. Several expectations depend on the stub server's seeded layers, places and
 * roads.
 */
package com.garmeria.map.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.ClsElastic;
import com.garmeria.map.R;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.UserPlace;
import com.garmeria.stubs.server.StubServer;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MapPanelsTest {
    /**
     * Holds the background work of every AsyncTask until runAll, so each test decides when server
     * calls finish.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Callback log shared by all panels in a test. Each callback appends one entry, so both the
     * count and the order of entries are meaningful.
     */
    private final List<Object> events = new ArrayList<>();
    private final Listener listener = new Listener();
    private final Gson gson = new Gson();
    private FragmentActivity activity;

    @Before
    public void setUp() {
        StubServer.start();
        // This must come after StubServer.start and before any hosting, so the fragments' first
        // tasks land on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * args are key, value pairs stored as strings in the bundle. An odd count throws on args[i +
     * 1].
     */
    private <F extends Fragment> F host(F fragment, String... args) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < args.length; i += 2) {
            bundle.putString(args[i], args[i + 1]);
        }
        fragment.setArguments(bundle);
        // commitNow runs the fragment's creation before returning, and run() then completes the
        // tasks it started, so callers see loaded data.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        run();
        return fragment;
    }

    private void run() {
        // Background work runs first, then the main looper, where onPostExecute and the listener
        // callbacks run.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        run();
    }

    private static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    /**
     * Throws when nothing has been reported yet.
     */
    private Object last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void layersSwitchOnExactlyTheSelection() {
        LayersFragment layers = new LayersFragment();
        layers.setLayersListener(listener);
        // The account id is wrapped in single quotes, the same list form TasksTest sends as
        // PIdList, for which the stub returns four layers.
        host(layers, "arg.id.list", "'6f1c2b8e-0d4a-4c8e-9a51-2b7f3c9d1e01'");
        assertEquals("loaded", last());
        assertEquals(4, list(layers).getCount());

        // onRefresh reports the IDs of the switched-on layers and replaces the previous selection
        // rather than adding to it: first {2, 4}, then only {3}.
        layers.setSelection(Arrays.asList(2, 4));
        assertEquals(Arrays.asList(2, 4), last());
        layers.setSelection(Arrays.asList(3));
        assertEquals(Arrays.asList(3), last());

        // Building row 0 directly gives a view whose checkbox controls layer 1. Checking it adds 1
        // to the current {3}, which is reported as [1, 3], and that row keeps its edit button
        // hidden.
        View baseMap = list(layers).getAdapter().getView(0, null, list(layers));
        ((CheckBox) baseMap.findViewById(R.id.on)).setChecked(true);
        assertEquals(Arrays.asList(1, 3), last());
        assertEquals(View.GONE, baseMap.findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void userPlacesPageOnlyWhileFullAndAddedPlacesAreListed() {
        // A fresh account for each run keeps places saved by earlier runs out of the counts.
        String account = UUID.randomUUID().toString();
        UserPlace place = new UserPlace();
        place.setNidAccount(account);
        place.setWKT("POINT (51.39 35.7)");
        AddUserPlaceFragment add = new AddUserPlaceFragment();
        add.setAddUserPlaceListener(listener);
        // The place is passed as JSON, and its name comes from the first input inside R.id.fields.
        host(add, "arg.user.place", gson.toJson(place));
        ((EditText) ((ViewGroup) add.getView().findViewById(R.id.fields)).getChildAt(0)).setText("first");
        click(add, R.id.save);
        assertEquals("saved", last());
        // Twenty more places, named p2 to p21, go straight to the server, making 21 for the
        // account: one full page of 20 and one left over.
        for (int i = 2; i <= 21; i++) {
            place.setName("p" + i);
            HttpUtil.post(EsupFactory.getConfigString("setting.root.map") + "SaveUserPlace", gson.toJson(place));
        }

        UserPlacesFragment places = new UserPlacesFragment();
        places.setUserPlacesListener(listener);
        host(places, "arg.account.id", account);
        assertEquals(20, list(places).getCount());
        // Prev on the first page stays there. Had it moved back, the next click would land on the
        // full first page instead of the one-item second page.
        click(places, R.id.prev);
        click(places, R.id.next);
        assertEquals(1, list(places).getCount());
        // Next on a page that is not full does not advance, so the single item is still listed,
        // and it is p21.
        click(places, R.id.next);
        list(places).performItemClick(null, 0, 0);
        assertEquals("p21", last());
        // Prev from the second page returns to the full first page.
        click(places, R.id.prev);
        assertEquals(20, list(places).getCount());
    }

    /**
     * The arguments are JSON with unquoted names. The node has one header for Field1, the data
     * sets Field1 to old, and the feature gets a random GUID and its WKT, which Gson writes as
     * null when wkt is null.
     */
    private FeatureFragment feature(int layer, String wkt) {
        FeatureFragment fragment = new FeatureFragment();
        fragment.setFeatureListener(listener);
        return host(fragment, "arg.node", "{layer:{ID:" + layer + "},layerHeaders:[{FieldName:Field1,Title:name,Width:100}]}",
                "arg.feature", "{GUID:'" + UUID.randomUUID() + "',LayerID:" + layer + ",GeogWKT:" + gson.toJson(wkt) + "}", "arg.feature.data", "{Field1:old}");
    }

    @Test
    public void savedFeaturesAreSearchableAndRefusedSavesShowTheServerMessage() {
        // The stub refuses layer 4 and refuses a feature with no geometry. Each refusal shows the
        // server's message as a toast and calls no listener.
        click(feature(4, "POINT (51.39 35.7)"), R.id.save);
        assertEquals("این لایه قابل ویرایش نیست", ShadowToast.getTextOfLatestToast());
        click(feature(2, null), R.id.save);
        assertEquals("هندسه عارضه نامعتبر است", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());

        // away from the areas and tiles that TasksTest counts
        FeatureFragment feature = feature(3, "POLYGON ((51.3 35.6, 51.31 35.6, 51.31 35.61, 51.3 35.6))");
        // Each field's input is tagged with its FieldName and starts out holding the feature's
        // current value.
        EditText field = feature.getView().findViewWithTag("Field1");
        assertEquals("old", field.getText().toString());
        // The value is changed before saving, so the search below matches the new text.
        field.setText("Fresh pump");
        click(feature, R.id.save);
        assertEquals("saved", last());

        SearchFragment search = new SearchFragment();
        search.setSearchListener(listener);
        host(search);
        // An empty query only shows a toast and sets no adapter.
        click(search, R.id.search);
        assertEquals("عبارت جستجو را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertNull(list(search).getAdapter());

        ((EditText) search.getView().findViewById(R.id.query)).setText("fresh");
        // Lower-case fresh finds the saved Fresh pump as a single hit.
        click(search, R.id.search);
        assertEquals(1, list(search).getCount());
        list(search).performItemClick(null, 0, 0);
        ClsElastic.ClsA hit = (ClsElastic.ClsA) last();
        assertEquals("Fresh pump", hit.getTitle());
        // The hit's point lies in the saved triangle. The triangle's centroid latitude, (35.6 +
        // 35.6 + 35.61) / 3 ≈ 35.6033, is within the 0.001 allowed.
        assertEquals(35.603, hit.getP().getLat(), 0.001);
    }

    @Test
    public void routingGivesTheShortestPathOrNullWhenTheRoadsDoNotMeet() {
        RoutingFragment routing = new RoutingFragment();
        routing.setRoutingListener(listener);
        // GeoPoint takes latitude first. Both ends sit just off road nodes, and the route starts
        // and ends at those nodes, six points in all.
        host(routing, "arg.route.origin", gson.toJson(new GeoPoint(35.7001, 51.3702)), "arg.route.destination", gson.toJson(new GeoPoint(35.7199, 51.4001)));
        List<?> route = (List<?>) last();
        assertEquals(6, route.size());
        assertEquals(new GeoPoint(35.70, 51.37), route.get(0));
        assertEquals(new GeoPoint(35.72, 51.40), route.get(5));

        // A new destination far from the roads starts a second request.
        routing.onLocationSelected(new GeoPoint(35.785, 51.455));
        run();
        // Exactly one more event arrives, and it is null: an unreachable destination still calls
        // onRouteResult.
        assertEquals(2, events.size());
        assertNull(last());
    }

    @Test
    public void dialogKeepsItsFragmentsWhileHiddenAndReportsItsEnd() {
        MapDialogFragment dialog = new MapDialogFragment();
        dialog.setMapDialogListener(listener);
        Fragment before = new Fragment(), after = new Fragment();
        // A fragment added before show and one added while the dialog is showing both end up
        // added.
        dialog.addFragment("before", before);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        run();
        dialog.addFragment("after", after);
        run();
        assertTrue(before.isAdded() && after.isAdded());

        // hideDialog only hides the window and keeps the fragments, and showDialog brings the
        // window back.
        dialog.hideDialog();
        assertFalse(dialog.getDialog().isShowing());
        dialog.showDialog();
        assertTrue(dialog.getDialog().isShowing());
        dialog.dismiss();
        run();
        // dismiss ends the dialog, and onDestroy reports it.
        assertEquals("destroyed", last());
    }

    // every panel's listener: records what it is told
    private class Listener implements LayersFragment.LayersListener, UserPlacesFragment.UserPlacesListener, SearchFragment.SearchListener,
            RoutingFragment.RoutingListener, AddUserPlaceFragment.AddUserPlaceListener, MapDialogFragment.MapDialogListener {
        public void onLoadingCompleted() { events.add("loaded"); }
        /**
         * Reduced to layer IDs so assertions can compare plain lists.
         */
        public void onRefresh(List<MapLayerNode> nodes) { events.add(nodes.stream().map(n -> n.getLayer().getID()).collect(Collectors.toList())); }
        public void onItemClick(UserPlace item) { events.add(item.getName()); }
        public void onItemClick(ClsElastic.ClsA item) { events.add(item); }
        public void onRouteResult(List<GeoPoint> route) { events.add(route); }
        public void onSuccess() { events.add("saved"); }
        public void onDestroy() { events.add("destroyed"); }
        /**
         * Callbacks these tests do not check are no-ops.
         */
        public void onClose() {}
        public void onClearCache(MapLayerNode node) {}
        public void onOptions(MapLayerNode node) {}
        public void onEdit(MapLayerNode node) {}
        public void onAddNewPlace() {}
        public void onSelectLocation() {}
    }
}
