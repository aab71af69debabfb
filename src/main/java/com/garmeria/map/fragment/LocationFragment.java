/*
 * Shows a map point as latitude and longitude, followed by any data text, in the shared info
 * layout with select hidden. Close, clear, panorama and route go to the listener, the last two
 * with this point.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;

import java.util.Locale;

/**
 * A point of the map and its data, with close, clear, panorama and route.
 */
public class LocationFragment extends BaseFragment {

    /**
     * None of the buttons checks it for null, so it must be set before any is pressed.
     */
    protected LocationListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDouble gives 0.0 for a missing key, so an absent point shows as 0.000000, 0.000000.
        double lat = getArguments().getDouble("arg.lat");
        double lng = getArguments().getDouble("arg.lng");
        // With no data only the coordinates show; otherwise the data follows on its own line.
        // Latitude 35.7 and longitude 51.4 read 35.700000, 51.400000, and Locale.US keeps the dot
        // as the decimal sign whatever the device language.
        String data = getArguments().getString("arg.data");

        View root = inflater.inflate(R.layout.fragment_map_info, container, false);
        root.findViewById(R.id.select).setVisibility(View.GONE);
        ((TextView) root.findViewById(R.id.text)).setText(String.format(Locale.US, "%.6f, %.6f", lat, lng) + (data == null ? "" : "\n" + data));
        root.findViewById(R.id.close).setOnClickListener(v -> listener.onClose());
        root.findViewById(R.id.clear).setOnClickListener(v -> listener.onClear());
        root.findViewById(R.id.pano).setOnClickListener(v -> listener.onPano(lat, lng));
        root.findViewById(R.id.route).setOnClickListener(v -> listener.onRoute(lat, lng));
        return root;
    }

    public void setLocationListener(LocationListener listener) {
        this.listener = listener;
    }

    public interface LocationListener {
        void onClose();

        void onClear();

        void onPano(double lat, double lng);

        void onRoute(double lat, double lng);
    }
}
