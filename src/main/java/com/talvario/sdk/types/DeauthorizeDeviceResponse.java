package com.talvario.sdk.types;

/**
 * Answer to deauthorize_device; it carries no fields.
 */
public class DeauthorizeDeviceResponse extends AppServerResponse {
}
