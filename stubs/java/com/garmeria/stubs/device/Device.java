package com.garmeria.stubs.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeria.map.MainActivity;
import com.garmeria.map.R;
import com.garmeria.stubs.server.StubServer;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device stand-in: a phone under Robolectric. It starts the server stand-in, mounts the
 * storage, grants the location and storage permissions, sets the phone's time zone to GMT+03:30
 * and a GPS fix, boots the launcher activity and then does what a finger would do, one command at
 * a time (see {@link #command(String)}). Each command waits until the app's requests are answered.
 */
public class Device {
    public static final double FIX_LAT = 35.7000, FIX_LNG = 51.4000;

    public final MainActivity activity;
    private final PausedExecutorService executor = new PausedExecutorService();
    private int toastsSeen;

    public Device() {
        StubServer.start();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:30"));
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The phone reaches only this machine: the map view's own default (public) tile source,
        // which the app hides behind its layers, downloads nothing.
        map().setUseDataConnection(false);
        settle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(FIX_LAT);
        fix.setLongitude(FIX_LNG);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        settle();
    }

    /**
     * Runs one command and gives what it printed. Commands:
     * tap ID (a view or a toolbar menu item), longpress LAT LNG, tapmap LAT LNG (a marker there),
     * type ID|- TEXT (- : the top dialog's first field), pick ID ROW [ID] (a list row, or a view
     * inside it; a spinner entry; a number picker's value), hold ID ROW (a long press on a list
     * row), button positive|negative, back, result LAT LNG LAYERSET (the panorama answers OK),
     * screen, shot FILE.png, wait.
     */
    public String command(String line) {
        String[] w = line.trim().split("\\s+", 3);
        StringBuilder out = new StringBuilder();
        switch (w[0]) {
            case "tap":
                tap(w[1]);
                break;
            case "longpress":
            case "tapmap":
                touchMap(w[0].equals("longpress"), Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                break;
            case "type":
                EditText field = w[1].equals("-") ? firstField(roots().get(0)) : (EditText) find(w[1]);
                field.setText(w.length > 2 ? w[2] : "");
                break;
            case "pick":
            case "hold":
                pick(w[1], w[2], w[0].equals("hold"));
                break;
            case "button":
                Dialog dialog = topDialog();
                int which = w[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
                (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
                break;
            case "back":
                if (roots().size() > 1) {
                    topDialog().onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "result":
                String[] r = w[2].split("\\s+");
                Intent data = new Intent().putExtra("com.garmeria.panorama.EXTRA_LAT", Double.parseDouble(w[1]))
                        .putExtra("com.garmeria.panorama.EXTRA_LNG", Double.parseDouble(r[0])).putExtra("com.garmeria.panorama.EXTRA_LAYER_SET", r[1]);
                shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
                break;
            case "screen":
                break;
            case "shot":
                shot(w[1]);
                out.append("saved ").append(w[1]).append('\n');
                break;
            case "wait":
                sleep(1500);
                break;
            default:
                return "unknown command: " + w[0] + "\n";
        }
        settle();
        out.append(screen());
        return out.toString();
    }

    /**
     * Lets the app work until nothing is pending: its AsyncTasks, the main looper (time runs on),
     * the screen's frames (they move drawers and ask for tiles) and the answers of the tile
     * downloads.
     */
    public void settle() {
        int quiet = 0;
        for (int i = 0; i < 300 && quiet < 3; i++) {
            boolean worked = executor.runAll() > 0;
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            View decor = activity.getWindow().getDecorView();
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            sleep(10);
            // Frames of an animation follow each other closely; a toast's end is far off.
            long next = shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis();
            boolean animating = next > 0 && next - SystemClock.uptimeMillis() < 500;
            quiet = worked || animating || executor.hasQueuedTasks() ? 0 : quiet + 1;
        }
    }

    public MapView map() {
        return activity.findViewById(R.id.map_view);
    }

    /**
     * The visible view of that id that lies on top: dialogs first, then the drawers over the
     * sheet over the map's toolbars.
     */
    public View find(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        for (View root : roots()) {
            View view = findOnTop(root, id);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no visible view " + idName);
    }

    private static View findOnTop(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = findOnTop(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return view.getId() == id ? view : null;
    }

    /**
     * Taps the view of that id on top, else the toolbar menu item of that id (one in the overflow
     * has no view).
     */
    private void tap(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        try {
            find(idName).performClick();
        } catch (IllegalArgumentException e) {
            for (int toolbarId : new int[]{R.id.toolbar_main, R.id.toolbar_edit}) {
                Toolbar toolbar = activity.findViewById(toolbarId);
                if (toolbar.isShown() && toolbar.getMenu().findItem(id) != null) {
                    toolbar.getMenu().performIdentifierAction(id, 0);
                    return;
                }
            }
            throw e;
        }
    }

    private void pick(String idName, String rest, boolean hold) {
        String[] r = rest.split("\\s+");
        int row = Integer.parseInt(r[0]);
        View list = find(idName);
        if (list instanceof Spinner) {
            ((Spinner) list).setSelection(row);
            return;
        }
        if (list instanceof NumberPicker) {
            ((NumberPicker) list).setValue(row);
            return;
        }
        View item = list instanceof AdapterView ? ((AdapterView<?>) list).getChildAt(row - ((AdapterView<?>) list).getFirstVisiblePosition())
                : ((RecyclerView) list).findViewHolderForAdapterPosition(row).itemView;
        if (hold) {
            item.performLongClick();
        } else if (r.length > 1) {
            item.findViewById(activity.getResources().getIdentifier(r[1], "id", activity.getPackageName())).performClick();
        } else if (list instanceof AdapterView) {
            ((AdapterView<?>) list).performItemClick(item, row, ((AdapterView<?>) list).getItemIdAtPosition(row));
        } else {
            item.performClick();
        }
    }

    private void touchMap(boolean longPress, double lat, double lng) {
        MapView map = map();
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(new GeoPoint(lat, lng), null);
        // A finger that taps a marker touches its icon, which stands above the point.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, longPress ? p.y : p.y - 10, 0);
        if (longPress) {
            map.getOverlayManager().onLongPress(event, map);
        } else {
            map.getOverlayManager().onSingleTapConfirmed(event, map);
        }
    }

    /**
     * The windows on screen, the top one first: shown dialogs, then the activity.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow().getDecorView().isShown() && !roots.contains(dialog.getWindow().getDecorView())) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private Dialog topDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && roots().get(0) == dialog.getWindow().getDecorView()) {
                return dialog;
            }
        }
        throw new IllegalStateException("no dialog");
    }

    private static EditText firstField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText field = firstField(((ViewGroup) view).getChildAt(i));
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The visible screen as text: the map's state, what each window shows, and the toasts and
     * started activities since the last command.
     */
    public String screen() {
        StringBuilder out = new StringBuilder();
        MapView map = map();
        out.append(String.format(Locale.US, "map: center %.5f %.5f zoom %d; overlays", map.getMapCenter().getLatitude(), map.getMapCenter().getLongitude(), map.getZoomLevel()));
        String[] folders = {"tiles", "features", "routing", "drawing", "search", "places", "tracking", "history", "markers"};
        int f = 0;
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof FolderOverlay && f < folders.length) {
                out.append(' ').append(folders[f++]).append('=').append(((FolderOverlay) overlay).getItems().size());
            }
        }
        DrawerLayout drawers = (DrawerLayout) activity.findViewById(R.id.drawer_left).getParent();
        out.append("\ndrawers: left ").append(drawers.isDrawerOpen(GravityCompat.START) ? "open" : "closed")
                .append(", right ").append(drawers.isDrawerOpen(GravityCompat.END) ? "open" : "closed")
                .append("; sheet ").append(BottomSheetBehavior.from(activity.findViewById(R.id.sheet)).getState() == BottomSheetBehavior.STATE_HIDDEN ? "hidden" : "shown")
                .append("; edit toolbar ").append(activity.findViewById(R.id.toolbar_edit).isShown() ? "shown" : "hidden").append('\n');
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            out.append(i == roots.size() - 1 ? "[screen]\n" : "[dialog]\n");
            describe(roots.get(i), out, "  ");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.append("toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text")).append('\n');
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            out.append("started: ").append(started.getComponent().getClassName()).append(' ').append(started.getExtras()).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out, String indent) {
        if (!view.isShown() || view instanceof MapView
                || (view.getId() == R.id.sheet && BottomSheetBehavior.from(view).getState() == BottomSheetBehavior.STATE_HIDDEN)) {
            return;
        }
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? activity.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (view instanceof CompoundButton) {
            text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
        }
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            text = "spinner: " + ((Spinner) view).getSelectedItem();
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            text = "list: " + ((RecyclerView) view).getAdapter().getItemCount() + " rows";
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            text = "list: " + ((AdapterView<?>) view).getAdapter().getCount() + " rows";
        }
        if ((text != null && !text.isEmpty()) || (id != null && view.isClickable())) {
            out.append(indent).append(id == null ? "" : "#" + id + " ").append(text == null ? "" : text).append('\n');
            indent += "  ";
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    /**
     * Saves the screen as a PNG, with the top dialog drawn over it in the middle.
     */
    public void shot(String file) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        View top = roots().get(0);
        if (top != decor) {
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
