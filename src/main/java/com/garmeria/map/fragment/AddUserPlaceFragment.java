/*
 * Replaces the parent's form with one name field in the same layout and, on save, posts the place
 * from the arguments through the parent's save with the SaveUserPlace method. The parent's node,
 * feature and data arguments are never read.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garmeria.map.R;
import com.garmeria.map.contract.UserPlace;
import com.google.gson.Gson;

/**
 * Names the drawn place and saves it, with the feature form's layout and save.
 */
public class AddUserPlaceFragment extends FeatureFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The same place instance is changed on every save, so each retry sends it with the latest
        // typed name.
        UserPlace place = new Gson().fromJson(getArguments().getString("arg.user.place"), UserPlace.class);

        View root = inflater.inflate(R.layout.fragment_map_form, container, false);
        EditText name = new EditText(inflater.getContext());
        name.setHint(R.string.panel_place_name);
        ((LinearLayout) root.findViewById(R.id.fields)).addView(name);

        root.findViewById(R.id.save).setOnClickListener(v -> {
            place.setName(name.getText().toString());
            save("SaveUserPlace", place);
        });
        return root;
    }

    /**
     * Stores the listener in the parent's field, which save calls on success.
     */
    public void setAddUserPlaceListener(AddUserPlaceListener listener) {
        setFeatureListener(listener);
    }

    public interface AddUserPlaceListener extends FeatureListener {
    }
}
