/*
 * Reads the origin and destination in onCreate and routes as soon as the view is built, then again
 * each time onLocationSelected brings a new origin. Every request shows a waiting text, then
 * either a no-route message or the route length in kilometres, and hands the route, or null, to
 * the listener. The destination stays fixed for the fragment's life.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.task.RouteTask;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

/**
 * Asks the routing server for the route from the origin to the destination; the start may be
 * chosen again on the map.
 */
public class RoutingFragment extends BaseFragment {

    protected RoutingListener listener;
    protected GeoPoint origin, destination;
    protected TextView text;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here rather than in onCreateView, so a chosen origin is kept when the view is
        // rebuilt and route runs again with it.
        origin = new Gson().fromJson(getArguments().getString("arg.route.origin"), GeoPoint.class);
        destination = new Gson().fromJson(getArguments().getString("arg.route.destination"), GeoPoint.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map_info, container, false);
        // Select stays visible; it asks the listener for a new origin on the map.
        for (int id : new int[]{R.id.clear, R.id.pano, R.id.route}) {
            root.findViewById(id).setVisibility(View.GONE);
        }
        root.findViewById(R.id.close).setOnClickListener(v -> listener.onClose());
        root.findViewById(R.id.select).setOnClickListener(v -> listener.onSelectLocation());
        text = root.findViewById(R.id.text);
        route();
        return root;
    }

    /**
     * Makes the point the start and routes again.
     */
    public void onLocationSelected(GeoPoint point) {
        // Needs the view built, since route writes to text.
        origin = point;
        route();
    }

    protected void route() {
        text.setText("در حال مسیریابی");
        // Earlier requests are not cancelled; each reply overwrites the text and calls the
        // listener.
        new RouteTask(origin, destination, (route, state) -> {
            if (route == null) {
                text.setText("مسیری یافت نشد");
            } else {
                double length = 0;
                // Adds the straight distances between consecutive points in metres: legs of 400
                // and 1350 give 1750, shown as 1.8 km, and a route of one point or none gives 0.0
                // km.
                for (int i = 1; i < route.size(); i++) {
                    length += route.get(i - 1).distanceTo(route.get(i));
                }
                text.setText(String.format(Locale.US, "طول مسیر: %.1f کیلومتر", length / 1000));
            }
            listener.onRouteResult(route);
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setRoutingListener(RoutingListener listener) {
        this.listener = listener;
    }

    public interface RoutingListener {
        void onClose();

        /**
         * Gives the route's points, or null when there is none.
         */
        void onRouteResult(List<GeoPoint> route);

        void onSelectLocation();
    }
}
