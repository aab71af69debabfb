/*
 * Generic base for list screens: once the view exists it puts a vertical LinearLayoutManager and
 * the subclass's adapter on the recycler. It forwards new items and the selection to that adapter,
 * and passes selection changes on to an optional listener.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.adapter.TrackingBaseAdapter;

import java.util.List;

/**
 * A list in R.id.recycler of the subclass's layout, filled by the adapter the subclass creates in
 * onCreateView.
 */
public class TrackingBaseFragment<T, VH extends RecyclerView.ViewHolder> extends BaseFragment {

    protected TrackingBaseAdapter<T, VH> adapter;
    protected Listener<T> listener;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // onViewCreated follows onCreateView, so an adapter made there is already set; a null one
        // leaves the list empty.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Does nothing before onCreateView has made the adapter.
     */
    public void refresh(List<T> items, List<T> selected) {
        if (adapter != null) adapter.setItems(items, selected);
    }

    public void setListener(Listener<T> listener) {
        this.listener = listener;
    }

    protected void onRecyclerSelectionChanged(List<T> selected) {
        // With no listener set, the change is dropped.
        if (listener != null) listener.onSelectionChanged(selected);
    }

    public interface Listener<T> {
        void onSelectionChanged(List<T> selected);
    }
}
