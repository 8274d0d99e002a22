package com.talvario.sdk.types;

/**
 * Answer to email_support; it carries no fields.
 */
public class EmailSupportResponse extends AppServerResponse {
}
