package com.talvario.sdk.types;

import com.google.gson.annotations.JsonAdapter;

/**
 * error_code of an app-server error body. Codes the SDK does not know read as UNKNOWN.
 */
@JsonAdapter(AppServerErrorCodeDeserializer.class)
public enum AppServerErrorCode {
    UNKNOWN,
    NOT_AUTHORIZED,
    WRONG_AUTH_CODE,
    TOO_MANY_REQUESTS,
    INTERNAL_ERROR
}
