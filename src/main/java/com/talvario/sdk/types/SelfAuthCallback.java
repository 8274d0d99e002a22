/*
 * Callback for self authentication: success, or failure with an int code.
 */
package com.talvario.sdk.types;

public interface SelfAuthCallback {
    void onSuccess();

    void onFailure(int code);
}
