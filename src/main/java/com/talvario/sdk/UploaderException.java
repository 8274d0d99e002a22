/*
 * Checked exception carrying only a message, passed to Exception.
 */
package com.talvario.sdk;

class UploaderException extends Exception {
    UploaderException(String msg) {
        super(msg);
    }
}
