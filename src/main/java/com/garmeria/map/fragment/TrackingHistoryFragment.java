/*
 * Shows the location records of one tracked user within an editable time window. The host passes a
 * TrackingLocation through setLocation and a Listener through setListener. load runs from both
 * setLocation and onCreateView, and it only does its work once both the view and the location
 * exist. It sets the window around the location's creation time and calls reload, which refreshes
 * the date labels, cancels any running request and starts a GetLocationsTask whose result fills
 * the list and the count. The from and to bounds are shared by updateUI, the date-time picker and
 * setDateTime, and each change to them goes through reload.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeria.common.JalaliCalendar;
import com.garmeria.datepicker2.DialogFragmentWindow;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.adapter.TrackingHistoryAdapter;
import com.garmeria.map.task.GetLocationsTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackingHistoryFragment extends BaseFragment {

    /**
     * Receives close, item-click and loaded events; each call is skipped while this is null.
     */
    Listener                 listener;
    View                     root;
    /**
     * The request in flight, kept so reload can cancel it before starting another.
     */
    AsyncTask                task;

    TrackingHistoryAdapter adapter;
    TrackingLocation       location;
    /**
     * Window bounds sent with each request and shown in the four labels; a null bound shows as
     * empty text.
     */
    Date                     from, to;
    String                   topic;
    /**
     * Looked up in load, so they stay null until both the view and the location exist, and
     * updateUI skips them until then.
     */
    TextView                 fromDate, fromTime, toDate, toTime;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in a field because load, reload and update later look up child views through it.
        root = inflater.inflate(R.layout.fragment_map_tracking_history, container, false);

        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (listener != null)
                listener.onClose();
        });

        adapter = new TrackingHistoryAdapter();
        // Selection changes are ignored; only item clicks are passed on to the host.
        adapter.setListener(new TrackingHistoryAdapter.Listener() {
            @Override
            public void onSelectionChanged(List<TrackingLocation> oldItems, List<TrackingLocation> newItems) {
            }

            @Override
            public void onItemClick(TrackingLocation item) {
                if (listener != null) listener.onItemClick(item);
            }
        });

        RecyclerView recyclerView = root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Covers the case where setLocation ran before the view existed.
        load();
        return root;
    }

    protected void load() {
        // Returns quietly when the view or the location is missing; the other call path runs load
        // again once both are set.
        if (root == null || location == null) return;

        // The topic is what GetLocationsTask is queried with, and it stays fixed until the next
        // load.
        topic = location.getTopic();
        TextView name = root.findViewById(R.id.name);
        name.setText(location.getUserFullName2());

        fromDate = root.findViewById(R.id.from_date);
        fromTime = root.findViewById(R.id.from_time);
        toDate = root.findViewById(R.id.to_date);
        toTime = root.findViewById(R.id.to_time);
        // Both rows open the same picker; the flag says which bound it edits.
        root.findViewById(R.id.from).setOnClickListener(v -> getDateTime(true));
        root.findViewById(R.id.to).setOnClickListener(v -> getDateTime(false));

        // The default window runs from one hour before the creation time to one millisecond after
        // it, so a location created at 10:30 gives 09:30:00.000 to 10:30:00.001.
        Calendar cal = Calendar.getInstance();
        cal.setTime(location.getCreationDateTime());
        cal.add(Calendar.HOUR, -1);
        from = cal.getTime();
        cal.setTime(location.getCreationDateTime());
        cal.add(Calendar.MILLISECOND, 1);
        to = cal.getTime();
        reload();
    }

    protected void reload() {
        updateUI();

        // Cancelling the older request keeps a late answer for an earlier window from overwriting
        // the list.
        if (task != null) task.cancel(true);
        ProgressBar progress = root.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        // cookie, user and permissions are inherited from BaseFragment.
        task = new GetLocationsTask(cookie, user, permissions, topic, from, to, (items, code) -> {
            // A null context means the fragment has been detached, so no view or toast is touched.
            if (getContext() == null) return;
            progress.setVisibility(View.GONE);
            // A null result is treated as failure and leaves the current list as it was.
            if (items != null) {
                update(items);
                if (listener != null)
                    listener.onHistoryLoaded(items);
            }
            else
                Toast.makeText(getContext(), "خطا در دریافت سوابق", Toast.LENGTH_SHORT).show();
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void update(List<TrackingLocation> items) {
        if (root != null) {
            TextView count = root.findViewById(R.id.count);
            // A null list shows a count of zero; the adapter receives the same null.
            count.setText(String.valueOf(items == null ? 0 : items.size()));
        }
        adapter.setItems(items, null);
    }

    protected void updateUI() {
        // Dates are shown in the Jalali calendar and times from the device clock, both with US
        // digits; the month is printed one higher than the value returned.
        JalaliCalendar.YearMonthDate jFrom = from == null ? null : JalaliCalendar.gregorianToJalali(from);
        JalaliCalendar.YearMonthDate jTo = to == null ? null : JalaliCalendar.gregorianToJalali(to);
        if (fromDate != null) fromDate.setText(from == null ? "" : String.format(Locale.US, "%d/%d/%d", jFrom.getYear(), jFrom.getMonth() + 1, jFrom.getDate()));
        if (fromTime != null) fromTime.setText(from == null ? "" : new SimpleDateFormat("HH:mm", Locale.US).format(from));
        if (toDate != null) toDate.setText(to == null ? "": String.format(Locale.US, "%d/%d/%d", jTo.getYear(), jTo.getMonth() + 1, jTo.getDate()));
        if (toTime != null) toTime.setText(to == null ? "" : new SimpleDateFormat("HH:mm", Locale.US).format(to));
    }

    /**
     * Opens the picker preset to the bound being edited. Picking a time applies it and leaves the
     * dialog open, while picking a date applies it and closes the dialog. Each pick calls
     * setDateTime with only the part that was chosen.
     */
    protected void getDateTime(boolean isFrom) {
        DialogFragmentWindow dlg = new DialogFragmentWindow();
        Bundle args = new Bundle();
        args.putSerializable("arg.initial.date.time", isFrom ? from : to);
        dlg.setArguments(args);
        dlg.setCallbacks(time -> setDateTime(null, time, isFrom),
                         date -> { setDateTime(date, null, isFrom);
                                   dlg.dismiss(); });
        dlg.show(getFragmentManager(), null);
    }

    /**
     * One of jalaliDate or time is non-null; the missing part comes from the current bound. The
     * result is built as local text and parsed back in the device's time zone, which gives the
     * offset of the chosen date.
     */
    protected void setDateTime(String jalaliDate, String time, boolean isFrom) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // A bound that is still null makes format throw, and the catch below turns that into
            // no change.
            final String date = dateFormat.format(jalaliDate != null ? new JalaliCalendar().getGregorianDate(jalaliDate) : isFrom ? from : to);

            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            // The picked time is HH:mm, and seconds and milliseconds are set to zero. For example,
            // 14:05 becomes 14:05:00.000.
            final String t = timeFormat.format(time != null ? timeFormat.parse(time + ":00.000") : isFrom ? from : to);

            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            Date dateTime = dateFormat.parse(date + " " + t);
            // Only the edited bound changes; reload then refreshes the labels and fetches the new
            // window.
            if (isFrom) from = dateTime; else to = dateTime;
            reload();
        }
        catch (Exception e) {
            // A failed parse or conversion only prints the trace; the bound stays unchanged and
            // reload does not run.
            e.printStackTrace();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * May be called before or after the view exists; a second call restarts the window from the
     * new location's creation time.
     */
    public void setLocation(TrackingLocation location) {
        this.location = location;

        load();
    }


    /**
     * Implemented by the host to close the panel, receive each loaded list and react to a tapped
     * record.
     */
    public interface Listener {
        void onClose();

        void onHistoryLoaded(List<TrackingLocation> items);

        void onItemClick(TrackingLocation item);
    }
}
