/*
 * Answer to a preactivate call; it adds no fields to AppServerResponse.
 */
package com.talvario.sdk.types;

public class PreactivateResponse extends AppServerResponse {
}
