/*
 * Decodes a 20-byte little-endian notification into type, source, age and four integer fields, or
 * builds a default instance with fixed values.
 */
package com.talvario.sdk.internal.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TagPanicNotification {
    public final byte type;
    public final byte source;
    public final short secondsAgo;
    public final int counter;
    public final int nonce;
    public final int driverDeviceId;
    public final int riderDeviceId;

    public TagPanicNotification(byte[] bytes) throws Exception {
        // beware: BYTE ORDER MATTERS!
        ByteBuffer b = ByteBuffer.wrap(bytes);
        b.order(ByteOrder.LITTLE_ENDIAN);
        // Each read advances the buffer position, so the order of these reads sets the byte
        // layout. An array shorter than 20 bytes throws BufferUnderflowException, and extra bytes
        // are ignored.
        type = b.get(); // byte 0
        source = b.get(); // byte 1
        // Little-endian, so the bytes 0x2C 0x01 give 300.
        secondsAgo = b.getShort(); // bytes 2-3
        counter = b.getInt(); // byte 4
        nonce = b.getInt(); // byte 8
        driverDeviceId = b.getInt(); // byte 12
        riderDeviceId = b.getInt(); // byte 16
    }

    public TagPanicNotification() {
        // The type is fixed at 9 and every other field at zero.
        this.type = (byte)0x9;
        this.source = (byte)0x0;
        this.secondsAgo = 0;
        this.counter = 0;
        this.nonce = 0;
        this.driverDeviceId = 0;
        this.riderDeviceId = 0;
    }

    @Override
    public String toString() {
        return "TagPanicNotification{"
               + "type=" + type
               + ", source=" + source
               + ", secondsAgo=" + secondsAgo
               + ", counter=" + counter
               + ", nonce=" + nonce
               + ", driverDeviceId=" + driverDeviceId
               + ", riderDeviceId=" + riderDeviceId
               + '}';
    }
}
