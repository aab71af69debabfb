/*
 * Shows one row per tracked location, with its name, its time and two buttons, and keeps at most
 * one row selected. A row click swaps the selection, redraws every row so the highlight moves,
 * then reports the old and new selections. The history and path buttons report their row's item.
 * Each listener call is skipped while no listener is set.
 */
package com.garmeria.map.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.map.R;

import java.util.Collections;
import java.util.List;

/**
 * The latest location of each tracked user: name, time, history and path buttons. A click on a
 * row makes it the one selected row.
 */
public class TrackingLocationsAdapter extends TrackingBaseAdapter<TrackingLocation, TrackingLocationsAdapter.TrackingLocationViewHolder> {

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public TrackingLocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackingLocationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tracking_location, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackingLocationViewHolder holder, int position) {
        TrackingLocation item = items.get(position);
        holder.name.setText(item.getUserFullName2());
        holder.time.setText(format(item.getCreationDateTime()));
        // A row is highlighted through its activated state when its item is in the selection.
        holder.itemView.setActivated(selected.contains(item));
        holder.itemView.setOnClickListener(v -> {
            // The previous list is kept for the listener; with A selected, clicking B reports
            // ([A], [B]), and clicking A again reports ([A], [A]).
            List<TrackingLocation> old = selected;
            // singletonList is immutable, so a later selection replaces the list instead of
            // changing it.
            selected = Collections.singletonList(item);
            notifyDataSetChanged();
            if (listener != null) listener.onSelectionChanged(old, selected);
        });
        holder.history.setOnClickListener(v -> {
            if (listener != null) listener.onHistoryClicked(item);
        });
        holder.path.setOnClickListener(v -> {
            if (listener != null) listener.onHistoryPathClicked(item);
        });
    }

    public static class TrackingLocationViewHolder extends RecyclerView.ViewHolder {
        TextView name, time;
        View history, path;

        TrackingLocationViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder and reused across binds.
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
            history = itemView.findViewById(R.id.history);
            path = itemView.findViewById(R.id.path);
        }
    }

    public interface Listener {
        void onSelectionChanged(List<TrackingLocation> oldItems, List<TrackingLocation> newItems);

        void onHistoryClicked(TrackingLocation item);

        void onHistoryPathClicked(TrackingLocation item);
    }
}
