/*
 * Carries a support message with an optional reply email; the one-argument constructor leaves
 * email null.
 */
package com.talvario.sdk.types;

public class EmailSupportRequest {

    public final String message;
    /**
     * The only field that can change after construction.
     */
    public String email = null;

    public EmailSupportRequest(String message, String email) {
        this.message = message;
        this.email = email;
    }

    @Override
    public String toString() {
        return "EmailSupportRequest{" +
                "message='" + message + '\'' +
                ", email='" + email + '\'' +
                '}';
    }

    public EmailSupportRequest(String message) {
        this.message = message;
    }


}
