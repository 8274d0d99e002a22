/*
 * Pairs a named TagListener and its payload list with a single pending BeaconTag. deliver only
 * stores the tag, and notifyScanner later hands it to the listener on the caller's thread.
 */
package com.talvario.sdk;

import java.util.List;

class TagDelivery {
    final String name;
    final TagListener handler;
    final List<byte[]> payloads;

    BeaconTag pendingTag;

    TagDelivery(String name, TagListener handler, List<byte[]> payloads) {
        this.name = name;
        this.handler = handler;
        this.payloads = payloads;
    }

    void deliver(BeaconTag tag) {
        pendingTag = tag;
    }

    @Override
    public String toString() {
        return "[" + name + "," + handler + "]";
    }

    /**
     * If handleTag throws, the tag stays pending. A later deliver replaces an undelivered
     * tag.
     */
    void notifyScanner() {
        if(pendingTag != null) {
            handler.handleTag(pendingTag);
            pendingTag = null;
        }
    }
}
