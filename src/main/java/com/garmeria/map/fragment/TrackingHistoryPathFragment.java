/*
 * Lists, for one tracked user, the days that have recorded paths within a ten-day window, and
 * hands the paths of a tapped day to the host. It reuses the parent's layout, load flow and date
 * labels, but declares its own listener and adapter, which hide the parent's fields of the same
 * names. Because load and reload are overridden, the parent's onCreateView and setLocation end up
 * starting a GetUserPathTask. Its result is kept in trackingPaths and turned into a sorted list of
 * day strings.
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

import com.garmeria.common.DateUtil;
import com.garmeria.esupcommon.contracts.TrackingPath;
import com.garmeria.map.R;
import com.garmeria.map.Utils;
import com.garmeria.map.adapter.TrackingPathDateAdapter;
import com.garmeria.map.task.GetUserPathTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TrackingHistoryPathFragment extends TrackingHistoryFragment {

    /**
     * Hides the parent's listener; only this one receives events, through the overloaded
     * setListener below.
     */
    Listener                                 listener;
    private List<TrackingPath> trackingPaths;
    private TrackingPathDateAdapter          adapter;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent call inflates the layout and runs load, which may already start a request.
        // The handlers below then replace the parent's close handler and adapter on the same
        // views.
        super.onCreateView(inflater, container, savedInstanceState);

        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (listener != null)
                listener.onClose();
        });

        adapter = new TrackingPathDateAdapter();
        adapter.setListener(new TrackingPathDateAdapter.Listener() {
            @Override
            public void onSelectionChanged(List<TrackingPath> oldItems, List<TrackingPath> newItems) {}

            @Override
            public void onItemClick(String date) {
                // Looks up paths in the list kept from the response whose days are listed.
                if (listener != null)
                    listener.onItemClick(Utils.findTrackingPathIterator(date, trackingPaths));
            }
        });

        RecyclerView recyclerView = root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    protected void load() {
        // The parent's load sets the one-hour window and calls the overridden reload, so one
        // request starts with that window; the reload below then cancels it.
        super.load();
        if (root == null || location == null) return;

        Calendar cal = Calendar.getInstance();
        // from takes the current time and to the time ten days before it.
        from = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, -10);
        to = cal.getTime();
        reload();
    }

    @Override
    protected void reload() {
        updateUI();

        if (task != null) task.cancel(true);

        ProgressBar progress = root.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        task = new GetUserPathTask(cookie, location, permissions, from, to, (items, code) -> {
            // Stored before the context check, so it is kept even when detached; a failed or empty
            // answer lists no days, so the paths of the listed days stay.
            if (items != null && items.size() > 0)
                trackingPaths = items;
            if (getContext() == null) return;
            progress.setVisibility(View.GONE);
            if (items != null && items.size() > 0) {
                HashMap<String,String> dateHashSet = new HashMap<>();
                // Map keys collect each raw date once; the values are unused.
                for (int i = 0; i < items.size(); i++) {
                    dateHashSet.put(items.get(i).getDate(), "");
                }

                List<String> distinctDates = new ArrayList<>(dateHashSet.keySet());

                List<String> sortedDates = new ArrayList<>();
                for (int i = 0; i < distinctDates.size(); i++) {
                    // Each raw date is read as UTC and written as a local yyyy-MM-dd day, so the
                    // string sort below is also a chronological sort.
                    Date date = DateUtil.fromUtc(distinctDates.get(i));
                    sortedDates.add(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
                }

                Collections.sort(sortedDates);

                distinctDates.clear();
                dateHashSet.clear();

                // The count shows the number of listed days, not the number of paths.
                TextView count = root.findViewById(R.id.count);
                count.setText(String.valueOf(sortedDates.size()));

                adapter.setItems(sortedDates, null);
                if (listener != null)
                    listener.onHistoryPathLoaded(items);
            } else
                Toast.makeText(getContext(), "خطا در دریافت خطوط", Toast.LENGTH_SHORT).show();
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onClose();

        void onHistoryPathLoaded(List<TrackingPath> paths);

        void onItemClick(List<TrackingPath> items);
    }
}
