/*
 * Pulls one chunk of a tag's data stream over GATT and packages it as a LogChunk.
 * discoverCharacteristics must run first; it finds the stream and control characteristics and
 * records the peer address. startTransfer then writes a request carrying a random nonce and arms
 * the receiver. handleNotification takes a header that echoes the stream type and nonce, then
 * numbered data packets up to the announced length, then a CRC trailer, after which getChunk and
 * isCrcOk expose the result. Every method synchronizes on the instance, so request setup and
 * notification handling share state under one lock.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

class TagLogTransfer {
    private final TagSynchronousAccess access;
    /**
     * Last 4-byte header field, copied into the chunk as xferRemainTotal.
     */
    private int remainTotal;
    private long xferOffset;
    /**
     * Data bytes the header announces; once bytesReceived reaches this, the next in-sequence
     * packet is taken as the trailer.
     */
    private int xferLength;
    /**
     * Holds -1 while awaiting the header, then 0, 1 and so on for data packets and the trailer,
     * wrapping as a short.
     */
    private short expectedSeq;
    private int bytesReceived;
    private BluetoothGattCharacteristic streamCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;
    private boolean startOfLog;
    private String tagMacAddress;
    /**
     * 1 for a header without the start-of-log byte, 2 for an exactly 20-byte header.
     */
    private int version;
    /**
     * Fed the header and each data packet in arrival order; reset by startTransfer.
     */
    private OtaCrc16 crcAccumulator;
    /**
     * Random per request; a header carrying any other nonce is rejected.
     */
    private short nonce;
    private Random random;
    private boolean crcOk;
    private ByteArrayOutputStream logBuffer;
    private LogChunk chunk;
    /**
     * Gates handleNotification, and is true only between a written request and its trailer.
     */
    private boolean transferActive;
    private byte streamType;

    TagLogTransfer(TagSynchronousAccess access) {
        this.access = access;
        this.crcAccumulator = new OtaCrc16();
        this.random = new SecureRandom();
    }

    /**
     * Returns false at the first missing piece (gatt, service, stream or control characteristic,
     * or device); fields found by then stay set. Stream notifications are enabled before the
     * control lookup. The address is lowercased with Locale.US so the result doesn't depend on the
     * device locale.
     */
    synchronized boolean discoverCharacteristics(BluetoothGatt gatt) {
        if (gatt == null) {
            CLog.e("TagLogXfer", "Gatt instance was null");
            return false;
        } else {
            BluetoothGattService service = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
            if (service == null) {
                CLog.e("TagLogXfer", "Can't find tag service");
                return false;
            } else {
                this.streamCharacteristic = service.getCharacteristic(UUID.fromString("8AC32D3F-5CB9-4D44-BEC2-EE689169F626"));
                if (this.streamCharacteristic == null) {
                    CLog.e("TagLogXfer", "Can't find tag stream characteristic");
                    return false;
                } else {
                    gatt.setCharacteristicNotification(this.streamCharacteristic, true);
                    this.controlCharacteristic = service.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
                    if (this.controlCharacteristic == null) {
                        CLog.e("TagLogXfer", "Can't find tag stream control characteristic");
                        return false;
                    } else {
                        BluetoothDevice device = gatt.getDevice();
                        if (device == null) {
                            CLog.e("TagLogXfer", "Unable to get address of peer");
                            return false;
                        } else {
                            this.tagMacAddress = device.getAddress().toLowerCase(Locale.US);
                            this.transferActive = false;
                            return true;
                        }
                    }
                }
            }
        }
    }

    synchronized short getExpectedSeq() {
        return this.expectedSeq;
    }

    /**
     * Null until a trailer has been handled for the current transfer.
     */
    synchronized LogChunk getChunk() {
        return this.chunk;
    }

    synchronized boolean isCrcOk() {
        return this.crcOk;
    }

    /**
     * The default label sits before case 8, but as in any Java switch it applies only to unmatched
     * values; unknown types print as signed numbers, so (byte)0xFF shows UNKNOWN(-1).
     */
    static String describeStreamType(byte streamType) {
        switch(streamType) {
            case 1:
                return "TRIP_LOG";
            case 2:
                return "TAG_STATUS";
            default:
                return "UNKNOWN(" + streamType + ")";
            case 8:
                return "PICTURE_GRAB";
        }
    }

    /**
     * Request layout, little-endian: opcode 1, stream type, 8-byte offset, 2-byte length, 2-byte
     * nonce, 4 zero bytes when the tag isn't authorized, then a 1 byte if keepAlive is set. The
     * buffer is 18 or 19 bytes and zero-filled. A length of 0 requests 4096, and only the low 16
     * bits of length are sent.
     */
    synchronized boolean startTransfer(byte streamType, long offset, int length, boolean keepAlive) {
        CLog.i("TagLogXfer", "Starting transfer on handle " + describeStreamType(streamType) + " offset " + offset + " length " + length + " keep " + keepAlive);
        // Stays disarmed until the request is written, so packets arriving earlier are ignored.
        this.transferActive = false;
        this.crcOk = false;
        this.logBuffer = new ByteArrayOutputStream();
        this.streamType = streamType;
        short actualLength = (short)(length == 0 ? 4096 : length);
        this.nonce = (short)this.random.nextInt();
        int datagramSize = 18;

        if (keepAlive) {
            ++datagramSize;
        }

        ByteBuffer buffer = ByteBuffer.allocate(datagramSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte)1);
        buffer.put(this.streamType);
        buffer.putLong(offset);
        buffer.putShort(actualLength);
        buffer.putShort(this.nonce);
        if (!this.access.isTagAuthorized()) {
            buffer.putInt(0);
        }

        if (keepAlive) {
                buffer.put((byte)1);
            }
        this.access.write(this.controlCharacteristic, buffer.array(), TagSynchronousAccess.WriteMode.Authenticated);
        this.transferActive = true;
        // Back to awaiting a header; the CRC and chunk of any earlier transfer are discarded.
        this.expectedSeq = -1;
        this.crcAccumulator.reset();
        this.chunk = null;
        return true;
    }

    synchronized BluetoothGattCharacteristic getStreamCharacteristic() {
        return this.streamCharacteristic;
    }

    /**
     * Returns true only when a trailer completes the transfer; every other packet, accepted or
     * not, returns false. Rejected packets change no state, so the receiver keeps waiting for the
     * same sequence number.
     */
    synchronized boolean handleNotification(BluetoothGattCharacteristic characteristic, byte[] payload) {
        if (characteristic != this.streamCharacteristic) {
            return false;
        } else if (!this.transferActive) {
            return false;
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(payload);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            CLog.d("TagLogXfer", StringUtils.bytesToString(payload));
            int length;
            if (payload.length < 2) {
                CLog.w("TagLogXfer", "Datagram packet too short: " + payload.length);
                return false;
            } else {
                // length first holds the 16-bit sequence number; the header uses 0xFFFF, which
                // reads as -1.
                length = buffer.getShort();
                CLog.d("TagLogXfer", "Got packet length " + payload.length + " seq " + length);
                if (this.expectedSeq == -1) {
                    if (length != -1) {
                        CLog.w("TagLogXfer", "Expecting header, got some other packet.");
                        return false;
                    } else if (payload.length < 19) {
                        CLog.w("TagLogXfer", "Expecting header, wrong length packet: " + payload.length);
                        return false;
                    } else {
                        byte incomingStreamType = buffer.get();
                        this.xferOffset = buffer.getLong();
                        this.xferLength = buffer.getShort();
                        short incomingNonce = buffer.getShort();
                        this.remainTotal = buffer.getInt();
                        this.version = 1;
                        this.startOfLog = false;
                        if (payload.length == 20) {
                            this.startOfLog = buffer.get() != 0;
                            this.version = 2;
                        }

                        if (incomingStreamType != this.streamType) {
                            CLog.w("TagLogXfer", "Expecting header for stream " + this.streamType + " got " + incomingStreamType);
                            return false;
                        } else if (incomingNonce != this.nonce) {
                            CLog.w("TagLogXfer", "Expecting header for nonce " + this.nonce + " got " + incomingNonce);
                            return false;
                        } else {
                            // The whole accepted header enters the CRC, and data numbering starts
                            // at 0.
                            this.crcAccumulator.update(payload);
                            this.bytesReceived = 0;
                            this.expectedSeq = (short)(this.expectedSeq + 1);
                            return false;
                        }
                    }
                } else if (length != this.expectedSeq) {
                    CLog.w("TagLogXfer", "Unexpected sequence: expected " + this.expectedSeq + " got " + length);
                    return false;
                } else if (this.bytesReceived >= this.xferLength) {
                    if (payload.length < 6) {
                        CLog.w("TagLogXfer", "Expecting CRC packet got wrong size " + payload.length);
                        return false;
                    } else {
                        byte[] cksum = this.crcAccumulator.getCrcBytes();
                        this.crcOk = true;

                        // Only the first 4 accumulator bytes are compared, against trailer bytes
                        // 2..5.
                        for(int i = 0; i < 4; ++i) {
                            if (cksum[i] != payload[i + 2]) {
                                this.crcOk = false;
                            }
                        }

                        if (!this.crcOk) {
                            CLog.w("TagLogXfer", "Incorrect CRC " + StringUtils.bytesToString(payload) + " computed cksum " + StringUtils.bytesToString(cksum));
                        }

                        // The chunk is built even on a CRC mismatch, so consumers must check
                        // crcOk.
                        this.chunk = new LogChunk();
                        this.chunk.setData(this.logBuffer.toByteArray());
                        this.chunk.xferOffset = this.xferOffset;
                        this.chunk.xferRemainTotal = this.remainTotal;
                        this.chunk.streamType = this.streamType;
                        this.chunk.xferNonce = this.nonce;
                        this.chunk.startOfLog = this.startOfLog;
                        this.chunk.version = this.version;
                        this.chunk.tagMacAddress = this.tagMacAddress;
                        this.chunk.crc = buffer.getInt();
                        this.chunk.crcOk = this.crcOk;
                        byte[] aesCmac;
                        // A 20-byte trailer also carries a 4-byte connection nonce and a 10-byte
                        // CMAC after seq and CRC.
                        if (payload.length == 20) {
                            this.chunk.connectionNonce = buffer.getInt();
                            aesCmac = new byte[10];
                            buffer.get(aesCmac, 0, 10);
                            this.chunk.setAesCmac(aesCmac);
                        }

                        // Disarmed, so later packets are ignored until the next startTransfer.
                        this.transferActive = false;
                        if (this.xferLength != 1024 && this.xferLength != 2048) {
                            CLog.i("TagLogXfer", "end of xfer " + this.xferLength);
                        } else {
                            CLog.d("TagLogXfer", "end of xfer " + this.xferLength);
                        }

                        return true;
                    }
                } else {
                    length = payload.length;
                    // Trims the final data packet to the announced length. Example: with
                    // xferLength 100 and 90 bytes received, a 20-byte packet gives residue 108, so
                    // length becomes 12 and only 10 bytes are kept, bringing bytesReceived to 100.
                    int residue = this.bytesReceived + payload.length - 2;
                    if (residue > this.xferLength) {
                        length = this.xferLength - this.bytesReceived + 2;
                    }

                    this.logBuffer.write(payload, 2, length - 2);
                    this.bytesReceived += length - 2;
                    this.crcAccumulator.update(payload, length);
                    this.expectedSeq = (short)(this.expectedSeq + 1);
                    return false;
                }
            }
        }
    }
}
