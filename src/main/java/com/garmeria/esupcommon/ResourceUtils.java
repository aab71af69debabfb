/*
 * Answers whether any permission in the list has the given resource id, by a linear scan; a null
 * or empty list gives false.
 */
package com.garmeria.esupcommon;

import com.garmeria.esupcommon.contracts.Permission;

import java.util.List;

public class ResourceUtils {

    public static boolean hasPermission(List<Permission> permissions, int resourceId) {
        if (permissions != null) {
            for (Permission permission : permissions) {
                if (permission.getResourceId() == resourceId) {
                    return true;
                }
            }
        }
        return false;
    }
}
