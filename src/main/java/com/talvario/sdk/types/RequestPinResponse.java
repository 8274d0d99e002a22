package com.talvario.sdk.types;

/**
 * Answer to login_step1.
 */
public class RequestPinResponse extends AppServerResponse {
}
