/*
 * Reuses GetLocationsTask's request building and parsing but posts to the GetLastLocations method,
 * with topic, from and to all null. Callers receive the parsed list, or null on failure.
 */
package com.garmeria.map.task;

import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.User;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * The latest location of each tracked topic.
 */
public class GetLastLocationsTask extends GetLocationsTask {

    public GetLastLocationsTask(Cookie inCookie, User user, List<Permission> permissions, Callbacks<List<TrackingLocation>> callbacks) {
        super(inCookie, user, permissions, null, null, null, callbacks);
    }

    @Override
    protected String method() {
        // Appended directly to the configured tracking root by GetLocationsTask.doInBackground.
        return "GetLastLocations";
    }
}
