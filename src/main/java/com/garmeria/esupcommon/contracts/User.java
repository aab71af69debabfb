/*
 * User record from JSON: GUID, full name and groups, filled by field names that match the JSON
 * keys exactly, capitals included.
 */
package com.garmeria.esupcommon.contracts;

import java.util.List;
import java.util.UUID;

public class User {
    private UUID GUID;
    private String FullName;
    private List<UserGroup> Groups;

    public UUID getGUID() {
        return GUID;
    }

    public String getFullName() {
        return FullName;
    }

    public List<UserGroup> getGroups() {
        return Groups;
    }
}
