/*
 * Holds the fixed resource id for tracking, comparable with Permission resource ids.
 */
package com.garmeria.esupcommon;

public class Constants {
    public static final int RESOURCE_ID_TRACKING = 12;
}
