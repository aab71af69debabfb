/*
 * Builds the tracking panel: it inflates the layout, nests a TrackingLocationsFragment for the
 * list and starts a GetLastLocationsTask on the thread pool. When the task succeeds, the list is
 * kept in locations and show() sorts it by sortType, then hands that same list to both the nested
 * list and the listener's onShowLocations. A sort change from the list stores the new type and
 * calls show() again, which reorders the already loaded list instead of fetching it again. Every
 * button, list event and load result goes through trackingListener, so setTrackingListener has to
 * be called before any of them can arrive.
 */
package com.garmeria.map.fragment;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.task.GetLastLocationsTask;

import java.util.Collections;
import java.util.List;

/**
 * The tracking panel: the latest location of each tracked user, sorted as the list's spinner says
 * (0 by name, 1 latest first), listed and handed to the map. Each showing reloads them.
 */
public class TrackingFragment extends BaseFragment {

    /**
     * Set through setTrackingListener; each close, chart, selection, history and show event is
     * forwarded to it.
     */
    TrackingListener trackingListener;
    TrackingLocationsFragment locationsFragment;
    /**
     * Null until the first successful load, and show() returns early while it is null; a sort
     * change before the data arrives therefore only records sortType.
     */
    List<TrackingLocation> locations;
    /**
     * 0 sorts by full name ascending; any other value sorts by creation time, newest first.
     */
    int sortType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map_tracking, container, false);
        root.findViewById(R.id.close).setOnClickListener(v -> trackingListener.onClose());
        root.findViewById(R.id.chart).setOnClickListener(v -> trackingListener.onDistanceChart());

        locationsFragment = new TrackingLocationsFragment();
        locationsFragment.setListener(new TrackingLocationsFragment.Listener() {
            @Override
            public void onSelectionChanged(List<TrackingLocation> selected) {
                // Only the first selected item is reported, and an empty selection is ignored.
                if (!selected.isEmpty()) trackingListener.onItemClick(selected.get(0));
            }

            @Override
            public void onSortChanged(int type) {
                sortType = type;
                show();
            }

            @Override
            public void onHistoryRequested(TrackingLocation item) {
                trackingListener.onHistoryRequested(item);
            }

            @Override
            public void onHistoryPathRequested(TrackingLocation item) {
                trackingListener.onHistoryPathRequested(item);
            }
        });
        // Replaces whatever is in the locations container, so a recreated view gets a fresh list
        // fragment rather than a second one.
        getChildFragmentManager().beginTransaction().replace(R.id.locations, locationsFragment).commit();
        // Each view creation starts again in name order.
        sortType = 0;

        new GetLastLocationsTask(cookie, user, permissions, (items, code) -> {
            // The task can finish after the fragment is detached; without a context, both the
            // toast and the update are skipped.
            if (getContext() == null) return;
            // A null result means the request failed; any locations shown earlier stay as they
            // were.
            if (items == null) {
                Toast.makeText(getContext(), "خطا در دریافت موقعیت‌ها", Toast.LENGTH_SHORT).show();
                return;
            }
            locations = items;
            show();
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return root;
    }

    void show() {
        if (locations == null) return;
        // Sorts in place, so the locations field itself is reordered. Example: names B then A with
        // type 0 become A, B; with type 1, times 10:00 then 11:00 become 11:00, 10:00.
        Collections.sort(locations, (a, b) -> sortType == 0
                ? a.getUserFullName2().compareTo(b.getUserFullName2())
                : b.getCreationDateTime().compareTo(a.getCreationDateTime()));
        // The list and the map receive the same list instance, both with null icons.
        locationsFragment.refresh(locations, null);
        trackingListener.onShowLocations(locations, null);
    }

    public void setTrackingListener(TrackingListener trackingListener) {
        this.trackingListener = trackingListener;
    }

    public interface TrackingListener {
        void onClose();

        void onItemClick(TrackingLocation item);

        void onShowLocations(List<TrackingLocation> locations, List<Drawable> icons);

        void onHistoryRequested(TrackingLocation location);

        void onHistoryPathRequested(TrackingLocation location);

        void onDistanceChart();
    }
}
