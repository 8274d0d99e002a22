package com.talvario.sdk.types;

/**
 * Body of request_quote; it carries no fields and is sent as {}.
 */
public class RequestQuoteRequest {
}
