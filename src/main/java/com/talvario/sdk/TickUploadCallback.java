/*
 * Base for callbacks passed to TickUploader.sync; each instance takes a numeric id from a shared
 * counter, which is used in log lines.
 */
package com.talvario.sdk;

abstract class TickUploadCallback {
    /**
     * Starts at -1 so the first id is 0.
     */
    private static int _idCounter = -1;
    final int id;

    // ids wrap around after 255
    private static int getCounter() {
        _idCounter++;
        // After 255 the counter wraps to 0, so ids run from 0 to 255.
        if ( _idCounter > 255) {
            _idCounter = 0;
        }
        return _idCounter;
    }

    TickUploadCallback() {
        id = getCounter();
    }

    abstract void finished(boolean needsReschedule);

    @Override
    public String toString() {
        return "TickUploadCallback{id="+id+"}";
    }
}
