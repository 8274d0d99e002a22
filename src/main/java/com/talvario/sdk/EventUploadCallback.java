/*
 * Upload callbacks that each carry a small wrapping id for logging.
 */
package com.talvario.sdk;

public abstract class EventUploadCallback {

    private static int lastId = -1;

    /**
     * Ids cycle from 0 to 255, so the first callback gets 0 and the 257th gets 0 again.
     */
    private static int nextId() {
        lastId++;
        if (lastId > 255) lastId = 0;
        return lastId;
    }

    public final int id;

    public EventUploadCallback() {
        id = nextId();
    }


    public abstract void finished(boolean ok);

    @Override
    public String toString() {
        return "EventUploadCallback{id="+id+"}";
    }
}
