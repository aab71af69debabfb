/*
 * Robolectric tests for DataGridAdapter, covering row binding from a small Row bean, column
 * replacement, and click versus long press, plus one check of EsupFactory's setting lookup. bind()
 * attaches an adapter to a RecyclerView, forces a measure and layout so view holders exist, and
 * returns the holder at a given position. Cells are found by view tags equal to the column or
 * property names. The enum test queues AsyncTask work on a paused executor, runs it after binding,
 * and then idles the main looper so results posted back are applied before the assertions.
 */
package com.garmeria.esupcommon.views;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataGridAdapterTest {

    /**
     * Its field names are the tags the tests look up, "Name" and "EumStatus", so renaming a field
     * changes which cell the tests find.
     */
    public static class Row {
        private String Name;
        private String EumStatus;

        public Row(String name, String status) {
            Name = name;
            EumStatus = status;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public String getEumStatus() {
            return EumStatus;
        }

        public void setEumStatus(String eumStatus) {
            EumStatus = eumStatus;
        }
    }

    private RecyclerView.ViewHolder bind(DataGridAdapter<Row> adapter, int position) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        // The unspecified measure followed by a fixed 1000 by 1000 layout makes the layout manager
        // create and bind holders; without the layout pass, findViewHolderForAdapterPosition
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void settingsAreReadWithTheirDefaults() {
        // The map root is expected to point at the local server used by these tests; the next line
        // shows that a missing key returns the fallback passed in.
        assertTrue(EsupFactory.getConfigString("setting.root.map").startsWith("http://127.0.0.1:"));
        assertEquals("fallback", EsupFactory.getConfigString("setting.missing", "fallback"));
    }

    @Test
    public void rowsBindTextAndEnumColumnsAndReportClicks() {
        StubServer.start();
        PausedExecutorService executor = new PausedExecutorService();
        // AsyncTasks started during binding are queued on this executor instead of running, so the
        // test decides when they run.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        DataGridAdapter<Row> adapter = new DataGridAdapter<>(RuntimeEnvironment.getApplication(), null, Row.class, null);
        adapter.addItems(Arrays.asList(new Row("a", "1"), new Row("b", "2")));
        final List<Row> clicked = new ArrayList<>();
        adapter.setDataGridListener(new DataGridAdapter.DataGridListener<Row>() {
            @Override
            public void onItemClick(Row item) {
                clicked.add(item);
            }

            @Override
            public void onItemLongClick(Row item) {
            }
        });

        // Binds position 1, the second row, named "b".
        RecyclerView.ViewHolder holder = bind(adapter, 1);
        // The queued tasks run first; their results are posted to the main looper, so the idle
        // that follows is what delivers them to the row.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
        LinearLayout row = (LinearLayout) holder.itemView;
        assertEquals("b", ((TextView) row.findViewWithTag("Name")).getText().toString());
        Spinner status = row.findViewWithTag("EumStatus");
        // The status text "2" is expected to select the enum entry whose id is 2.
        assertEquals(2, ((com.garmeria.esupcommon.contracts.Enum) status.getSelectedItem()).getId());

        // Clicking the Name cell is expected to report that row's item, checked as the first
        // recorded click.
        row.findViewWithTag("Name").performClick();
        assertEquals("b", clicked.get(0).getName());
    }

    @Test
    public void setColumnsReplacesTheColumns() {
        DataGridAdapter<Row> adapter = new DataGridAdapter<>(RuntimeEnvironment.getApplication(), null, Row.class, null);
        adapter.addItems(Arrays.asList(new Row("a", "1")));
        // "index" is not a Row property; it is a column whose cell text the adapter computes.
        adapter.setColumns(Arrays.asList(new DataGridColumn("index", "#", 40), new DataGridColumn("Name", "Name", 80)));
        LinearLayout row = (LinearLayout) bind(adapter, 0).itemView;
        // Exactly two cells remain, so setColumns replaces the earlier columns rather than adding
        // to them.
        assertEquals(2, row.getChildCount());
        // Position 0 shows "1", so the index column counts from one.
        assertEquals("1", ((TextView) row.findViewWithTag("index")).getText().toString());
        assertEquals("a", ((TextView) row.findViewWithTag("Name")).getText().toString());
    }

    @Test
    public void aLongPressOnARowIsNotAlsoAClick() {
        // Here the column list is passed to the constructor as the fourth argument instead of
        // through setColumns.
        DataGridAdapter<Row> adapter = new DataGridAdapter<>(RuntimeEnvironment.getApplication(), null, Row.class, Arrays.asList(new DataGridColumn("Name", "Name", 80)));
        adapter.addItems(Arrays.asList(new Row("a", "1")));
        final List<String> events = new ArrayList<>();
        adapter.setDataGridListener(new DataGridAdapter.DataGridListener<Row>() {
            @Override
            public void onItemClick(Row item) {
                events.add("click");
            }

            @Override
            public void onItemLongClick(Row item) {
                events.add("long click");
            }
        });
        // The list is made the content of a real activity and the looper is idled, so the row
        // views are attached and laid out before touches are sent.
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(getMainLooper()).idle();

        View name = list.findViewHolderForAdapterPosition(0).itemView.findViewWithTag("Name");
        // Finger down at (1, 1) with event times of 0.
        name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Moves the clock 100 ms past the long-press timeout, so the pending long press fires
        // while the finger is still down.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The matching up event comes after the long press; the expected events hold only "long
        // click", so this release must not also count as a click.
        name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("long click"), events);
    }
}
