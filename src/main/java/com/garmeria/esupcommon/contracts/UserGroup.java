/*
 * A group reference that carries only its GUID, read from JSON.
 */
package com.garmeria.esupcommon.contracts;

import java.util.UUID;

public class UserGroup {
    private UUID GUID;

    public UUID getGUID() {
        return GUID;
    }
}
