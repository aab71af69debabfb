/*
 * Loads the layers named by the id list in the arguments and shows each as a row with a checkbox,
 * options, clear cache and, when the layer allows edit, an edit button. The switched-on state is
 * one set of layer ids shared by the rows and setSelection; every change to it runs refresh, which
 * redraws the rows and reports the matching nodes to the listener. The listener must be set before
 * the load returns, since the load callback calls onLoadingCompleted.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapService_GetLayerListResult;
import com.garmeria.map.task.GetLayerListTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The layers the user may see, each with on/off, options, clear cache and, where the layer allows
 * it, edit. Layers are switched on by id.
 */
public class LayersFragment extends BaseFragment {

    protected LayersListener listener;
    protected ArrayAdapter<MapLayerNode> adapter;
    /**
     * Ids whose layer has not loaded yet are kept; once the layer loads, its row shows checked,
     * but the listener hears of it only at the next refresh, as loading does not call refresh.
     */
    protected Set<Integer> selection = new HashSet<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map_list, container, false);
        // Only the list and close of the shared list layout are used here.
        for (int id : new int[]{R.id.query, R.id.search, R.id.add, R.id.prev, R.id.next}) {
            root.findViewById(id).setVisibility(View.GONE);
        }
        root.findViewById(R.id.close).setOnClickListener(v -> listener.onClose());

        // Resource 0 is passed because getView inflates its own row layout instead.
        adapter = new ArrayAdapter<MapLayerNode>(inflater.getContext(), 0) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View row, @NonNull ViewGroup parent) {
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.fragment_map_layers_item, parent, false);
                }
                MapLayerNode node = getItem(position);
                int id = node.getLayer().getID();

                CheckBox on = row.findViewById(R.id.on);
                // Cleared first, or setChecked on a recycled row would fire the old row's
                // listener, change the selection and call refresh from inside getView.
                on.setOnCheckedChangeListener(null);
                on.setText(node.getLayer().getFarsiName());
                // With selection {5, 9}, layer 9's row shows checked and layer 7's unchecked.
                on.setChecked(selection.contains(id));
                on.setOnCheckedChangeListener((button, checked) -> {
                    if (checked) {
                        selection.add(id);
                    } else {
                        selection.remove(id);
                    }
                    refresh();
                });

                row.findViewById(R.id.options).setOnClickListener(v -> listener.onOptions(node));
                row.findViewById(R.id.clear_cache).setOnClickListener(v -> listener.onClearCache(node));
                View edit = row.findViewById(R.id.edit);
                // Set both ways, since a recycled row may come from a layer that allowed edit.
                edit.setVisibility(node.getLayer().isAllowEdit() ? View.VISIBLE : View.GONE);
                edit.setOnClickListener(v -> listener.onEdit(node));
                return row;
            }
        };
        ((ListView) root.findViewById(R.id.list)).setAdapter(adapter);

        // onLoadingCompleted runs after success and failure alike.
        new GetLayerListTask(cookie, getArguments().getString("arg.id.list"), (layers, state) -> {
            if (layers == null) {
                Toast.makeText(inflater.getContext(), "خطا در دریافت لایه‌ها", Toast.LENGTH_SHORT).show();
            } else {
                for (MapService_GetLayerListResult layer : layers) {
                    adapter.add(new MapLayerNode(layer));
                }
            }
            listener.onLoadingCompleted();
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return root;
    }

    /**
     * Switches on exactly the layers of these ids.
     */
    public void setSelection(List<Integer> layerIds) {
        // Replaces rather than merges, and copies the list; duplicates collapse, so [3, 3, 8]
        // leaves {3, 8}.
        selection = new HashSet<>(layerIds);
        refresh();
    }

    /**
     * Needs the adapter from onCreateView; the result may be empty and is still reported.
     */
    protected void refresh() {
        adapter.notifyDataSetChanged();
        List<MapLayerNode> nodes = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (selection.contains(adapter.getItem(i).getLayer().getID())) {
                nodes.add(adapter.getItem(i));
            }
        }
        listener.onRefresh(nodes);
    }

    public void setLayersListener(LayersListener listener) {
        this.listener = listener;
    }

    public interface LayersListener {
        void onLoadingCompleted();

        void onClose();

        /**
         * Gives the layers switched on, in list order.
         */
        void onRefresh(List<MapLayerNode> nodes);

        void onClearCache(MapLayerNode node);

        void onOptions(MapLayerNode node);

        void onEdit(MapLayerNode node);
    }
}
