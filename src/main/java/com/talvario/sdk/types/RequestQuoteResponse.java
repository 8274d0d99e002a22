/*
 * Answer to request_quote; it adds nothing to AppServerResponse.
 */
package com.talvario.sdk.types;

public class RequestQuoteResponse extends AppServerResponse {
}
