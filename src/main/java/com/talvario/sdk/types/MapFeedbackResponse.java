package com.talvario.sdk.types;

/**
 * Answer to map feedback sent through email_support.
 */
public class MapFeedbackResponse extends AppServerResponse {
}
