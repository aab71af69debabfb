/*
 * Reuses the shared list layout with add and paging hidden, keeping the query box, search and
 * close. Search trims the query, refuses an empty one with a toast and runs SearchTask; a result
 * lists each hit's title, and a tapped row hands the hit at that position to the listener. Each
 * result replaces both the adapter and the click handler.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garmeria.esupcommon.contracts.ClsElastic;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.task.SearchTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A query to the search server and its results by title.
 */
public class SearchFragment extends BaseFragment {

    /**
     * Neither close nor a row tap checks it for null.
     */
    protected SearchListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map_list, container, false);
        for (int id : new int[]{R.id.add, R.id.prev, R.id.next}) {
            root.findViewById(id).setVisibility(View.GONE);
        }
        root.findViewById(R.id.close).setOnClickListener(v -> listener.onClose());

        EditText query = root.findViewById(R.id.query);
        ListView list = root.findViewById(R.id.list);
        root.findViewById(R.id.search).setOnClickListener(v -> {
            // After trimming, a query of only spaces counts as empty and is refused.
            String text = query.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(getContext(), "عبارت جستجو را وارد کنید", Toast.LENGTH_SHORT).show();
                return;
            }
            new SearchTask(cookie, text, (result, state) -> {
                // A reply that arrives after the fragment is detached is dropped.
                if (getContext() == null) return;
                if (result == null) {
                    Toast.makeText(getContext(), "خطا در جستجو", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Titles follow hit order, so a row's position is also its hit's index in
                // getHits().
                List<String> titles = new ArrayList<>();
                for (ClsElastic.ClsA hit : result.getHits()) {
                    titles.add(hit.getTitle());
                }
                list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
                // The handler uses the result it was built with, so a tap maps to the list on
                // screen.
                list.setOnItemClickListener((parent, view, position, id) -> listener.onItemClick(result.getHits().get(position)));
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        return root;
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    public interface SearchListener {
        void onClose();

        void onItemClick(ClsElastic.ClsA item);
    }
}
