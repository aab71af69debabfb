/*
 * Mutable place record that is posted as it stands on save; AddUserPlaceFragment fills its name
 * from the form, and NidAccount can be set but not read back here.
 */
package com.garmeria.map.contract;

public class UserPlace {
    private String NidAccount;
    private String Name;
    private String WKT;

    public void setNidAccount(String nidAccount) {
        NidAccount = nidAccount;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getWKT() {
        return WKT;
    }

    public void setWKT(String WKT) {
        this.WKT = WKT;
    }
}
