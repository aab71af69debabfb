/*
 * Fetches the line paths a tracked user's device travelled between two dates from the tracking
 * service. The request sends user and device ids from the given location and both dates converted
 * to UTC. The response's "results" array becomes a list of TrackingPath. That list, or null after
 * any exception, reaches the base callback.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.garmeria.common.DateUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.TrackingPath;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetUserPathTask extends BaseAsyncTask<Void, Void, List<TrackingPath>> {

    /**
     * Hides the base class's location field; the constructor stores into this one, so the
     * inherited field stays null.
     */
    private TrackingLocation location;
    private Date from, to;
    private String dateFilter;

    public GetUserPathTask(Cookie inCookie, TrackingLocation location, List<Permission> permissions, Date from, Date to, Callbacks<List<TrackingPath>> callbacks) {
        // No user is needed, so the base's user stays null.
        super(inCookie, permissions, callbacks);
        this.location = location;
        this.from = from;
        this.to = to;
    }

    @Override
    protected List<TrackingPath> doInBackground(Void... params) {
        try {
            JSONObject request = new JSONObject();
            request.put("userId", location.getUserId());
            request.put("deviceId", location.getDeviceId());
            request.put("from", DateUtil.toUtc(from));
            request.put("to", DateUtil.toUtc(to));

            String url = EsupFactory.getConfigString("setting.root.tracking") + "GetUserLinePaths";

            String res_ = HttpUtil.post(url, request.toString(), cookie);
            // A response without a "results" array, or one that is not JSON, throws here and the
            // task returns null.
            JSONObject response = new JSONObject(res_);
            String res = response.getJSONArray("results").toString();
            // A present but empty array serialises as "[]", so it yields an empty list, not null.
            if (!TextUtils.isEmpty(res)) {
                Gson gson = new Gson();

                TrackingPath[] pathArray = gson.fromJson(res, TrackingPath[].class);
                // Arrays.asList gives a fixed-size list backed by the array; callers cannot add or
                // remove entries.
                List<TrackingPath> trackingPaths = Arrays.asList(pathArray);
                Log.i("====>", "trackingPaths: " + gson.toJson(trackingPaths));
                return trackingPaths;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
