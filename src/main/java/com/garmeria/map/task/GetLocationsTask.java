/*
 * Loads tracking locations for a topic between two dates from the tracking service. doInBackground
 * builds the request, posts it to the configured tracking root plus method(), and parses the
 * reply's results array into TrackingLocation objects. Subclasses change only method(), as
 * GetLastLocationsTask does. An empty reply, a reply without results, or any exception gives null.
 */
package com.garmeria.map.task;

import android.text.TextUtils;

import com.garmeria.common.DateUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.User;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetLocationsTask extends BaseAsyncTask<Void, Void, List<TrackingLocation>> {

    private String topic;
    /**
     * Both are sent as UTC text through DateUtil.toUtc.
     */
    private Date from, to;

    public GetLocationsTask(Cookie inCookie, User user, List<Permission> permissions, String topic, Date from, Date to, Callbacks<List<TrackingLocation>> callbacks) {
        super(inCookie, user, permissions, callbacks);
        this.topic = topic;
        this.from = from;
        this.to = to;
    }

    @Override
    protected List<TrackingLocation> doInBackground(Void... params) {
        try {
            JSONObject request = new JSONObject();
            // In org.json, putting a null value removes the key, so a null topic is left out of
            // the request.
            request.put("topic", topic);
            request.put("from", DateUtil.toUtc(from));
            request.put("to", DateUtil.toUtc(to));

            String url = EsupFactory.getConfigString("setting.root.tracking") + method();
            String res = HttpUtil.post(url, request.toString(), cookie);
            if (!TextUtils.isEmpty(res)) {
                // The reply is an object; only its results array is re-serialized and handed to
                // Gson, so other fields are ignored, and a missing results key throws and ends as
                // null.
                String results = new JSONObject(res).getJSONArray("results").toString();
                // Arrays.asList returns a fixed-size list backed by the array: it can be sorted in
                // place, as TrackingFragment does, but add and remove throw.
                return Arrays.asList(GsonUtil.createGson().fromJson(results, TrackingLocation[].class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overridden to call another method of the same service with the same request body.
     */
    protected String method() {
        return "GetLocations";
    }
}
