/*
 * Shows one page of an account's places as a plain list of names, with prev and next buttons for
 * paging. load(p) runs a GetUserPlaceTask for page p, using the account id from the fragment
 * arguments. Only on success does it replace page, places and the adapter together, so a failed
 * load leaves the previous page on screen and page unchanged. Row clicks index into places, which
 * matches the adapter rows one to one, and the listener must be set before buttons or rows are
 * used.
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
import android.widget.ListView;
import android.widget.Toast;

import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.contract.UserPlace;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.GetUserPlaceTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's places in pages.
 */
public class UserPlacesFragment extends BaseFragment {

    protected UserPlacesListener listener;
    protected ListView list;
    /**
     * Starts empty rather than null, so the length check on the next button works before the first
     * load finishes.
     */
    protected UserPlace[] places = new UserPlace[0];
    /**
     * Index of the page on screen; it changes only after a load succeeds, so prev and next step
     * from the page actually displayed.
     */
    protected int page;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map_list, container, false);
        // The shared list layout has a query field and search button; this screen hides both.
        for (int id : new int[]{R.id.query, R.id.search}) {
            root.findViewById(id).setVisibility(View.GONE);
        }
        root.findViewById(R.id.add).setOnClickListener(v -> listener.onAddNewPlace());
        root.findViewById(R.id.close).setOnClickListener(v -> listener.onClose());
        // Next only follows a full page.
        root.findViewById(R.id.prev).setOnClickListener(v -> {
            // Example: on page 0 prev does nothing; on page 2 it loads page 1.
            if (page > 0) load(page - 1);
        });
        root.findViewById(R.id.next).setOnClickListener(v -> {
            if (places.length == BaseAsyncTask.pageSize) load(page + 1);
        });

        list = root.findViewById(R.id.list);
        // The position maps straight into places because the adapter rows are built from the same
        // items in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> listener.onItemClick(places[position]));
        load();
        return root;
    }

    /**
     * Loads the current page again.
     */
    public void load() {
        load(page);
    }

    protected void load(int p) {
        // The account id is read from the arguments again on every load, including reloads of the
        // current page.
        new GetUserPlaceTask(cookie, user, permissions, getArguments().getString("arg.account.id"), p, (items, state) -> {
            if (getContext() == null) return;
            if (items == null) {
                Toast.makeText(getContext(), "خطا در دریافت مکان‌ها", Toast.LENGTH_SHORT).show();
                return;
            }
            // Page, data and adapter are updated only here, after a successful load, so they
            // always describe the same page.
            page = p;
            places = items;
            List<String> names = new ArrayList<>();
            for (UserPlace place : items) {
                names.add(place.getName());
            }
            list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setUserPlacesListener(UserPlacesListener listener) {
        this.listener = listener;
    }

    public interface UserPlacesListener {
        void onClose();

        void onItemClick(UserPlace item);

        void onAddNewPlace();
    }
}
