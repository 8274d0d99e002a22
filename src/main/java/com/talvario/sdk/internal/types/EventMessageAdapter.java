package com.talvario.sdk.internal.types;

/**
 * Names the server path an event message is posted to. The uploader creates it by class name, so
 * a subclass needs a public no-argument constructor.
 */
public abstract class EventMessageAdapter {
    public abstract String getPath();
}
