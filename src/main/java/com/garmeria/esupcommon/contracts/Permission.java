/*
 * Resource id that a permission covers, filled by Gson from JSON.
 */
package com.garmeria.esupcommon.contracts;

public class Permission {
    private int ResourceId;

    public int getResourceId() {
        return ResourceId;
    }
}
