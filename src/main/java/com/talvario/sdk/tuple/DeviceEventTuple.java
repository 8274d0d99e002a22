/*
 * Records one device event with its timestamp, an optional end time, a count and a key-value blob.
 * The full constructor rebuilds a tuple together with its storage row id. The shorter constructors
 * stamp the current filter-engine clock, set rowId to -1, leave end time and count null and can
 * create a one-entry blob.
 */
package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;

import java.util.HashMap;
import java.util.Map;

public class DeviceEventTuple extends Tuple {
    public final DeviceEvent event;
    public final Long lastEventEndTs;
    public final Integer count;
    // not serialized; -1 when the tuple was not read from storage
    public final transient long rowId;
    public final Map<String, Object> blob;

    public DeviceEventTuple(long rowId, long ts, DeviceEvent event, Long lastEventEndTs, Integer count, Map<String, Object> blob) {
        super(ts);
        this.rowId = rowId;
        this.event = event;
        this.lastEventEndTs = lastEventEndTs;
        this.count = count;
        this.blob = blob;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than an exact class check, so a subclass instance can compare
        // equal to this one.
        if (!(o instanceof DeviceEventTuple)) return false;

        DeviceEventTuple that = (DeviceEventTuple) o;

        // ts takes part in equality but not in hashCode; equal tuples still share a hash, because
        // every field that is hashed is also compared.
        if (ts != that.ts) return false;
        if (rowId != that.rowId) return false;
        if (event != that.event) return false;
        if (lastEventEndTs != null ? !lastEventEndTs.equals(that.lastEventEndTs) : that.lastEventEndTs != null) return false;
        if (count != null ? !count.equals(that.count) : that.count != null) return false;
        return blob != null ? blob.equals(that.blob) : that.blob == null;
    }

    @Override
    public int hashCode() {
        int result = (int) (rowId ^ (rowId >>> 32));
        result = 31 * result + event.hashCode();
        result = 31 * result + (lastEventEndTs != null ? lastEventEndTs.hashCode() : 0);
        result = 31 * result + (count != null ? count.hashCode() : 0);
        result = 31 * result + (blob != null ? blob.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // rowId is left out of the string.
        return "DeviceEventTuple{" +
                "ts=" + ts +
                ", last_event_end_ts=" + lastEventEndTs +
                ", count=" + count +
                ", event=" + event +
                ", blob=" + blob +
                "} ";
    }

    public DeviceEventTuple(DeviceEvent event) {
        super(Clock.getFilterEngineClock());
        this.event = event;
        this.lastEventEndTs = null;
        this.count = null;
        this.blob = null;
        this.rowId = -1;
    }

    /**
     * The given map is stored by reference, so later changes made by the caller show up in the
     * tuple.
     */
    public DeviceEventTuple(DeviceEvent event, Map<String, Object> blob) {
        super(Clock.getFilterEngineClock());
        this.event = event;
        this.lastEventEndTs = null;
        this.count = null;
        this.blob = blob;
        this.rowId = -1;
    }

    public DeviceEventTuple(DeviceEvent event, String blobKey, String blobValue) {
        // Delegates to get a fresh mutable map and then adds the single entry. The three overloads
        // differ only in the boxed type they store, so passing 5 stores an Integer while 5L stores
        // a Long.
        this(event, new HashMap<String, Object>());
        this.blob.put(blobKey, blobValue);
    }

    public DeviceEventTuple(DeviceEvent event, String blobKey, long blobValue) {
        this(event, new HashMap<String, Object>());
        this.blob.put(blobKey, blobValue);
    }

    public DeviceEventTuple(DeviceEvent event, String blobKey, int blobValue) {
        this(event, new HashMap<String, Object>());
        this.blob.put(blobKey, blobValue);
    }
}
