/*
 * Tests the tracking panels (the location list, the distance chart and the history range picker)
 * against the stub server, with AsyncTask work held on a paused executor. settle() keeps running
 * the queue and idling the main looper until no task is left, since results delivered on the main
 * thread can start further requests. The tracking listener records each list handed to
 * onShowLocations in shown, and every other callback as a string in calls. Tests that change the
 * default time zone or the tracking root in the shared config put them back afterwards, in
 * tearDown or in a finally block.
 */
package com.garmeria.map.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.datepicker2.DialogFragmentWindow;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.map.R;
import com.garmeria.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TrackingPanelsTest {

    private final PausedExecutorService executor = new PausedExecutorService();
    private FragmentActivity activity;
    /**
     * Holds one copied list per onShowLocations call, in call order. Copying keeps later changes
     * to the passed list out of the record.
     */
    private final List<List<TrackingLocation>> shown = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    /**
     * Read when JUnit creates the instance, before any test changes the zone, so tearDown can
     * restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private <F extends Fragment> F host(F fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        return fragment;
    }

    private void settle() {
        // One pass is not enough, because callbacks run by idle() may queue more background work,
        // which the loop then runs.
        do {
            executor.runAll();
            shadowOf(getMainLooper()).idle();
        } while (executor.hasQueuedTasks());
    }

    private TrackingFragment tracking() {
        TrackingFragment f = new TrackingFragment();
        f.setTrackingListener(new TrackingFragment.TrackingListener() {
            public void onClose() { calls.add("close"); }
            public void onItemClick(TrackingLocation item) { calls.add("click " + item.getTopic()); }
            public void onShowLocations(List<TrackingLocation> locations, List<Drawable> icons) { shown.add(new ArrayList<>(locations)); }
            public void onHistoryRequested(TrackingLocation location) { calls.add("history " + location.getTopic()); }
            public void onHistoryPathRequested(TrackingLocation location) { calls.add("path " + location.getTopic()); }
            public void onDistanceChart() { calls.add("chart"); }
        });
        return host(f);
    }

    @Test
    public void locationsAreSortedCountedAndForwarded() {
        TrackingFragment f = tracking();
        View list = f.locationsFragment.getView();
        // The first delivery is sorted by getUserFullName2, ascending.
        List<TrackingLocation> byName = shown.get(0);
        assertEquals(3, byName.size());
        assertTrue(byName.get(0).getUserFullName2().compareTo(byName.get(1).getUserFullName2()) < 0);
        assertEquals("3", ((TextView) list.findViewById(R.id.count)).getText().toString());

        ((Spinner) list.findViewById(R.id.sort)).setSelection(1);
        settle();
        List<TrackingLocation> byTime = shown.get(1);
        assertTrue(byTime.get(0).getCreationDateTime().after(byTime.get(1).getCreationDateTime()));

        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Measuring and laying out give the RecyclerView a size, so it binds rows and
        // getChildAt(0) returns the first one.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 500, 1000);
        View row = recycler.getChildAt(0);
        // The row click and the history and path buttons each reach the listener with the first
        // row's topic, which after the resort is the newest location.
        row.performClick();
        row.findViewById(R.id.history).performClick();
        row.findViewById(R.id.path).performClick();
        String topic = byTime.get(0).getTopic();
        assertEquals(List.of("click " + topic, "history " + topic, "path " + topic), calls);

        // An empty refresh resets the count to 0, and a null second argument does not throw.
        f.locationsFragment.refresh(Collections.emptyList(), null);
        assertEquals("0", ((TextView) list.findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void chartListsUsersByDistance() {
        View root = host(new TrackingChartFragment()).getView();
        // The chart shows one line per user, each ending in ': <number> km', ordered by distance
        // ascending.
        String[] lines = ((TextView) root.findViewById(R.id.users)).getText().toString().split("\n");
        assertEquals(3, lines.length);
        assertTrue(km(lines[0]) <= km(lines[1]) && km(lines[1]) <= km(lines[2]));
        assertTrue(((TextView) root.findViewById(R.id.domains)).length() > 0);
        // The daily button reloads the chart with different figures, which replace the text.
        root.findViewById(R.id.daily).performClick();
        settle();
        assertNotEquals(String.join("\n", lines), ((TextView) root.findViewById(R.id.users)).getText().toString());
    }

    private static float km(String line) {
        // The greedy .* runs to the last ': ', so a name containing a colon still parses: 'A: B:
        // 12.5 km' gives 12.5.
        return Float.parseFloat(line.replaceAll(".*: (.*) km", "$1"));
    }

    @Test
    public void failedRequestsShowToasts() throws Exception {
        // config is a private static Properties, and editing it changes the root that every later
        // request reads.
        Field field = EsupFactory.class.getDeclaredField("config");
        field.setAccessible(true);
        // Called once so the factory has read its settings before the field is fetched.
        EsupFactory.getConfigString("setting.root.tracking");
        Properties config = (Properties) field.get(null);
        String root = config.getProperty("setting.root.tracking");
        // Points tracking requests at a /none/ path that the stub does not serve, so every
        // tracking call fails.
        config.setProperty("setting.root.tracking", root.replace("/tracking/", "/none/"));
        try {
            // Each panel's failure shows its own toast, and no locations are forwarded.
            tracking();
            assertEquals("خطا در دریافت موقعیت‌ها", ShadowToast.getTextOfLatestToast());
            assertTrue(shown.isEmpty());
            host(new TrackingChartFragment());
            assertEquals("خطا در دریافت مسافت‌ها", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even when an assertion fails, because config is shared with later tests.
            config.setProperty("setting.root.tracking", root);
        }
    }

    @Test
    public void pickedDateAndTimeSetTheHistoryRange() {
        // The zone is fixed, with a half-hour offset, before the fragment is made, so picked times
        // convert the same way wherever the tests run.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:30"));
        tracking();
        TrackingHistoryFragment f = host(new TrackingHistoryFragment());
        // Picks the location with topic loc/dev-101 from the first list shown.
        for (TrackingLocation location : shown.get(0))
            if (location.getTopic().equals("loc/dev-101")) f.setLocation(location);
        settle();
        // Three points fall in the default range for that device.
        assertEquals("3", ((TextView) f.getView().findViewById(R.id.count)).getText().toString());

        f.getView().findViewById(R.id.from).performClick();
        settle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The picker is the newest fragment in the activity's manager.
        DialogFragmentWindow dialog = (DialogFragmentWindow) fragments.get(fragments.size() - 1);
        View picker = dialog.getView();
        ((NumberPicker) picker.findViewById(R.id.hour)).setValue(14);
        ((NumberPicker) picker.findViewById(R.id.minute)).setValue(5);
        // The time is confirmed before the date, and set_date closes the picker.
        picker.findViewById(R.id.set_time).performClick();
        ((NumberPicker) picker.findViewById(R.id.year)).setValue(1403);
        ((NumberPicker) picker.findViewById(R.id.month)).setValue(5);
        ((NumberPicker) picker.findViewById(R.id.day)).setValue(7);
        picker.findViewById(R.id.set_date).performClick();
        settle();

        // GregorianCalendar months are zero-based, while the picker's Jalali month 5 is one-based.
        // The label shows the Jalali date without padding and the time as HH:mm.
        assertEquals(new GregorianCalendar(2024, 6, 28, 14, 5).getTime(), f.from);
        assertEquals("1403/5/7", f.fromDate.getText().toString());
        assertEquals("14:05", f.fromTime.getText().toString());
        assertNull(dialog.getDialog());
        // The wider range now holds five points.
        assertEquals("5", ((TextView) f.getView().findViewById(R.id.count)).getText().toString());

        // A zone named without a GMT offset, and one with daylight time from March 21 to
        // September 21: the picked time and date are read as the clock shows them on that date.
        for (TimeZone local : new TimeZone[]{TimeZone.getTimeZone("UTC"), new SimpleTimeZone(12600000, "Summer",
                Calendar.MARCH, 21, 0, 0, Calendar.SEPTEMBER, 21, 0, 0)}) {
            // SimpleTimeZone's raw offset of 12,600,000 ms is 3.5 hours, the same as GMT+03:30
            // outside its daylight period.
            TimeZone.setDefault(local);
            // A null date keeps the current date and changes only the time, and true targets the
            // from end, as f.from shows.
            f.setDateTime(null, "10:15", true);
            assertEquals(new GregorianCalendar(2024, 6, 28, 10, 15).getTime(), f.from);
            // A null time keeps the time already set and changes only the date.
            f.setDateTime("1403/10/10", null, true);
            assertEquals(new GregorianCalendar(2024, 11, 30, 10, 15).getTime(), f.from);
            // Resets the date so the next zone starts from the same day.
            f.setDateTime("1403/5/7", null, true);
        }
    }
}
