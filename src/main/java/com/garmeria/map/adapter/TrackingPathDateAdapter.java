/*
 * Lists day texts, one row each, and passes a clicked day to the listener when one is set; the
 * paths themselves are not held here.
 */
package com.garmeria.map.adapter;

import com.garmeria.esupcommon.contracts.TrackingPath;

import java.util.List;

/**
 * The days that have paths, as yyyy-MM-dd texts; a click gives the day.
 */
public class TrackingPathDateAdapter extends TrackingBaseAdapter.TextAdapter<String> {

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    String text(String item) {
        // Rows show the day text exactly as supplied, without formatting.
        return item;
    }

    @Override
    void onClick(String item) {
        if (listener != null) listener.onItemClick(item);
    }

    public interface Listener {
        void onSelectionChanged(List<TrackingPath> oldItems, List<TrackingPath> newItems);

        void onItemClick(String date);
    }
}
