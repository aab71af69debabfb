/*
 * Shows the list of tracked locations with a sort spinner and a count, on top of the generic
 * TrackingBaseFragment. The spinner and the adapter's history buttons report to a Listener that
 * extends the base listener. List selection changes go to the base class through
 * onRecyclerSelectionChanged.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.map.R;
import com.garmeria.map.adapter.TrackingLocationsAdapter;

import java.util.List;

public class TrackingLocationsFragment extends TrackingBaseFragment<TrackingLocation, TrackingLocationsAdapter.TrackingLocationViewHolder> {

    Spinner sort;
    TextView count;

    /**
     * Last sort position reported; starts at 0.
     */
    int sortType;
    protected Listener listener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Sets the inherited adapter field; onViewCreated later attaches this class's listener to
        // it.
        adapter = new TrackingLocationsAdapter();

        View root = inflater.inflate(R.layout.fragment_map_tracking_locations, container, false);

        sort = root.findViewById(R.id.sort);
        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only a change of position is reported, so the spinner's first selection of
                // position 0 and repeated picks of the same item send nothing.
                if (sortType != pos) {
                    sortType = pos;
                    if (listener != null)
                        listener.onSortChanged(pos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        count = root.findViewById(R.id.count);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // After the base setup, the adapter listener is attached; history and path buttons go to
        // the host, and selection changes go to the base class.
        super.onViewCreated(view, savedInstanceState);
        ((TrackingLocationsAdapter)adapter).setListener(new TrackingLocationsAdapter.Listener() {
            @Override
            public void onHistoryClicked(TrackingLocation item) {
                if (listener != null) listener.onHistoryRequested(item);
            }

            @Override
            public void onHistoryPathClicked(TrackingLocation item) {
                if (listener != null) listener.onHistoryPathRequested(item);
            }

            @Override
            public void onSelectionChanged(List<TrackingLocation> oldItems, List<TrackingLocation> newItems) {
                onRecyclerSelectionChanged(newItems);
            }
        });
    }

    @Override
    public void refresh(List<TrackingLocation> items, List<TrackingLocation> selectedItems) {
        super.refresh(items, selectedItems);
        // After the base refresh, the count follows the adapter's item count; it is skipped before
        // the view is created.
        if (count != null) count.setText(String.valueOf(adapter.getItemCount()));
    }

    /**
     * The listener is stored twice: the base class keeps it for its own events, and this field
     * keeps the subtype for sort and history calls.
     */
    public void setListener(Listener listener) {
        super.setListener(listener);

        this.listener = listener;
    }

    public interface Listener extends TrackingBaseFragment.Listener<TrackingLocation> {

        void onSortChanged(int sortType);

        void onHistoryRequested(TrackingLocation item);

        void onHistoryPathRequested(TrackingLocation item);
    }
}
