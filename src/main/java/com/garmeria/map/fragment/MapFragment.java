/*
 * Hosts an osmdroid map with two side drawers and a bottom sheet, and passes user actions between
 * them, the map overlays and child fragments for layers, search, saved places, tracking, routing
 * and feature editing. Once storage and location permissions are held, onResume runs init, which
 * builds the overlay folders, toolbars and the layers drawer. When the layers fragment finishes
 * loading, it triggers profile loading, which sets the visible layers, zoom and center. A long
 * press flows into onLocationSelected, whose effect depends on mapMode: a plain marker, a routing
 * start point, a drawing vertex or a buffered identify query. Drawn vertices gather in
 * layerEditingPoints and become a JTS geometry that saveDrawing hands to a feature or user-place
 * form; resetMap must run before Drawing mode starts, because it creates that point list.
 */
package com.garmeria.map.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.ResourceUtils;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.ClsElastic;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.TrackingPath;
import com.garmeria.esupcommon.contracts.UserGroup;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.CustomTilesOverlay;
import com.garmeria.map.R;
import com.garmeria.map.contract.ClsFeature;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapUserProfile;
import com.garmeria.map.contract.UserPlace;
import com.garmeria.map.contract.clsF;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.GetLayerExtendFieldHeaderTask;
import com.garmeria.map.task.GetMapProfileTask;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The overlay folders, toolbars and mapView are null until init has run, so every handler that
 * touches them depends on init having completed after permissions were granted.
 */
public class MapFragment extends BaseFragment {
    /**
     * Request code for the storage and location prompt made in onCreateView; the result handler
     * re-checks both permissions rather than reading grantResults.
     */
    protected static final int REQUEST_PERMISSIONS = 0;
    /**
     * Request code for the panorama activity; onActivityResult reacts only to this code.
     */
    protected static final int REQUEST_PANO = 1;
    /**
     * The three panorama extras are used both on the outgoing intent in showPano and to read the
     * returned intent in onActivityResult.
     */
    protected static final String PANO_EXTRA_LAT = "com.garmeria.panorama.EXTRA_LAT";
    protected static final String PANO_EXTRA_LNG = "com.garmeria.panorama.EXTRA_LNG";
    protected static final String PANO_EXTRA_LAYER_SET = "com.garmeria.panorama.EXTRA_LAYER_SET";

    /**
     * Names of the empty back-stack entries pushed while the bottom sheet is expanded or a drawer
     * is open; Back pops them, and the back-stack listener then hides whatever no longer has its
     * tag on top.
     */
    public static final String BACK_STACK_SHEET_TAG = "map.back.stack.sheet.item";
    public static final String BACK_STACK_DRAWER_TAG = "map.back.stack.drawer.item";

    /**
     * True only when both storage and location permissions are held; init waits for it.
     */
    protected boolean permissionsGranted;
    /**
     * Guards init so it runs once per attach; onDetach clears it so a re-attached fragment
     * rebuilds everything.
     */
    protected boolean initialized;

    protected MapView mapView;
    protected FolderOverlay tileOverlaysFolder;
    protected FolderOverlay markersFolder;
    protected FolderOverlay featuresFolder;
    protected FolderOverlay routingFolder;
    protected FolderOverlay drawingFolder;
    protected FolderOverlay searchFolder;
    protected FolderOverlay userPlacesFolder;
    protected FolderOverlay trackingFolder;
    protected FolderOverlay trackingHistoryFolder;
    /**
     * Polylines of the path last highlighted by a history-path item click; they are removed before
     * the next highlight is drawn.
     */
    private List<Polyline> resetPolylines;
    protected MyLocationNewOverlay locationNewOverlay;
    protected MapEventsOverlay eventsOverlay;
    protected ScaleBarOverlay scaleBarOverlay;
    protected DrawerLayout drawerLayout;
    protected NavigationView drawerRight;
    protected NavigationView drawerLeft;
    protected LayersFragment layersFragment;
    protected RoutingFragment routingFragment;
    protected UserPlacesFragment userPlacesFragment;
    protected TrackingFragment trackingFragment;
    protected TrackingChartFragment trackingChartFragment;
    protected SearchFragment searchFragment;
    protected TrackingHistoryFragment trackingHistoryFragment;
    protected TrackingHistoryPathFragment trackingHistoryPathFragment;
    protected FrameLayout rootView;
    protected Toolbar toolbarMain;
    protected Toolbar toolbarEdit;
    protected ImageView buttonBack;
    protected MapDialogFragment layerOptionsDialog;
    /**
     * Node whose options dialog is open; openLayerOptions compares against it to reuse the dialog,
     * and the dialog's onDestroy clears it.
     */
    protected MapLayerNode layerOptionsNode;
    /**
     * Non-null while a header request is running; loadHeaders drops new requests until it
     * completes.
     */
    protected GetLayerExtendFieldHeaderTask layerHeaderTask;

    /**
     * Decides what a long press does in onLocationSelected; Selection and DrawingSelection fall
     * back to Normal after a single point.
     */
    protected Mode mapMode = Mode.Normal;
    /**
     * Layer being edited, or null when drawing a user place; saveDrawing and identify choose their
     * branch by this.
     */
    protected MapLayerNode layerEditingNode;
    protected GeometryType geometryType;
    /**
     * Vertices of the shape being drawn, in tap order; resetMap creates it, so it is null until
     * the first reset.
     */
    protected List<GeoPoint> layerEditingPoints;

