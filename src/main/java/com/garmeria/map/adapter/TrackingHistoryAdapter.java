/*
 * Lists recorded locations, one row per location showing its time as a Jalali date and clock time;
 * a click passes the location to the listener, if one is set.
 */
package com.garmeria.map.adapter;

import com.garmeria.esupcommon.contracts.TrackingLocation;

import java.util.List;

/**
 * The recorded locations of a range, one row with its time each.
 */
public class TrackingHistoryAdapter extends TrackingBaseAdapter.TextAdapter<TrackingLocation> {

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    String text(TrackingLocation item) {
        // Only the creation time is shown, formatted by TrackingBaseAdapter.format.
        return format(item.getCreationDateTime());
    }

    @Override
    void onClick(TrackingLocation item) {
        if (listener != null) listener.onItemClick(item);
    }

    public interface Listener {
        void onSelectionChanged(List<TrackingLocation> oldItems, List<TrackingLocation> newItems);

        void onItemClick(TrackingLocation item);
    }
}
