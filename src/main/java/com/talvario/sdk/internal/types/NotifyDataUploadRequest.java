package com.talvario.sdk.internal.types;

/**
 * Body of notify_data_upload; it carries no fields, so it is sent as {}.
 */
public class NotifyDataUploadRequest {
}