    protected BottomSheetBehavior sheetBehavior;
    protected FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Every marker built with this listener opens the location panel; returning false leaves the
     * tap unconsumed for other overlays.
     */
    protected Marker.OnMarkerClickListener markerClickListener = new Marker.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView) {
            showLocationInfo(marker);
            return false;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without a FragmentManager no listener is added, and backStackListener stays null.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Keeps drawer and bottom sheet in step with the back stack. Each pushes a tagged
            // empty entry when shown. When Back pops that entry and the top tag no longer matches,
            // the drawers close or the sheet hides. It goes with the view, in onDestroyView.
            fragmentManager.addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
                public void onBackStackChanged() {
                    if (!BACK_STACK_DRAWER_TAG.equals(getLastBackStackEntry()) && drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }

                    if (!BACK_STACK_SHEET_TAG.equals(getLastBackStackEntry()) && sheetBehavior != null) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }
            });
        }

        // Both permissions must be held; if either is missing both are requested, and init then
        // waits for onRequestPermissionsResult and the resume that follows the prompt.
        permissionsGranted = Utils.hasPermissionExternalStorage(getContext()) && Utils.hasPermissionLocation(getContext());
        if (!permissionsGranted) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
        }

        // The inflated DrawerLayout is the fragment's root view; init later looks up rootView, the
        // map and the toolbars inside it.
        drawerLayout = (DrawerLayout) inflater.inflate(R.layout.fragment_map_base, container, false);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Pushes the drawer tag only if it is not already on top, so reopening or
                // switching drawers does not stack duplicate entries that Back would have to pop
                // one by one.
                if (!BACK_STACK_DRAWER_TAG.equals(getLastBackStackEntry())) {
                    getFragmentManager().beginTransaction().addToBackStack(BACK_STACK_DRAWER_TAG).commit();
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // Closing by code or gesture pops the drawer entry so the stack stays in step; the
                // back-stack listener then sees a non-drawer tag and calls closeDrawers on drawers
                // that are already closing.
                if (BACK_STACK_DRAWER_TAG.equals(getLastBackStackEntry())) {
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // The sheet starts hidden; callers replace its container's content and then expand it.
        sheetBehavior = BottomSheetBehavior.from(drawerLayout.findViewById(R.id.sheet));
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Mirrors the drawer logic: hiding pops the sheet tag and expanding pushes it
                // once. Other states, such as collapsed or dragging, leave the stack unchanged.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (BACK_STACK_SHEET_TAG.equals(getLastBackStackEntry())) {
                        getFragmentManager().popBackStack();
                    }
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (!BACK_STACK_SHEET_TAG.equals(getLastBackStackEntry())) {
                        getFragmentManager().beginTransaction().addToBackStack(BACK_STACK_SHEET_TAG).commit();
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Pads the map container by the visible sheet height so the map's usable area ends
                // at the sheet's top edge; for example a 1000 px layout with the sheet top at 700
                // px gives 300 px of bottom padding.
                rootView.setPadding(0, 0, 0, drawerLayout.getHeight() - bottomSheet.getTop());
                mapView.postInvalidate();
            }
        });

        return drawerLayout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Context context = getContext();
        if (context != null) {
            // Re-reads the actual permission state instead of trusting grantResults. On success
            // nothing more happens here; init runs from the next onResume.
            permissionsGranted = Utils.hasPermissionExternalStorage(context) && Utils.hasPermissionLocation(context);
            if (!permissionsGranted) {
                new AlertDialog.Builder(context).setMessage("Permission Error").show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume with permissions builds the map. init enables the location overlay,
        // which starts the provider and gives it its LocationManager, so the startUpdates call
        // just below can register at once.
        if (!initialized && permissionsGranted) {
            init();
        }

        // The cast holds because createMyLocationOverlay always installs a CustomLocationProvider.
        // Updates run only between onResume and onPause.
        if (locationNewOverlay != null && locationNewOverlay.getMyLocationProvider() != null) {
            ((CustomLocationProvider) locationNewOverlay.getMyLocationProvider()).startUpdates();
        }

        // A visible back button means the options dialog was hidden to show a feature; hiding it
        // again on resume keeps the dialog and the button consistent.
        if (buttonBack != null && buttonBack.getVisibility() == View.VISIBLE) {
            hideLayerOptions();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only listener registration stops while paused; the provider stays started, so onResume
        // can register again directly.
        if (locationNewOverlay != null && locationNewOverlay.getMyLocationProvider() != null) {
            ((CustomLocationProvider) locationNewOverlay.getMyLocationProvider()).stopUpdates();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the listener added in onCreateView so that later back-stack changes do not
        // touch the drawer and sheet of a destroyed view.
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        initialized = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful panorama result that carries a non-empty layer set reopens the
        // panorama with that set; missing coordinates default to 0.
        if (requestCode == REQUEST_PANO && resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(data.getStringExtra(PANO_EXTRA_LAYER_SET))) {
            showPano(data.getDoubleExtra(PANO_EXTRA_LNG, 0), data.getDoubleExtra(PANO_EXTRA_LAT, 0), data.getStringExtra(PANO_EXTRA_LAYER_SET));
        }
    }

    /**
     * Returns the name of the top back-stack entry, or null when there is no FragmentManager, the
     * stack is empty, or the entry was added without a name.
     */
    protected String getLastBackStackEntry() {
        String backStackTag = null;

        FragmentManager fm = getFragmentManager();
        int entryCount = fm != null ? fm.getBackStackEntryCount() : 0;
        FragmentManager.BackStackEntry lastEntry = null;

        if (entryCount > 0) {
            lastEntry = fm.getBackStackEntryAt(entryCount - 1);
        }

        if (lastEntry != null) {
            backStackTag = lastEntry.getName();
        }

        return backStackTag;
    }

    /**
     * Handles a long-pressed or GPS point according to mapMode. Marker placement uses the mode on
     * entry; the Selection and DrawingSelection branches then reset it to Normal, so each of those
     * modes lasts for one point only.
     */
    protected void onLocationSelected(GeoPoint geoPoint) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Any route on the map is discarded on every selection.
        routingFolder.getItems().clear();

        // Normal mode keeps a single marker; Selection and DrawingSelection add theirs beside
        // existing markers.
        if (mapMode == Mode.Normal) {
            markersFolder.getItems().clear();
        }

        if (mapMode == Mode.Normal || mapMode == Mode.Selection || mapMode == Mode.DrawingSelection) {
            markersFolder.add(com.garmeria.map.Utils.createPoint(mapView, geoPoint, markerClickListener));
        }

        // In Drawing mode the point is ignored until a geometry type has been picked from the edit
        // toolbar.
        if (mapMode == Mode.Drawing && geometryType != GeometryType.Unknown) {
            if (geometryType == GeometryType.Point) {
                // A point geometry holds one vertex, so a new tap replaces it instead of
                // appending.
                layerEditingPoints.clear();
            }

            layerEditingPoints.add(geoPoint);
            // The folder is rebuilt on each tap: a marker for the newest vertex only, plus a line
            // or polygon through all vertices. A two-point polygon is still passed to
            // createPolygon; the ring is closed later in getGeometry.
            drawingFolder.getItems().clear();
            drawingFolder.add(com.garmeria.map.Utils.createPoint(mapView, geoPoint, markerClickListener));

            switch (geometryType) {
                case Point:
                    break;
                case LineString:
                    drawingFolder.add(com.garmeria.map.Utils.createLineString(layerEditingPoints, Utils.dip2pix(context, 2)));
                    break;
                case Polygon:
                    drawingFolder.add(com.garmeria.map.Utils.createPolygon(layerEditingPoints, Utils.dip2pix(context, 2)));
                    break;
            }
        }

        // Routing start-point selection: the point goes to the routing fragment and the left
        // drawer reopens on it.
        if (mapMode == Mode.Selection) {
            mapMode = Mode.Normal;
            if (routingFragment != null) {
                routingFragment.onLocationSelected(geoPoint);
                drawerSwitch(GravityCompat.START, true);
            }
        }

        if (mapMode == Mode.DrawingSelection) {
            mapMode = Mode.Normal;
            // Identifies around the point with a buffer of 2^(20 - zoom) metres: zoom 15 gives 32
            // m, zoom 20 gives 1 m, zoom 10 gives 1024 m. identify does nothing unless a layer is
            // being edited.
            identify(getBufferedGeometry(geoPoint, Math.pow(2, 20 - mapView.getZoomLevel())));
        }

        mapView.postInvalidate();
    }

    /**
     * Builds a roughly circular polygon of bufferDistance metres around point by projecting to the
     * point's UTM zone, buffering there and projecting each vertex back. The polygon is also drawn
     * in drawingFolder. Returns null if the first projection fails; vertices that fail the return
     * projection are dropped.
     */
    protected Geometry getBufferedGeometry(GeoPoint point, double bufferDistance) {
        // UTM zone of the point
        int srid = 32600 + (int) Math.floor((point.getLongitude() / 6) + 31);
        String targetCrs = "EPSG:" + srid;
        // Coordinates are passed as longitude then latitude, that is x then y.
        double[] p1 = com.garmeria.map.Utils.transform("EPSG:4326", targetCrs, new double[]{point.getLongitude(), point.getLatitude()});

        if (p1 != null) {
            Geometry geometry = getGeometry(srid, new Coordinate[]{new Coordinate(p1[0], p1[1])}, GeometryType.Point);
            // Buffering a point in metric UTM coordinates gives a polygon that approximates a
            // circle with a radius of bufferDistance metres.
            Geometry bufferedGeometry = geometry.buffer(bufferDistance);

            List<Coordinate> transCoordinates = new ArrayList<>();
            for (int i = 0; i < bufferedGeometry.getCoordinates().length; i++) {
                double[] p2 = com.garmeria.map.Utils.transform(targetCrs, "EPSG:4326", new double[]{bufferedGeometry.getCoordinates()[i].x, bufferedGeometry.getCoordinates()[i].y});
                if (p2 != null) {
                    transCoordinates.add(new Coordinate(p2[0], p2[1]));
                }
            }
            drawingFolder.add(com.garmeria.map.Utils.createPolygon(com.garmeria.map.Utils.coordinates2GeoPoints(transCoordinates.toArray(new Coordinate[0])), Utils.dip2pix(getContext(), 2)));

            // Returned in WGS 84 (srid 4326); getGeometry closes the ring if the back-projected
            // ends differ.
            return getGeometry(4326, transCoordinates.toArray(new Coordinate[0]), GeometryType.Polygon);
        }

        return null;
    }

    /**
     * Applies the start-up layers, zoom and center. Config values load first, and valid profile
     * values override them; a null profile only shows an error toast and keeps the config values.
     */
    protected void onProfileLoaded(MapUserProfile profile) {
        List<Integer> layerIds = new ArrayList<>();
        String layerIdList = EsupFactory.getConfigString("setting.map.init.key", "");
        if (!TextUtils.isEmpty(layerIdList)) {
            // The id list may separate ids with commas, hashes or hyphens: '3,7#12' gives [3, 7,
            // 12]. A non-numeric piece throws NumberFormatException.
            for (String id : layerIdList.split("[,#-]")) {
                layerIds.add(Integer.parseInt(id));
            }
        }
        // Defaults when config lacks the keys: zoom 6, center longitude 53.0 and latitude 32.0.
        int zoom = Integer.parseInt(EsupFactory.getConfigString("setting.map.init.zoom", "6"));
        double lng = Double.parseDouble(EsupFactory.getConfigString("setting.map.init.lng", "53.0"));
        double lat = Double.parseDouble(EsupFactory.getConfigString("setting.map.init.lat", "32.0"));

        if (profile == null) {
            if (getContext() != null) {
                Toast.makeText(getContext(), "خطا در دریافت پروفایل کاربر", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A profile replaces the config layer list entirely. An empty or missing profile list
            // therefore leaves no layers selected.
            layerIds.clear();
            layerIdList = profile.getSetLayerOn();
            if (!TextUtils.isEmpty(layerIdList)) {
                for (String id : profile.getSetLayerOn().split("[,#-]")) {
                    layerIds.add(Integer.parseInt(id));
                }
            }
            // Zoom overrides only when positive. Each center coordinate overrides only when it is
            // a number above 0.000001, so 0 or negative values keep the defaults.
            zoom = profile.getMapScale() > 0 ? profile.getMapScale() : zoom;
            lng = !Double.isNaN(profile.getCenterX()) && profile.getCenterX() > 0.000001 ? profile.getCenterX() : lng;
            lat = !Double.isNaN(profile.getCenterY()) && profile.getCenterY() > 0.000001 ? profile.getCenterY() : lat;
        }

        Log.v("MapFragment", String.format(Locale.US, "layers:%s zoom:%s x:%.2f y:%.2f", layerIdList, zoom, lng, lat));

        if (layersFragment != null) {
            layersFragment.setSelection(layerIds);
        }

        if (mapView != null) {
            mapView.getController().setZoom(zoom);
            // GeoPoint takes latitude first, while the profile stores x as longitude and y as
            // latitude.
            mapView.getController().setCenter(new GeoPoint(lat, lng));
            mapView.postInvalidate();
        }
    }

    /**
     * Opens or closes a drawer only when its state differs, so repeated calls do not trigger extra
     * drawer callbacks or back-stack pushes.
     */
    protected void drawerSwitch(int gravity, boolean open) {
        if (open && !drawerLayout.isDrawerOpen(gravity)) {
            drawerLayout.openDrawer(gravity);
        }

        if (!open && drawerLayout.isDrawerOpen(gravity)) {
            drawerLayout.closeDrawer(gravity);
        }
    }

    /**
     * Shows a layer's feature list in a dialog. For the same node the existing dialog is reshown
     * and geometries are ignored; a different node first dismisses the old dialog. geometries
     * holds WKT filters and is empty for the whole layer.
     */
    protected void openLayerOptions(final MapLayerNode n, String[] geometries) {
        if (layerOptionsNode == n) {
            showLayerOptions();
            return;
        }

        closeLayerOptions();

        layerOptionsNode = n;

        Bundle bundle = new Bundle();
        bundle.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
        // The node travels as JSON so the child fragment can rebuild it from its arguments.
        bundle.putString("arg.node", new Gson().toJson(n));
        bundle.putStringArray("arg.wkt.array", geometries);

        FeaturesFragment f = new FeaturesFragment();
        f.setArguments(bundle);
        f.setFeaturesListener(new FeaturesFragment.FeaturesListener() {
            @Override
            public void onFeatureShow(clsF feature) {
                // Showing a feature clears the map, hides the dialog without dismissing it and
                // reveals the back button that reopens it.
                resetMap();
                hideLayerOptions();
                showFeature(feature);
            }

            @Override
            public void onFeatureEdit(clsF feature) {
                // Editing dismisses the dialog for good and opens the feature form for the node
                // whose options were open.
                resetMap();
                closeLayerOptions();
                editFeature(feature, layerOptionsNode);
            }
        });

        layerOptionsDialog = new MapDialogFragment();
        layerOptionsDialog.setMapDialogListener(new MapDialogFragment.MapDialogListener() {
            @Override
            public void onDestroy() {
                // However the dialog goes away, the node is forgotten, so the next
                // openLayerOptions builds a fresh dialog.
                layerOptionsNode = null;
                if (buttonBack != null) {
                    buttonBack.setVisibility(View.GONE);
                }
            }
        });
        layerOptionsDialog.show(getChildFragmentManager(), "LayerOptions");
        layerOptionsDialog.addFragment("لیست عارضه", f);
    }

    /**
     * Dismisses the options dialog if there is one. An exception from dismiss is only logged, and
     * the reference is dropped either way.
     */
    protected void closeLayerOptions() {
        if (layerOptionsDialog != null) {
            try {
                layerOptionsDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        layerOptionsDialog = null;
    }

    /**
     * show and hide expect layerOptionsDialog to be non-null; the back button is shown while the
     * dialog is hidden and gone while it shows.
     */
    protected void showLayerOptions() {
        buttonBack.setVisibility(View.GONE);
        layerOptionsDialog.showDialog();
    }

    protected void hideLayerOptions() {
        buttonBack.setVisibility(View.VISIBLE);
        layerOptionsDialog.hideDialog();
    }

    /**
     * Opens the left drawer with details of a tapped marker. Its callbacks close the drawer,
     * remove the marker, launch a panorama at the spot, or start routing to it.
     */
    protected void showLocationInfo(final Marker marker) {
        LocationFragment.LocationListener listener = new LocationFragment.LocationListener() {
            @Override
            public void onClose() {
                drawerSwitch(GravityCompat.START, false);
            }

            @Override
            public void onClear() {
                drawerSwitch(GravityCompat.START, false);
                clearMarker(marker);
            }

            @Override
            public void onPano(double lat, double lng) {
                drawerSwitch(GravityCompat.START, false);
                // showPano takes longitude first, so the arguments are swapped relative to this
                // callback.
                showPano(lng, lat, null);
            }

            @Override
            public void onRoute(double lat, double lng) {
                // The drawer stays open, so the routing fragment replaces the location panel in
                // the same container.
                showRouting(new GeoPoint(lat, lng));
            }
        };

        Bundle bundle = getLocationFragmentArgs(marker);

        LocationFragment f = new LocationFragment();
        f.setArguments(bundle);
        f.setLocationListener(listener);
        // Replaces whatever panel occupied the left drawer's container.
        getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, f).commit();

        drawerSwitch(GravityCompat.START, true);
    }

    /**
     * Coordinates plus the marker's related object when that is a String, such as the JSON stored
     * on tracking markers; any other related object becomes null.
     */
    protected Bundle getLocationFragmentArgs(Marker marker) {
        Object o = marker.getRelatedObject();

        Bundle bundle = new Bundle();
        bundle.putDouble("arg.lat", marker.getPosition().getLatitude());
        bundle.putDouble("arg.lng", marker.getPosition().getLongitude());
        bundle.putString("arg.data", (o instanceof String) ? (String) o : null);

        return bundle;
    }

    /**
     * Order matters: rootView must be found before the init steps that search inside it, and the
     * layers fragment comes last because its load completion calls loadProfile, which uses
     * mapView.
     */
    protected void init() {
        rootView = drawerLayout.findViewById(R.id.rootView);
        drawerRight = drawerLayout.findViewById(R.id.drawer_right);
        drawerLeft = drawerLayout.findViewById(R.id.drawer_left);

        // Locked-closed mode stops swipe-opening, so drawers open only through drawerSwitch.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        initMap();
        initToolbarMain();
        initToolbarEdit();
        initButtonBack();
        initLayersFragment();

        initialized = true;
    }

    /**
     * Builds the overlay stack. osmdroid draws overlays in list order, so later folders sit on
     * top: tiles at the bottom, then features, routes, drawing, search, places, tracking, history
     * and markers, then the scale bar, the location overlay and finally the events overlay.
     */
    protected void initMap() {
        mapView = rootView.findViewById(R.id.map_view);

        // Removing the default tiles overlay leaves all tile drawing to tileOverlaysFolder, which
        // syncTileOverlays fills.
        mapView.getOverlayManager().setTilesOverlay(null);
        mapView.setTilesScaledToDpi(true);
        mapView.setMultiTouchControls(true);

        tileOverlaysFolder = new FolderOverlay();
        mapView.getOverlays().add(tileOverlaysFolder);

        featuresFolder = new FolderOverlay();
        mapView.getOverlays().add(featuresFolder);

        routingFolder = new FolderOverlay();
        mapView.getOverlays().add(routingFolder);

        drawingFolder = new FolderOverlay();
        mapView.getOverlays().add(drawingFolder);

        searchFolder = new FolderOverlay();
        mapView.getOverlays().add(searchFolder);

        userPlacesFolder = new FolderOverlay();
        mapView.getOverlays().add(userPlacesFolder);

        trackingFolder = new FolderOverlay();
        mapView.getOverlays().add(trackingFolder);

        trackingHistoryFolder = new FolderOverlay();
        mapView.getOverlays().add(trackingHistoryFolder);

        markersFolder = new FolderOverlay();
        mapView.getOverlays().add(markersFolder);

        scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setAlignBottom(true);
        scaleBarOverlay.setEnableAdjustLength(true);
        if (getContext() != null) {
            scaleBarOverlay.setLineWidth(Utils.dip2pix(getContext(), 1));
        }
        mapView.getOverlays().add(scaleBarOverlay);

        locationNewOverlay = createMyLocationOverlay();
        mapView.getOverlays().add(locationNewOverlay);

        // Single taps pass through untouched and a long press goes to onLocationSelected; both
        // return false, so neither event is consumed.
        eventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                onLocationSelected(p);
                return false;
            }
        });
        mapView.getOverlays().add(eventsOverlay);
    }

    protected void initToolbarMain() {
        toolbarMain = rootView.findViewById(R.id.toolbar_main);
        toolbarMain.inflateMenu(R.menu.menu_main);
        toolbarMain.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMainToolbarMenuItemClick(item);
            }
        });
    }

    /**
     * Edit toolbar actions. Picking a geometry type keeps existing points, so switching type
     * mid-drawing reuses them; end clears the shape but stays in Drawing mode.
     */
    protected void initToolbarEdit() {
        toolbarEdit = rootView.findViewById(R.id.toolbar_edit);
        toolbarEdit.inflateMenu(R.menu.menu_edit);
        toolbarEdit.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.end) {
                    clearDrawing();
                } else if (itemId == R.id.point) {
                    geometryType = GeometryType.Point;
                } else if (itemId == R.id.line) {
                    geometryType = GeometryType.LineString;
                } else if (itemId == R.id.polygon) {
                    geometryType = GeometryType.Polygon;
                } else if (itemId == R.id.save) {
                    saveDrawing();
                } else if (itemId == R.id.gps) {
                    addCurrentLocation();
                } else if (itemId == R.id.identify) {
                    // identify with null falls back to the drawn geometry.
                    identify(null);
                } else if (itemId == R.id.buffer) {
                    buffer();
                } else if (itemId == R.id.select) {
                    select();
                }
                return false;
            }
        });
    }

    /**
     * The back button reopens an options dialog that was hidden to show a feature.
     */
    protected void initButtonBack() {
        buttonBack = rootView.findViewById(R.id.back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayerOptions();
            }
        });
    }

    /**
     * Creates the right-drawer layer tree. Its callbacks link layer changes to the map: load
     * completion loads the profile, refresh rebuilds tile overlays, and options and edit both go
     * through header loading.
     */
    protected void initLayersFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
        // Quoted GUID list of the user and their groups; null when there is no user.
        bundle.putString("arg.id.list", getIdList());

        layersFragment = new LayersFragment();
        layersFragment.setArguments(bundle);
        layersFragment.setLayersListener(new LayersFragment.LayersListener() {
            @Override
            public void onLoadingCompleted() {
                loadProfile();
            }

            @Override
            public void onClose() {
                drawerSwitch(GravityCompat.END, false);
            }

            @Override
            public void onRefresh(List<MapLayerNode> nodes) {
                syncTileOverlays(nodes);
            }

            @Override
            public void onClearCache(MapLayerNode node) {
                clearLayerCache(node);
            }

            @Override
            public void onOptions(final MapLayerNode n) {
                // Headers are fetched once per node and cached on it, so later option requests
                // skip the fetch.
                if (n.getLayerHeaders() != null) {
                    openLayerOptions(n, new String[0]);
                } else {
                    loadHeaders(n, new GetData<LayerExtendFieldHeader[]>() {
                        @Override
                        public void onResult(LayerExtendFieldHeader[] response) {
                            n.setLayerHeaders(Arrays.asList(response));
                            openLayerOptions(n, new String[0]);
                        }
                    });
                }
            }

            @Override
            public void onEdit(MapLayerNode n) {
                startEditing(n);
            }
        });

        getChildFragmentManager().beginTransaction().replace(R.id.drawer_right_container, layersFragment).commit();
    }

    /**
     * Shows the user's position from a CustomLocationProvider. The same person bitmap serves as
     * both the still icon and the direction icon, and the accuracy circle is off. enableMyLocation
     * starts the provider, which stores this overlay as its consumer and obtains the
     * LocationManager.
     */
    protected MyLocationNewOverlay createMyLocationOverlay() {
        MyLocationNewOverlay mOverlay = new MyLocationNewOverlay(new CustomLocationProvider(), mapView);
        mOverlay.setDrawAccuracyEnabled(false);
        mOverlay.setDirectionArrow(
                ((BitmapDrawable) mapView.getContext().getResources().getDrawable(org.osmdroid.library.R.drawable.person)).getBitmap(),
                ((BitmapDrawable) mapView.getContext().getResources().getDrawable(org.osmdroid.library.R.drawable.person)).getBitmap()
        );
        mOverlay.enableMyLocation();

        return mOverlay;
    }

    /**
     * Fetches the user's map profile on the thread pool and applies it through onProfileLoaded,
     * which falls back to config values for a null profile.
     */
    protected void loadProfile() {
        new GetMapProfileTask(cookie, user, permissions, getUserId(), new BaseAsyncTask.Callbacks<MapUserProfile>() {
            @Override
            public void onComplete(MapUserProfile profile, int statusCode) {
                onProfileLoaded(profile);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches layer field headers behind a non-cancelable progress dialog. Only one request runs
     * at a time: a call made while one is pending is dropped and its callback never fires. On a
     * null response a toast is shown and the callback is not called.
     */
    protected void loadHeaders(MapLayerNode node, final GetData<LayerExtendFieldHeader[]> callback) {
        if (layerHeaderTask == null) {
            final ProgressDialog progress = ProgressDialog.show(getContext(), "", "دریافت اطلاعات لایه", true, false);
            layerHeaderTask = new GetLayerExtendFieldHeaderTask(cookie, user, permissions, node, new BaseAsyncTask.Callbacks<LayerExtendFieldHeader[]>() {
                @Override
                public void onComplete(LayerExtendFieldHeader[] response, int statusCode) {
                    progress.dismiss();
                    if (response != null) {
                        if (callback != null) {
                            callback.onResult(response);
                        }
                    } else {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "خطا در دریافت اطلاعات لایه", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Cleared only on completion, which lets the next request start.
                    layerHeaderTask = null;
                }
            });
            layerHeaderTask.execute();
        }
    }

    /**
     * Builds a comma-separated list of single-quoted GUIDs, the user's first and then each
     * group's, for example 'u1','g1','g2'. Returns null without a user.
     */
    @Nullable
    protected String getIdList() {
        if (user != null) {
            StringBuilder idList = new StringBuilder("'" + user.getGUID().toString() + "'");
            if (user.getGroups() != null) {
                for (UserGroup u : user.getGroups()) {
                    idList.append(",'").append(u.getGUID()).append("'");
                }
            }
            return idList.toString();
        }
        return null;
    }

    /**
     * Recovers the user's own GUID as the first entry of getIdList with its quotes removed:
     * 'u1','g1' gives u1.
     */
    @Nullable
    protected UUID getUserId() {
        String list = getIdList();
        if (list != null && !TextUtils.isEmpty(list)) {
            return UUID.fromString(list.split(",")[0].replace("'", ""));
        }
        return null;
    }

    /**
     * Rebuilds tile overlays from nodes in two passes so every base map is drawn below every other
     * layer, while each group keeps the nodes' order. For example [roads, satellite(base),
     * parcels] becomes satellite, roads, parcels.
     */
    protected void syncTileOverlays(List<MapLayerNode> nodes) {
        // base map
        tileOverlaysFolder.getItems().clear();
        for (MapLayerNode node : nodes) {
            if (node.isBaseMap()) {
                tileOverlaysFolder.add(com.garmeria.map.Utils.createMapTileOverlay(mapView, node));
            }
        }
        // overlays
        for (MapLayerNode node : nodes) {
            if (!node.isBaseMap()) {
                tileOverlaysFolder.add(com.garmeria.map.Utils.createMapTileOverlay(mapView, node));
            }
        }
        mapView.postInvalidate();
    }

    /**
     * Draws a stored feature from its WKT on featuresFolder and pans to its centroid. A missing
     * feature or empty WKT shows a toast; if no overlay can be built nothing happens; if no
     * centroid is found the shape stays drawn, a toast appears and the map does not pan.
     */
    protected void showFeature(clsF feature) {
        if (feature == null || TextUtils.isEmpty(feature.getWkt())) {
            Toast.makeText(getContext(), "عارضه ناموجود", Toast.LENGTH_SHORT).show();
            return;
        }

        Overlay overlay = com.garmeria.map.Utils.createOverlayFromWKT(mapView, feature.getWkt(), markerClickListener);
        if (overlay != null) {
            featuresFolder.add(overlay);

            mapView.postInvalidate();

            GeoPoint p = com.garmeria.map.Utils.getCentroid(feature.getWkt());
            if (p != null) {
                mapView.getController().animateTo(p);
            } else {
                Toast.makeText(getContext(), "عارضه نا معتبر", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Wraps an existing feature for the edit form: it keeps the feature's GUID and WKT and takes
     * the layer ids and user details from the node and the current user. An invalid GUID string
     * makes UUID.fromString throw IllegalArgumentException.
     */
    protected void editFeature(clsF feature, MapLayerNode node) {
        final ClsFeature targetFeature = new ClsFeature();
        targetFeature.setGUID(UUID.fromString(feature.getGUID()));
        targetFeature.setLayerName(node.getLayer().getFarsiName());
        targetFeature.setLayerID(node.getLayer().getID());
        targetFeature.setSubLayerID(node.getLayer().getMainLayerId());
        targetFeature.setNidUser(user.getGUID().toString());
        targetFeature.setUserName(user.getFullName());
        targetFeature.setNidUserGroupPerimeision(getIdList());
        targetFeature.setGeogWKT(feature.getWkt());

        showFeatureDialog(node, targetFeature, feature);
    }

    /**
     * Opens the feature form. f carries the existing attribute data when editing and is null for a
     * newly drawn feature; a successful save dismisses the dialog.
     */
    protected void showFeatureDialog(final MapLayerNode node, final ClsFeature feature, clsF f) {
        final MapDialogFragment dialog = new MapDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
        bundle.putString("arg.node", new Gson().toJson(node));
        bundle.putString("arg.feature", new Gson().toJson(feature));
        if (f != null) {
            bundle.putString("arg.feature.data", new Gson().toJson(f));
        }

        FeatureFragment fragment = new FeatureFragment();
        fragment.setArguments(bundle);
        fragment.setFeatureListener(new FeatureFragment.FeatureListener() {
            @Override
            public void onSuccess() {
                dialog.dismiss();
            }
        });

        dialog.addFragment("عارضه", fragment);
        dialog.show(getChildFragmentManager(), "Feature");
    }

    /**
     * Opens the add-place form and, after a successful save, refreshes the places list if that
     * fragment has been created.
     */
    protected void showAddUserPlaceDialog(UserPlace place) {
        final MapDialogFragment dialog = new MapDialogFragment();
        AddUserPlaceFragment fragment = new AddUserPlaceFragment();
        fragment.setAddUserPlaceListener(new AddUserPlaceFragment.AddUserPlaceListener() {
            @Override
            public void onSuccess() {
                dialog.dismiss();
                if (userPlacesFragment != null) {
                    userPlacesFragment.load();
                }
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
        bundle.putString("arg.user.place", new Gson().toJson(place));
        fragment.setArguments(bundle);

        dialog.addFragment("افزودن موقعیت", fragment);
        dialog.show(getChildFragmentManager(), "AddUserPlace");
    }

    /**
     * Starts the panorama activity by explicit class name and waits for its result; the layer-set
     * extra is added only when non-empty.
     */
    protected void showPano(double lng, double lat, String layerSet) {
        if (getContext() == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(getContext(), "com.garmeria.panorama.PanoActivity");
        intent.putExtra(PANO_EXTRA_LNG, lng);
        intent.putExtra(PANO_EXTRA_LAT, lat);
        if (!TextUtils.isEmpty(layerSet)) {
            intent.putExtra(PANO_EXTRA_LAYER_SET, layerSet);
        }

        startActivityForResult(intent, REQUEST_PANO);
    }

    /**
     * Clears the map, then enters Drawing mode only once the layer's headers arrive. If the fetch
     * fails, or another header request is already running, the map stays in Normal mode.
     */
    protected void startEditing(final MapLayerNode n) {
        resetMap();
        loadHeaders(n, new GetData<LayerExtendFieldHeader[]>() {
            @Override
            public void onResult(LayerExtendFieldHeader[] response) {
                layerEditingNode = n;
                layerEditingNode.setLayerHeaders(Arrays.asList(response));
                mapMode = Mode.Drawing;
                toolbarEdit.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Drawing without a layer: resetMap leaves layerEditingNode null, so saveDrawing creates a
     * user place instead of a feature.
     */
    protected void startAddingUserPlace() {
        resetMap();
        mapMode = Mode.Drawing;
        toolbarEdit.setVisibility(View.VISIBLE);
        drawerSwitch(GravityCompat.START, false);
    }

    /**
     * Removes a marker from the top-level overlays, or else from the first folder that holds it;
     * markers nested more than one folder deep are not searched.
     */
    protected void clearMarker(Marker marker) {
        if (mapView.getOverlays().contains(marker)) {
            mapView.getOverlays().remove(marker);
            mapView.postInvalidate();
        } else {
            for (Overlay overlay : mapView.getOverlays()) {
                if (overlay instanceof FolderOverlay) {
                    FolderOverlay f = (FolderOverlay) overlay;
                    if (f.getItems().contains(marker)) {
                        f.remove(marker);
                        mapView.postInvalidate();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the map to a clean Normal state: every content folder is emptied, the edit toolbar
     * hidden, the geometry type and editing layer cleared and a fresh point list made. Tile
     * overlays, the scale bar and the location overlay stay. Drawing entry points call this first,
     * which is what creates layerEditingPoints.
     */
    protected void resetMap() {
        markersFolder.getItems().clear();
        featuresFolder.getItems().clear();
        routingFolder.getItems().clear();
        drawingFolder.getItems().clear();
        searchFolder.getItems().clear();
        userPlacesFolder.getItems().clear();
        trackingFolder.getItems().clear();
        trackingHistoryFolder.getItems().clear();

        toolbarEdit.setVisibility(View.GONE);
        geometryType = GeometryType.Unknown;
        layerEditingNode = null;
        layerEditingPoints = new ArrayList<>();
        mapMode = Mode.Normal;

        mapView.postInvalidate();
    }

    /**
     * Shows search results in the bottom sheet. The fragment is created once, with this fragment's
     * arguments, and reused on later calls.
     */
    protected void showSearch() {
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
            searchFragment.setArguments(getArguments());
            searchFragment.setSearchListener(new SearchFragment.SearchListener() {
                @Override
                public void onClose() {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }

                @Override
                public void onItemClick(ClsElastic.ClsA item) {
                    // A clicked result replaces everything on the map with its shape and a marker,
                    // then the map pans to it.
                    resetMap();
                    if (item != null) {
                        GeoPoint p = null;

                        // A result without a usable position throws while the point is built; that
                        // shows a toast and nothing is drawn.
                        try {
                            p = new GeoPoint(item.getP().getLat(), item.getP().getLon());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "عدم جانمایی", Toast.LENGTH_SHORT).show();
                        }

                        if (p != null) {
                            // The shape overlay gets no click listener; only the marker opens the
                            // location panel.
                            searchFolder.add(com.garmeria.map.Utils.createOverlayFromWKT(mapView, item.getWKT(), null));
                            searchFolder.add(com.garmeria.map.Utils.createPoint(mapView, p, markerClickListener));
                            mapView.postInvalidate();

                            mapView.getController().animateTo(p);
                        }
                    }
                }
            });
        }

        // Content is swapped first, then the sheet expands, which pushes the sheet back-stack tag.
        getChildFragmentManager().beginTransaction().replace(R.id.sheet_container, searchFragment).commit();
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Shows the user's saved places in the left drawer; the fragment is built on the first call,
     * which needs a logged-in user.
     */
    protected void showUserPlaces() {
        if (userPlacesFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
            bundle.putString("arg.account.id", user.getGUID().toString());

            userPlacesFragment = new UserPlacesFragment();
            userPlacesFragment.setArguments(bundle);
            userPlacesFragment.setUserPlacesListener(new UserPlacesFragment.UserPlacesListener() {
                @Override
                public void onClose() {
                    drawerSwitch(GravityCompat.START, false);
                }

                @Override
                public void onItemClick(UserPlace item) {
                    // A clicked place replaces the map's content with its shape, which opens the
                    // location panel when tapped, and the map pans to the shape's centroid.
                    resetMap();
                    if (item != null) {
                        Overlay overlay = com.garmeria.map.Utils.createOverlayFromWKT(mapView, item.getWKT(), markerClickListener);
                        if (overlay != null) {
                            drawerSwitch(GravityCompat.START, false);

                            userPlacesFolder.add(overlay);
                            drawerSwitch(GravityCompat.START, false);

                            mapView.postInvalidate();
                            mapView.getController().animateTo(com.garmeria.map.Utils.getCentroid(item.getWKT()));
                        }
                    }
                }

                @Override
                public void onAddNewPlace() {
                    startAddingUserPlace();
                }
            });
        }

        getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, userPlacesFragment).commit();
        drawerSwitch(GravityCompat.START, true);
    }

    protected void showTracking() {
        if (trackingFragment == null) {
            trackingFragment = new TrackingFragment();
            // Built once and reused; it receives this fragment's arguments.
            trackingFragment.setArguments(getArguments());
            trackingFragment.setTrackingListener(new TrackingFragment.TrackingListener() {
                @Override
                public void onClose() {
                    drawerSwitch(GravityCompat.START, false);
                }

                // Finds the marker whose stored JSON has the same location id and pans to it.
                // Every item in trackingFolder must be a Marker carrying that JSON, which is how
                // onShowLocations builds them.
                @Override
                public void onItemClick(TrackingLocation item) {
                    Gson gson = GsonUtil.createGson();
                    for (Overlay overlay : trackingFolder.getItems()) {
                        Marker m = (Marker) overlay;
                        if (gson.fromJson((String) m.getRelatedObject(), TrackingLocation.class).getLocationId().equals(item.getLocationId())) {
                            mapView.getController().animateTo(m.getPosition());
                            drawerSwitch(GravityCompat.START, false);
                            break;
                        }
                    }
                }

                @Override
                public void onShowLocations(List<TrackingLocation> locations, List<Drawable> icons) {
                    // Redraws all tracked positions from scratch.
                    trackingFolder.getItems().clear();
                    if (locations != null) {
                        for (TrackingLocation location : locations) {
                            try {
                                // A NaN coordinate skips the location; a null one throws when
                                // unboxed and is skipped by the catch.
                                Double lat = location.getLat();
                                Double lng = location.getLng();
                                if (!lat.isNaN() && !lng.isNaN()) {
                                    // Icon choice: with as many icons as locations, each location
                                    // takes the icon at its index (the first equal location's
                                    // index for duplicates); otherwise all take the first icon, or
                                    // the default when icons is null or empty. For example 3
                                    // locations and 1 icon give the same icon three times.
                                    Marker marker = com.garmeria.map.Utils.createPoint(mapView, new GeoPoint(lat, lng), markerClickListener, icons != null ? (locations.size() == icons.size() ? icons.get(locations.indexOf(location)) : (icons.size() > 0 ? icons.get(0) : null)) : null);
                                    // The location is kept as JSON on the marker so item clicks
                                    // and the location panel can read it back.
                                    marker.setRelatedObject(GsonUtil.createGson().toJson(location));
                                    trackingFolder.add(marker);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mapView.invalidate();
                }

                @Override
                public void onHistoryRequested(TrackingLocation location) {
                    showTrackingHistory(location);
                }

                @Override
                public void onHistoryPathRequested(TrackingLocation location) {
                    showTrackingPathHistory(location);
                }

                @Override
                public void onDistanceChart() {
                    showDistanceFragment();
                }
            });
        }

        getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, trackingFragment).commit();
        drawerSwitch(GravityCompat.START, true);
    }

    protected void showTrackingHistory(TrackingLocation location) {
        // Gives the sheet a fixed 340 dp height before swapping in the history list.
        LinearLayout linearLayout = drawerLayout.findViewById(R.id.sheet);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
        params.height = getContext() == null ? 0 : Utils.dip2pix(getContext(), 340);
        linearLayout.setLayoutParams(params);
        linearLayout.invalidate();
        drawerLayout.invalidate();
        drawerLayout.requestLayout();

        if (trackingHistoryFragment == null) {
            trackingHistoryFragment = new TrackingHistoryFragment();
            trackingHistoryFragment.setArguments(getArguments());
            trackingHistoryFragment.setListener(new TrackingHistoryFragment.Listener() {
                @Override
                public void onClose() {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }

                @Override
                public void onHistoryLoaded(List<TrackingLocation> locations) {
                    if (getContext() == null) {
                        return;
                    }

                    // Centers on the first location and draws a polyline only when there are at
                    // least two points; history lines pile up in trackingHistoryFolder until that
                    // folder is cleared.
                    List<GeoPoint> geoPoints = new ArrayList<>();
                    if (locations != null) {
                        for (TrackingLocation location : locations) {
                            geoPoints.add(new GeoPoint(location.getLat(), location.getLng()));
                        }
                        if (geoPoints.size() > 0) {
                            mapView.getController().setCenter(geoPoints.get(0));
                        }
                        if (geoPoints.size() > 1) {
                            Polyline polyline = com.garmeria.map.Utils.createLineString(geoPoints, Utils.dip2pix(getContext(), 2));
                            trackingHistoryFolder.add(polyline);
                        }
                        mapView.postInvalidate();
                    }
                }

                @Override
                public void onItemClick(TrackingLocation location) {
                    // Marks a history entry without clearing earlier marks.
                    if (location != null) {
                        GeoPoint p = new GeoPoint(location.getLat(), location.getLng());
                        markersFolder.add(com.garmeria.map.Utils.createPoint(mapView, p, markerClickListener));
                        mapView.getController().setCenter(p);
                        mapView.postInvalidate();
                    }
                }
            });
        }

        // Set on every call, so a reused fragment shows history for the new location.
        trackingHistoryFragment.setLocation(location);
        getChildFragmentManager().beginTransaction().replace(R.id.sheet_container, trackingHistoryFragment).commit();
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Same sheet sizing as showTrackingHistory, followed by the path-history list.
     */
    protected void showTrackingPathHistory(TrackingLocation location) {
        LinearLayout linearLayout = drawerLayout.findViewById(R.id.sheet);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
        params.height = Utils.dip2pix(getContext(), 340);
        linearLayout.setLayoutParams(params);
        linearLayout.invalidate();
        drawerLayout.invalidate();
        drawerLayout.requestLayout();

        if (trackingHistoryPathFragment == null) {
            trackingHistoryPathFragment = new TrackingHistoryPathFragment();
            trackingHistoryPathFragment.setArguments(getArguments());
            trackingHistoryPathFragment.setListener(new TrackingHistoryPathFragment.Listener() {
                @Override
                public void onClose() {
                    // Closing also wipes the drawn paths so they do not remain after the sheet is
                    // hidden.
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    if (!trackingHistoryFolder.getItems().isEmpty())
                        trackingHistoryFolder.getItems().clear();
                }

                @Override
                public void onHistoryPathLoaded(List<TrackingPath> paths) {
                    // An empty list draws nothing. Otherwise every path polyline is added and the
                    // map is centered on the first point of the first polyline; a JSONException
                    // from building the paths is only logged.
                    if (paths.size() == 0)
                        return;

                    try {
                        List<Polyline> myPath = com.garmeria.map.Utils.createPathGeoJson(mapView , paths , false);
                        mapView.getController().setCenter(myPath.get(0).getPoints().get(0));

                        for (Polyline i : myPath)
                            trackingHistoryFolder.add(i);

                        mapView.postInvalidate();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onItemClick(List<TrackingPath> path) {
                    // Only one selection is highlighted at a time: the previous selection's
                    // polylines are removed, then the new ones, built with the highlight flag set,
                    // are added and remembered.
                    if (resetPolylines != null) {
                        for (Polyline p : resetPolylines)
                            trackingHistoryFolder.remove(p);
                    }

                    try {
                        List<Polyline> myPath = com.garmeria.map.Utils.createPathGeoJson(mapView, path, true);
                        resetPolylines = myPath;
                        mapView.getController().setCenter(myPath.get(0).getPoints().get(0));

                        for (Polyline polyline : myPath) {
                            trackingHistoryFolder.add(polyline);
                        }

                        mapView.postInvalidate();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        trackingHistoryPathFragment.setLocation(location);
        getChildFragmentManager().beginTransaction().replace(R.id.sheet_container, trackingHistoryPathFragment).commit();
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Stretches both the sheet and its container to full height for the chart.
     */
    protected void showDistanceFragment() {
        LinearLayout linearLayout = drawerLayout.findViewById(R.id.sheet);
        ViewGroup.LayoutParams params1 = linearLayout.getLayoutParams();
        params1.height = ViewGroup.LayoutParams.MATCH_PARENT;
        linearLayout.setLayoutParams(params1);

        FrameLayout frameLayout = drawerLayout.findViewById(R.id.sheet_container);
        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        frameLayout.setLayoutParams(params);
        frameLayout.invalidate();
        drawerLayout.invalidate();
        drawerLayout.requestLayout();

        if (trackingChartFragment == null) {
            trackingChartFragment = new TrackingChartFragment();
            trackingChartFragment.setListener(new TrackingChartFragment.Listener() {
                @Override
                public void onClose() {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            });
        }

        trackingChartFragment.getView();
        getChildFragmentManager().beginTransaction().replace(R.id.sheet_container, trackingChartFragment).commit();
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Uses the provider's stored fix, not the overlay's; null until startUpdates found a
     * last-known location or an update has arrived.
     */
    protected GeoPoint getCurrentLocation() {
        Location location = ((CustomLocationProvider) locationNewOverlay.getMyLocationProvider()).getCurrentLocation();
        if (location != null) {
            return new GeoPoint(location.getLatitude(), location.getLongitude());
        }
        return null;
    }

    /**
     * Starts routing from the current location to destination in the left drawer. Each call
     * replaces any earlier routing fragment with a new one; without a fix only a toast is shown.
     */
    protected void showRouting(GeoPoint destination) {
        GeoPoint source = getCurrentLocation();
        if (source == null) {
            Toast.makeText(getContext(), "خطا در تشخیص موقعیت کنونی", Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle bundle = new Bundle();
        // Both endpoints travel to the routing fragment as GeoPoint JSON.
        bundle.putString("arg.route.origin", new Gson().toJson(source));
        bundle.putString("arg.route.destination", new Gson().toJson(destination));

        routingFragment = new RoutingFragment();
        routingFragment.setArguments(bundle);
        routingFragment.setRoutingListener(new RoutingFragment.RoutingListener() {
            @Override
            public void onClose() {
                drawerSwitch(GravityCompat.START, false);
            }

            @Override
            public void onRouteResult(List<GeoPoint> route) {
                // A result arriving after the fragment lost its context is ignored; a null route
                // shows a toast.
                if (getContext() != null) {
                    if (route != null) {
                        Polyline polyline = com.garmeria.map.Utils.createLineString(route, Utils.dip2pix(getContext(), 2));
                        // Tapping the drawn route reopens the routing drawer.
                        polyline.setOnClickListener(new Polyline.OnClickListener() {
                            @Override
                            public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                                drawerSwitch(GravityCompat.START, true);
                                return false;
                            }
                        });

                        routingFolder.add(polyline);
                        mapView.postInvalidate();
                    } else {
                        Toast.makeText(getContext(), "خطا در مسیریابی", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Arms Selection mode, so onLocationSelected turns the next long press into the
            // route's start point.
            @Override
            public void onSelectLocation() {
                drawerSwitch(GravityCompat.START, false);
                mapMode = Mode.Selection;
                Toast.makeText(getContext(), "لطفا نقطه شروع را انتخاب کنید", Toast.LENGTH_SHORT).show();
            }
        });

        getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, routingFragment).commit();
    }

    /**
     * Builds a JTS geometry in the given srid, or null if the coordinates do not fit the type: a
     * point needs exactly one, a line at least two and a polygon at least three. Factory
     * exceptions are logged and yield null, as does the Unknown type.
     */
    protected Geometry getGeometry(int srid, Coordinate[] coordinates, GeometryType geometryType) {
        // Geographic coordinates get a fixed precision model with a very large scale that keeps
        // fine decimal degrees; projected ones use single-float precision.
        PrecisionModel precision = srid == 4326 ? new PrecisionModel(9.007199254740992E15) : new PrecisionModel(PrecisionModel.FLOATING_SINGLE);
        GeometryFactory geometryFactory = new GeometryFactory(precision, srid);

        Geometry g = null;
        switch (geometryType) {
            case Point:
                if (coordinates.length == 1) {
                    g = geometryFactory.createPoint(coordinates[0]);
                }
                break;
            case LineString:
                if (coordinates.length > 1) {
                    try {
                        g = geometryFactory.createLineString(coordinates);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case Polygon:
                if (coordinates.length > 2) {
                    // close the ring
                    if (!coordinates[0].equals2D(coordinates[coordinates.length - 1])) {
                        // For example A, B, C becomes A, B, C, A, the four coordinates JTS
                        // requires for a ring; an already closed ring is left as it is.
                        coordinates = ArrayUtils.addAll(coordinates, coordinates[0]);
                    }
                    try {
                        g = geometryFactory.createPolygon(coordinates);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        return g;
    }

    /**
     * The current drawing as a WGS 84 geometry; null when no type is chosen or there are too few
     * points.
     */
    protected Geometry getEditingGeometry() {
        return getGeometry(4326, com.garmeria.map.Utils.geoPoints2Coordinates(layerEditingPoints), geometryType);
    }

    /**
     * Turns the drawing into a record and opens its form. With an editing layer it checks edit
     * permission and that the drawn type matches the layer's type code (3 for point, 1 for line, 2
     * for polygon, 0 accepts any), then creates a feature with a new random GUID. Without a layer
     * it creates a user place for the current user.
     */
    protected void saveDrawing() {
        if (layerEditingNode != null) {
            if (!layerEditingNode.getLayer().isAllowEdit()) {
                Toast.makeText(getContext(), "عدم دسترسی ویرایش", Toast.LENGTH_SHORT).show();
                return;
            }

            int layerGeometryType = layerEditingNode.getLayer().getGeomType();

            if (layerGeometryType != 0) {
                if (geometryType == GeometryType.Point && layerGeometryType != 3) {
                    Toast.makeText(getContext(), "عدم تطبیق نوع عارضه", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (geometryType == GeometryType.LineString && layerGeometryType != 1) {
                    Toast.makeText(getContext(), "عدم تطبیق نوع عارضه", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (geometryType == GeometryType.Polygon && layerGeometryType != 2) {
                    Toast.makeText(getContext(), "عدم تطبیق نوع عارضه", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Too few points, or no type, yield null and a toast; the drawing stays, so the user can
        // keep adding to it.
        Geometry g = getEditingGeometry();
        if (g == null) {
            Toast.makeText(getContext(), "خطا در ترسیم", Toast.LENGTH_SHORT).show();
        } else {
            if (layerEditingNode != null) {
                ClsFeature feature = new ClsFeature();
                feature.setGUID(UUID.randomUUID());
                feature.setLayerName(layerEditingNode.getLayer().getFarsiName());
                feature.setLayerID(layerEditingNode.getLayer().getID());
                feature.setSubLayerID(layerEditingNode.getLayer().getMainLayerId());
                feature.setNidUser(user.getGUID().toString());
                feature.setUserName(user.getFullName());
                feature.setNidUserGroupPerimeision(getIdList());
                feature.setGeogWKT(g.toText());
                showFeatureDialog(layerEditingNode, feature, null);
            } else {
                UserPlace place = new UserPlace();
                place.setNidAccount(user.getGUID().toString());
                place.setWKT(g.toText());
                showAddUserPlaceDialog(place);
            }
        }
    }

    /**
     * Adds the overlay's current position as if it had been long-pressed, so in Drawing mode it
     * becomes a vertex; without a fix nothing happens.
     */
    protected void addCurrentLocation() {
        if (locationNewOverlay != null) {
            GeoPoint s = locationNewOverlay.getMyLocation();
            if (s != null) {
                onLocationSelected(s);
            }
        }
    }

    /**
     * Clears the shape and points but keeps the mode, type and layer so drawing can start over.
     */
    protected void clearDrawing() {
        drawingFolder.getItems().clear();
        layerEditingPoints.clear();
        mapView.postInvalidate();
    }

    /**
     * Opens the editing layer's feature list filtered by a geometry: the given one, else the drawn
     * one, else no filter at all. Does nothing without an editing layer. If that layer's list is
     * already open, the existing dialog is reshown and the new filter goes unused.
     */
    protected void identify(Geometry geometry) {
        if (layerEditingNode != null) {
            List<String> list = new ArrayList<>();
            if (geometry == null) {
                geometry = getEditingGeometry();
            }
            if (geometry != null) {
                list.add(geometry.toText());
            }
            openLayerOptions(layerEditingNode, list.toArray(new String[0]));
        }
    }

    /**
     * Asks for a distance and replaces the drawing with the drawn geometry buffered by it,
     * computed off the UI thread. The result becomes a polygon drawing, so a buffered point or
     * line can then be saved to a polygon layer.
     */
    protected void buffer() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        int margin = Utils.dip2pix(context, 1);

        // One-element array so the dialog's click handler can pass the parsed distance to the
        // task's background method.
        final double[] bufferDistance = new double[1];
        final AsyncTask<Void, Void, List<GeoPoint>> task = new AsyncTask<Void, Void, List<GeoPoint>>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(getContext(), "", "در حال محاسبه", true, false);
            }

            @Override
            protected List<GeoPoint> doInBackground(Void... params) {
                // Distances below 0.001 in magnitude, including 0, count as failure and produce
                // the error toast. Negative values are accepted and shrink the shape.
                if (Math.abs(bufferDistance[0]) < 0.001) {
                    return null;
                }

                Geometry g = getEditingGeometry();
                if (g != null) {
                    // UTM zone of the first coordinate
                    int srid = 32600 + (int) Math.floor((g.getCoordinates()[0].x / 6) + 31);
                    String targetCrs = "EPSG:" + srid;

                    List<Coordinate> transCoordinates = new ArrayList<>();
                    for (int i = 0; i < g.getCoordinates().length; i++) {
                        double[] p1 = com.garmeria.map.Utils.transform("EPSG:4326", targetCrs, new double[]{g.getCoordinates()[i].x, g.getCoordinates()[i].y});
                        if (p1 != null) {
                            transCoordinates.add(new Coordinate(p1[0], p1[1]));
                        }
                    }

                    // If some vertex failed to project and the count falls below the type's
                    // minimum, this yields null and the task returns null.
                    Geometry geometry = getGeometry(srid, transCoordinates.toArray(new Coordinate[0]), geometryType);

                    if (geometry != null) {
                        Geometry bufferedGeometry = geometry.buffer(bufferDistance[0]);
                        transCoordinates.clear();
                        for (int i = 0; i < bufferedGeometry.getCoordinates().length; i++) {
                            double[] p2 = com.garmeria.map.Utils.transform(targetCrs, "EPSG:4326", new double[]{bufferedGeometry.getCoordinates()[i].x, bufferedGeometry.getCoordinates()[i].y});
                            if (p2 != null) {
                                transCoordinates.add(new Coordinate(p2[0], p2[1]));
                            }
                        }

                        // Buffered polygon vertices back in WGS 84; the ring's closing vertex is
                        // kept, so getGeometry will not add another.
                        return com.garmeria.map.Utils.coordinates2GeoPoints(transCoordinates.toArray(new Coordinate[0]));
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<GeoPoint> points) {
                if (points == null) {
                    Toast.makeText(getContext(), "خطا در محاسبه", Toast.LENGTH_SHORT).show();
                } else {
                    // On success the drawing becomes that polygon: the type is set to Polygon and
                    // the returned points replace the list.
                    drawingFolder.getItems().clear();
                    geometryType = GeometryType.Polygon;
                    layerEditingPoints = points;
                    drawingFolder.add(com.garmeria.map.Utils.createPolygon(layerEditingPoints, Utils.dip2pix(getContext(), 2)));
                    mapView.postInvalidate();
                }
                progressDialog.dismiss();
            }
        };

        // 10 dp side margins for the input field.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin * 10, 0, margin * 10, 0);

        final EditText input = new EditText(context);
        // Accepts signed decimal numbers.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setLayoutParams(layoutParams);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("")
                .setMessage("فاصله بافر (متر)")
                .setView(input)
                .setPositiveButton("محاسبه", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A blank or unparsable entry throws, is logged, and the task never
                            // runs. Each buffer call builds a new task, since an AsyncTask can
                            // execute only once.
                            bufferDistance[0] = Double.parseDouble(input.getText().toString());
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Arms DrawingSelection: the next long press identifies features near that point, as handled
     * in onLocationSelected.
     */
    protected void select() {
        mapMode = Mode.DrawingSelection;
    }

    /**
     * Drops cached tiles for one layer: each tile overlay whose source name matches the node's is
     * purged from the SQL tile store and from memory. Every overlay in tileOverlaysFolder is
     * expected to be a CustomTilesOverlay with an SqlTileWriter.
     */
    protected void clearLayerCache(MapLayerNode node) {
        if (getContext() == null) {
            return;
        }
        for (Overlay overlay : tileOverlaysFolder.getItems()) {
            MapTileProviderBase mapTileProviderBase = ((CustomTilesOverlay) overlay).getTileProvider();
            String tileSourceName = com.garmeria.map.Utils.getTileSourceName(getContext(), node);
            if (mapTileProviderBase.getTileSource().name().equals(tileSourceName)) {
                ((SqlTileWriter) mapTileProviderBase.getTileWriter()).purgeCache(tileSourceName);
                mapTileProviderBase.clearTileCache();
            }
        }
        mapView.postInvalidate();
    }

    /**
     * Handles the main toolbar. Tracking opens only for users holding the tracking resource
     * permission; every branch returns false.
     */
    protected boolean onMainToolbarMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.search) {
            showSearch();
        } else if (id == R.id.clear) {
            resetMap();
        } else if (id == R.id.my_location) {
            // Pans only when the overlay already has a fix.
            if (locationNewOverlay.getMyLocation() != null) {
                mapView.getController().animateTo(locationNewOverlay.getMyLocation());
            }
        } else if (id == R.id.layers) {
            drawerSwitch(GravityCompat.END, true);
        } else if (id == R.id.my_places) {
            showUserPlaces();
        } else if (id == R.id.tracking) {
            if (!ResourceUtils.hasPermission(permissions, Constants.RESOURCE_ID_TRACKING)) {
                Toast.makeText(getContext(), "عدم دسترسی", Toast.LENGTH_SHORT).show();
                return false;
            }
            showTracking();
        }

        return false;
    }

    /**
     * One-shot success callback used by loadHeaders; failures never reach it.
     */
    protected interface GetData<T> {
        void onResult(T response);
    }

    /**
     * Location source for the overlay that also keeps the newest fix. The overlay calls start and
     * stop, while onResume and onPause call startUpdates and stopUpdates, which register this
     * listener with the LocationManager.
     */
    protected class CustomLocationProvider implements IMyLocationProvider, LocationListener {
        LocationManager locationManager;
        IMyLocationConsumer myLocationConsumer;
        Location locationCurrent;

        @Override
        public void destroy() {
        }

        @Override
        public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
            // The consumer is stored even when no activity is available and false is returned.
            this.myLocationConsumer = myLocationConsumer;

            // start locationManager
            if (getActivity() == null) {
                return false;
            }
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            return true;
        }

        @Override
        public void stopLocationProvider() {
            // Unregisters first, then drops the manager and consumer so later updates are no
            // longer forwarded.
            stopUpdates();
            locationManager = null;
            myLocationConsumer = null;
        }

        @Override
        public Location getLastKnownLocation() {
            if (getContext() == null || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            // Expects startLocationProvider to have set locationManager. The best provider is
            // chosen among the enabled ones; with none enabled there is no last location.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            return provider == null ? null : locationManager.getLastKnownLocation(provider);
        }

        /**
         * Registers for every enabled provider at 1000 ms and 0.5 m. Each provider's last-known
         * location seeds locationCurrent, so the last provider in the list with a value wins until
         * a live update arrives. Does nothing before startLocationProvider has set the manager.
         */
        void startUpdates() {
            if (getContext() == null) {
                return;
            }
            if (locationManager != null) {
                for (String s : locationManager.getProviders(true)) {
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            // Registration failures are logged per provider and the loop moves on
                            // to the next one.
                            locationManager.requestLocationUpdates(s, 1000, 0.5f, this);
                            Location l = locationManager.getLastKnownLocation(s);
                            if (l != null) {
                                locationCurrent = l;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

        /**
         * One removeUpdates call detaches this listener from every provider it was registered
         * with.
         */
        void stopUpdates() {
            try {
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        Location getCurrentLocation() {
            return locationCurrent;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // Stored even with no consumer attached, so getCurrentLocation stays current;
            // forwarded to the overlay only while the provider is started.
            this.locationCurrent = location;

            if (myLocationConsumer != null && locationCurrent != null) {
                Log.v("CustomLocationProvider", locationCurrent.getProvider() + " " + locationCurrent.getAccuracy() + " " + locationCurrent.getLongitude() + " " + locationCurrent.getLatitude());
                myLocationConsumer.onLocationChanged(this.locationCurrent, this);
            }
        }
    }

    /**
     * Unknown means no type has been picked from the edit toolbar; onLocationSelected then ignores
     * points and getGeometry returns null.
     */
    public enum GeometryType {Unknown, Point, LineString, Polygon}

    /**
     * Normal: a long press drops a marker. Drawing: a long press adds a vertex. Selection: the
     * next long press sets the routing start. DrawingSelection: the next long press runs a
     * buffered identify.
     */
    public enum Mode {Normal, Drawing, Selection, DrawingSelection}
}
