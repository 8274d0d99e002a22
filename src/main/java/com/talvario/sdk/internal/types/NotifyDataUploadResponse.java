package com.talvario.sdk.internal.types;

/**
 * notify_data_upload returns no body.
 */
public class NotifyDataUploadResponse {
}
