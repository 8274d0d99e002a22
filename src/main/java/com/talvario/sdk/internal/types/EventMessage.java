package com.talvario.sdk.internal.types;

import com.talvario.sdk.util.GsonHelper;

/**
 * One numbered part of an event upload. Parts with the same id are posted in counter order to the
 * adapter's path; the last part ends the event.
 */
public abstract class EventMessage {
    private final String id;
    private final int counter;
    private final boolean last;

    protected EventMessage(String id, int counter, boolean last) {
        this.id = id;
        this.counter = counter;
        this.last = last;
    }

    public abstract EventMessageAdapter getAdapter();

    public String getId() {
        return id;
    }

    public int getCounter() {
        return counter;
    }

    public boolean isLast() {
        return last;
    }

    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }
}
