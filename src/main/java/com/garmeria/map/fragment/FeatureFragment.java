/*
 * Builds an edit form for one map feature from JSON arguments: each header of the layer node gets
 * an EditText, tagged with its field name and prefilled from the feature data when the data has
 * that field. Save writes every field's text into the feature object under its tag and posts the
 * object through SaveTask with the SaveFeature method. Subclasses reuse save with their own method
 * and object.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.task.SaveTask;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A field per layer header, filled from the feature's data when it is edited. Save posts the
 * feature, its geometry and the field values.
 */
public class FeatureFragment extends BaseFragment {

    /**
     * Must be set before a save succeeds; onSuccess is called on it with no null check.
     */
    protected FeatureListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Gson gson = new Gson();
        MapLayerNode node = gson.fromJson(getArguments().getString("arg.node"), MapLayerNode.class);
        // The object that gets posted: its other keys are kept, and a key that matches a field
        // name is overwritten with the typed text.
        JsonObject feature = gson.fromJson(getArguments().getString("arg.feature"), JsonObject.class);
        // May be absent; Gson then returns null and every field starts empty.
        JsonObject data = gson.fromJson(getArguments().getString("arg.feature.data"), JsonObject.class);

        View root = inflater.inflate(R.layout.fragment_map_form, container, false);
        LinearLayout fields = root.findViewById(R.id.fields);
        for (LayerExtendFieldHeader h : node.getLayerHeaders()) {
            EditText edit = new EditText(inflater.getContext());
            edit.setHint(h.getTitle());
            edit.setTag(h.getFieldName());
            if (data != null && data.has(h.getFieldName())) {
                edit.setText(data.get(h.getFieldName()).getAsString());
            }
            fields.addView(edit);
        }

        root.findViewById(R.id.save).setOnClickListener(v -> {
            // Every child of fields is taken to be one of these EditTexts in header order, as the
            // cast requires.
            for (int i = 0; i < fields.getChildCount(); i++) {
                EditText edit = (EditText) fields.getChildAt(i);
                feature.addProperty((String) edit.getTag(), edit.getText().toString());
            }
            save("SaveFeature", feature);
        });
        return root;
    }

    /**
     * A refused save shows the server's message.
     */
    protected void save(String method, Object item) {
        new SaveTask(cookie, method, item, (message, state) -> {
            if (message == null) {
                listener.onSuccess();
            } else if (getContext() != null) {
                // Reached only while the fragment still has a context.
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setFeatureListener(FeatureListener listener) {
        this.listener = listener;
    }

    public interface FeatureListener {
        void onSuccess();
    }
}
