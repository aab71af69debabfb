/*
 * Mutable holder for one user's row of a chart, with every value, mileage included, kept as a
 * string and shown as given.
 */
package com.garmeria.map.contract;

/**
 * One user's mileage in a distance chart.
 */
public class UserInfoChart {
    /**
     * No number format is applied; the tracking chart prints it followed by km.
     */
    private String km;
    private String userName;
    private String domain;

    public String getKm() {
        return km;
    }

    public void setKm(String km) {
        this.km = km;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
