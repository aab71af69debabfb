/*
 * Asks the routing service for a route between two points and returns it as a list of GeoPoints.
 * The request holds origin and destination as lat/lng objects and is posted, without a cookie, to
 * the configured routing root plus Route. The reply's points array is read in order as [lat, lng]
 * pairs. An empty reply or any parse error gives null.
 */
package com.garmeria.map.task;

import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class RouteTask extends BaseAsyncTask<Void, Void, List<GeoPoint>> {

    private GeoPoint origin, destination;

    public RouteTask(GeoPoint origin, GeoPoint destination, Callbacks<List<GeoPoint>> callbacks) {
        super(null, null, callbacks);
        this.origin = origin;
        this.destination = destination;
    }

    @Override
    protected List<GeoPoint> doInBackground(Void... params) {
        try {
            JSONObject request = new JSONObject();
            // Example: an origin at 35.69, 51.38 is sent as {"lat":35.69,"lng":51.38}.
            request.put("origin", new JSONObject().put("lat", origin.getLatitude()).put("lng", origin.getLongitude()));
            request.put("destination", new JSONObject().put("lat", destination.getLatitude()).put("lng", destination.getLongitude()));

            String url = EsupFactory.getConfigString("setting.root.routing") + "Route";
            String res = HttpUtil.post(url, request.toString());
            if (!TextUtils.isEmpty(res)) {
                JSONArray points = new JSONObject(res).getJSONArray("points");
                List<GeoPoint> route = new ArrayList<>();
                for (int i = 0; i < points.length(); i++) {
                    // Index 0 is latitude and index 1 longitude; for example, [35.7, 51.4] becomes
                    // GeoPoint(35.7, 51.4). A pair with fewer than two numbers throws, and the
                    // whole route then comes back as null.
                    route.add(new GeoPoint(points.getJSONArray(i).getDouble(0), points.getJSONArray(i).getDouble(1)));
                }
                // An empty points array gives an empty list, not null.
                return route;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
