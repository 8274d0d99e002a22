/*
 * Holds shared constants: an intent action string and request codes 200 to 206, each distinct so a
 * permission result can be matched to the request that produced it; 205 and 206 are separate codes
 * for GPS and activity-recognition requests.
 */
package com.talvario.sdk;

public final class DataModelConstants
{
    // Global static variables
    
    public final static String WARP_TO_FRAGMENT_ACTION = "com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION";
    
    // Request code definitions for activity onRequestPermissionsResult
    public static final int REQUEST_CODE_ASK_GPS_PERMISSION = 200;
    public static final int REQUEST_CODE_ASK_CONTACTS_PERMISSION = 201;
    public static final int REQUEST_CODE_ASK_EXTERNAL_STORAGE = 202;
    public static final int REQUEST_CODE_ASK_CONTACTS = 203;
    public static final int REQUEST_CODE_ASK_ACTIVITY_RECOGNITION_PERMISSION = 204;
    public static final int REQUEST_CODE_ASK_GPS_PERMISSION_SILENT = 205;
    public static final int REQUEST_CODE_ASK_ACTIVITY_RECOGNITION_PERMISSION_SLIENT = 206;
}
