/*
 * Implements the bridge Promise so a test can hand it to a module method and later read how it
 * settled. resolve keeps the value, and every reject overload forwards to the four-argument form,
 * which keeps code and message. Nothing stops a second settle; it overwrites the fields and leaves
 * settled true.
 */
package com.jerrym;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** A JS promise as the React Native bridge hands it to a module: keeps how it settled. */
public class RecordingPromise implements Promise {
    /**
     * Set true by either outcome; callers poll it to learn that the module has answered.
     */
    public boolean settled;
    public Object value;
    public String code;
    public String message;

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled = true;
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        this.code = code;
        // Falls back to the throwable's message, then null; userInfo is accepted but not kept.
        this.message = message != null ? message : throwable != null ? throwable.getMessage() : null;
        settled = true;
    }

    public boolean isRejected() {
        // A reject with no code and no message, such as reject(throwable) where the throwable's
        // message is null, counts as not rejected, so toString then prints "resolved null".
        return settled && (code != null || message != null);
    }

    @Override
    public String toString() {
        return !settled ? "(pending)" : isRejected() ? "rejected " + code + ": " + message : "resolved " + value;
    }

    @Override public void reject(String code, String message) { reject(code, message, null, null); }
    @Override public void reject(String code, Throwable throwable) { reject(code, null, throwable, null); }
    @Override public void reject(String code, String message, Throwable throwable) { reject(code, message, throwable, null); }
    @Override public void reject(Throwable throwable) { reject(null, null, throwable, null); }
    @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(null, null, throwable, userInfo); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, null, throwable, userInfo); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
    @Override public void reject(String message) { reject(null, message, null, null); }
}
