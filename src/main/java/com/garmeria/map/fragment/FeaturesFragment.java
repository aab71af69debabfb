/*
 * Shows one page of a layer's features at a time in a grid: the node and an array of WKT strings
 * come from the arguments, each layer header gives both a header title and a grid column, and load
 * asks GetExtendedPropTask for a page number. The page shown and the number of rows it came back
 * with drive the prev and next buttons. Clicks go to the listener, which needs setting before rows
 * appear.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.esupcommon.views.DataGridAdapter;
import com.garmeria.esupcommon.views.DataGridColumn;
import com.garmeria.map.R;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.clsF;
import com.garmeria.map.task.GetExtendedPropTask;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A layer's features in pages, a column per field header. A click shows a feature, a long click
 * edits it.
 */
public class FeaturesFragment extends BaseFragment {

    protected MapLayerNode node;
    /**
     * Passed unchanged to every page request.
     */
    protected String[] wktArray;
    /**
     * Index of the page on screen; along with count, it changes only after a page arrives.
     */
    protected int page;
    protected int count;
    protected DataGridAdapter<clsF> adapter;
    protected FeaturesListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        node = new Gson().fromJson(getArguments().getString("arg.node"), MapLayerNode.class);
        wktArray = getArguments().getStringArray("arg.wkt.array");

        View root = inflater.inflate(R.layout.fragment_map_features, container, false);
        LinearLayout header = root.findViewById(R.id.header);
        List<DataGridColumn> columns = new ArrayList<>();
        for (LayerExtendFieldHeader h : node.getLayerHeaders()) {
            columns.add(new DataGridColumn(h.getFieldName(), h.getTitle(), h.getWidth()));
            TextView title = new TextView(inflater.getContext());
            title.setText(h.getTitle());
            title.setGravity(Gravity.CENTER);
            // The title and the column get the same width value, the title's through
            // Utils.dip2pix, so both use one width setting.
            header.addView(title, Utils.dip2pix(inflater.getContext(), h.getWidth()), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        adapter = new DataGridAdapter<>(inflater.getContext(), cookie, clsF.class, columns);
        adapter.setDataGridListener(new DataGridAdapter.DataGridListener<clsF>() {
            @Override
            public void onItemClick(clsF item) {
                listener.onFeatureShow(item);
            }

            @Override
            public void onItemLongClick(clsF item) {
                listener.onFeatureEdit(item);
            }
        });
        RecyclerView recycler = root.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recycler.setAdapter(adapter);

        // Next only follows a full page.
        root.findViewById(R.id.prev).setOnClickListener(v -> {
            if (page > 0) load(page - 1);
        });
        root.findViewById(R.id.next).setOnClickListener(v -> {
            // For a page size of 20, a page of 20 rows allows next and a page of 7 does not; if
            // the last page is exactly full, next fetches an empty page, which then shows with
            // count 0 and leaves only prev.
            if (count == GetExtendedPropTask.pageSize) load(page + 1);
        });
        load(0);

        return root;
    }

    protected void load(int p) {
        new GetExtendedPropTask(cookie, user, permissions, node, wktArray, p, (items, state) -> {
            // A reply that arrives after the fragment is detached is dropped.
            if (getContext() == null) return;
            // On failure, page, count and rows stay as they were, so the buttons keep acting on
            // the page still shown.
            if (items == null) {
                Toast.makeText(getContext(), "خطا در دریافت عوارض", Toast.LENGTH_SHORT).show();
                return;
            }
            page = p;
            count = items.length;
            // A page replaces the grid's rows rather than adding to them.
            adapter.clearItems();
            adapter.addItems(Arrays.asList(items));
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setFeaturesListener(FeaturesListener listener) {
        this.listener = listener;
    }

    public interface FeaturesListener {
        void onFeatureShow(clsF feature);

        void onFeatureEdit(clsF feature);
    }
}
