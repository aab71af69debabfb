/*
 * Location data that Gson fills by field name from JSON; it exposes getters only, so it is
 * read-only after parsing.
 */
package com.garmeria.esupcommon.contracts;

import java.util.Date;

/**
 * One recorded location of a tracked user's device.
 */
public class TrackingLocation {
    private String locationId;
    private String topic;
    private String userId;
    private String deviceId;
    private String userFullName2;
    /**
     * Parsed through GsonUtil's date handling when that Gson is used; unreadable text leaves it
     * null.
     */
    private Date creationDateTime;
    /**
     * Boxed, so lat and lng are null when absent rather than 0.
     */
    private Double lat;
    private Double lng;

    public String getLocationId() {
        return locationId;
    }

    public String getTopic() {
        return topic;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserFullName2() {
        return userFullName2;
    }

    public Date getCreationDateTime() {
        return creationDateTime;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }
}
