package com.talvario.sdk.types;

/**
 * error_info of an app-server error body.
 */
public class AppServerErrorInfo {
}
