/*
 * Turns the asynchronous Android GATT read, write and notification callbacks into blocking calls
 * for one connected tag, and passes outgoing and incoming payloads through the tag's session-key
 * crypto. A caller thread in readCharacteristicSync, write, writeAndWait or transferLog records
 * which operation it expects, starts it, then blocks on responseSignal; the callbacks readNotify,
 * writeNotify and onLogNotify match the incoming event, store its result and release one permit.
 * The blocking methods hold this object's monitor while waiting, but the callbacks take no lock,
 * so they can run meanwhile. setChallenge and setSessionKeys feed authKey, and close wakes any
 * waiter and wipes the session state.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.util.StringUtils;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class TagSynchronousAccess {
    private static final String LOG_TAG = "TagSynchronousAccess";
    /**
     * Timeout in seconds for one wait on responseSignal; transferLog waits twice this, 20 s, per
     * round.
     */
    private static final int WAIT_TIME_S = 10;

    protected enum WriteMode {
        Unencrypted,
        Authenticated,
        ServerSigned
    }

    /**
     * Starts with no permits; each matched callback, and each callback while closed, adds one that
     * the blocked caller consumes. Every blocking method drains it first so a stale release from
     * an earlier operation cannot end the new wait early.
     */
    private final Semaphore responseSignal = new Semaphore(0);
    /**
     * Operation awaited by readNotify and writeNotify: 1 read, 2 write, 0 none.
     */
    private int pendingOperation;
    /**
     * Notification awaited by onLogNotify: 2 reply to writeAndWait, 3 log stream, 0 none.
     */
    private int notifyOperation;
    /**
     * Set by onLogNotify and checked by writeAndWait and transferLog, while status holds the
     * result passed to readNotify or writeNotify.
     */
    private int writeResult;
    private BluetoothGattCharacteristic pendingCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private int status;

    /**
     * Releases permits before taking the monitor because a blocked caller holds that monitor: it
     * must wake, see closed and leave first, or close would stall until the caller's timeout. The
     * state reset then runs under the lock.
     */
    void close() {
        closed = true;
        status = BluetoothGatt.GATT_FAILURE;
        pendingOperation = 0;
        notifyOperation = 0;
        responseSignal.release();
        responseSignal.release();
        synchronized( this ) {
            tagState = 0;
            challenge = null;
            sessionKeys.reset();
            sessionKeys.clearSessionKey();
        }
    }

    private BluetoothGatt gatt;
    private String tagMacAddress;
    private TagLogTransfer logTransferrer;

    synchronized void setLogTransferrer( TagLogTransfer tl ) {
        logTransferrer = tl;
    }

    protected synchronized void init( String tagMacAddress, BluetoothGatt gatt ) {
        this.closed = false;
        this.tagMacAddress = tagMacAddress;
        this.gatt = gatt;
    }

    /**
     * Bits of tagState, which setChallenge takes from the connection's auth flags.
     */
    private static final int TAG_STATE_ENCRYPTION_MASK = 0x0001;

    private static final int TAG_STATE_ACTIVATION_MASK = 0x0002;

    private static final int TAG_STATE_AUTHORIZED_MASK = 0x0004;

    protected boolean isTagAuthorized() {
        return ( tagState & TAG_STATE_AUTHORIZED_MASK ) == TAG_STATE_AUTHORIZED_MASK;
    }

    protected boolean isTagAuthorizationRequired() {
        final boolean res = ( tagState & TAG_STATE_ENCRYPTION_MASK ) == TAG_STATE_ENCRYPTION_MASK;
        CLog.v( LOG_TAG, "isTagAuthorizationRequired " + res + " state=" + tagState );
        return res;
    }

    /**
     * True when the activation bit is clear, so a tagState of 0 reports activated.
     */
    protected boolean isTagActivated() {
        return ( tagState & TAG_STATE_ACTIVATION_MASK ) != TAG_STATE_ACTIVATION_MASK;
    }

    /**
     * Holds the challenge and the session keys; authKey selects one, write and writeAndWait sign
     * and encrypt with it, and decryptPacket turns notified values into plaintext with it.
     */
    private final TagCrypto sessionKeys = new TagCrypto();

    private byte[] challenge;
    private int tagState = 0;
    private boolean closed = false;

    // enables logging of notification ciphertext and plaintext
    private boolean verboseLogging = false;

    /**
     * Clears only the closed flag; keys, challenge and tagState wiped by close stay cleared until
     * set again.
     */
    synchronized void reopen() {
        closed = false;
    }

    /**
     * With a challenge the flags are taken as tagState unchanged. Without one, flags lacking the
     * encryption bit give 0, while flags with it give 257, which has the encryption bit set and
     * the authorized bit clear, so authorization is required yet not granted. The challenge,
     * possibly null, is passed to the crypto helper either way.
     */
    protected void setChallenge( byte[] challengeIn, final int connectedAuthFlags ) {
        challenge = challengeIn;
        if( challengeIn != null ) {
            tagState = connectedAuthFlags;
        }
        else {
            if( ( connectedAuthFlags & TAG_STATE_ENCRYPTION_MASK ) == 0x00 ) {
                tagState = 0; // activated/encyption off by default
            }
            else {
                // this is an error
                CLog.e(LOG_TAG, "setChallenge: null challenge but authFlags " + connectedAuthFlags);
                tagState = 257;
            }
        }
        CLog.i(LOG_TAG, "Encryption flags " + connectedAuthFlags + ": Tag auth " + ( isTagAuthorizationRequired() ? "required" : "not required" ) + ": "
                + "Connection " + ( isTagAuthorized() ? "authorized" : "not authorized." ) + " Challenge=" + ( ( challenge == null ) ? "null" : StringUtils.getShortenedString( StringUtils.getHex( challenge ) ) ) );
        sessionKeys.setChallenge( challenge );
    }

    /**
     * Replaces all keys, adding them from the last list element to the first; an empty list leaves
     * none.
     */
    protected void setSessionKeys( List<TagSessionKey> keys ) {
        CLog.v( LOG_TAG, "setSessionKeys " +  keys + " size=" + keys.size() );
        sessionKeys.reset();
        for( int i = keys.size() - 1; i >= 0; --i ) {
            sessionKeys.addSessionKey( keys.get( i ) );
        }
    }

    protected void addSessionKey( TagSessionKey key ) {
        sessionKeys.addSessionKey( key );
    }

    /**
     * Selects the key at keyIndex (0 is logged as primary, any other as secondary), computes a
     * CMAC over the challenge and sends it unencrypted in a 20-byte command whose first byte is 1;
     * the bytes after the MAC stay zero. True means only that the write callback reported success,
     * not that the tag accepted the key; on failure the selected key is cleared.
     */
    protected boolean authKey( int keyIndex, BluetoothGattCharacteristic characteristic ) {
        CLog.i( LOG_TAG, "Attempting auth with " + ( keyIndex == 0 ? "primary" : "secondary" ) + " session key" );
        if( !sessionKeys.selectSessionKey( keyIndex ) ) {
            CLog.i( LOG_TAG, "Null key" );
            return false;
        }
        final byte[] partialMac = sessionKeys.computeCmac( challenge );

        // command byte followed by the first 16 bytes of the MAC
        final byte[] authCommand = new byte[ 20 ];
        TagCrypto.copyBytesAt( 16, authCommand, 1, partialMac, 0 );
        authCommand[ 0 ] = 1;
        if( write( characteristic, authCommand, WriteMode.Unencrypted ) ) {
            CLog.d( LOG_TAG, "Sent session key authentication command " + StringUtils.getHex( authCommand ) );
            return true;
        }
        CLog.w( LOG_TAG, "Failed to write authorization command or failed to authorize" );
        sessionKeys.clearSessionKey();
        return false;
    }

    protected void deauth() {
        sessionKeys.clearSessionKey();
    }

    /**
     * Returns the characteristic's value after a successful read callback, or null for a null
     * characteristic or GATT, a refused start, a failure status, a timeout or close. An interrupt
     * does not end the call: the loop simply waits again.
     */
    byte[] readCharacteristicSync( BluetoothGattCharacteristic characteristic ) {
        synchronized( this ) {
            responseSignal.drainPermits();
            pendingOperation = 1;  // 1 == read
            pendingCharacteristic = characteristic;
            if( characteristic == null ) {
                CLog.w( LOG_TAG, "Characteristic is null" );
            }
            else if( gatt == null ) {
                CLog.w( LOG_TAG, "GATT is null" );
            }
            else {
                if( gatt.readCharacteristic( characteristic ) ) {
                    for( ; ; ) {
                        if( closed ) break;
                        try {
                            if( responseSignal.tryAcquire( WAIT_TIME_S, TimeUnit.SECONDS ) ) {
                                if( this.status == BluetoothGatt.GATT_SUCCESS ) {
                                    return characteristic.getValue();
                                }
                                break;
                            }
                            else {
                                CLog.w( LOG_TAG, "Timed out in synchronous read" );
                                break;
                            }
                        }
                        catch( InterruptedException e ) {
                            CLog.w( LOG_TAG, "Interrupted exception in synchronous read" );
                        }
                    }
                }
                else {
                    CLog.w( LOG_TAG, "Unable to initiate read" );
                }
            }
            // Clearing the marker makes readNotify ignore a late callback for this read.
            pendingOperation = 0;
        }
        return null;
    }

    /**
     * Signs, then encrypts: Authenticated adds a session-key signature only once the tag is
     * authorized, and every mode but Unencrypted is encrypted when the tag requires authorization,
     * so ServerSigned is encrypted but not signed here. Returns true only when writeNotify reports
     * GATT_SUCCESS within the timeout.
     */
    protected synchronized boolean write( BluetoothGattCharacteristic characteristic, byte[] valueIn, WriteMode mode ) {
        byte[] value = valueIn;

        responseSignal.drainPermits();
        pendingOperation = 2;  // 2 == write
        pendingCharacteristic = characteristic;
        if( closed ) return false;

        if( mode == WriteMode.Authenticated ) {
            if( isTagAuthorized() ) {
                CLog.v( LOG_TAG, "write: signCommandUsingSessionKey" );
                value = sessionKeys.computeChallengeResponse( tagMacAddress, value );
            }
        }
        if( ( mode != WriteMode.Unencrypted ) && isTagAuthorizationRequired() ) {
            CLog.v( LOG_TAG, "write: encryptPacketToTag" );
            value = sessionKeys.encryptCharacteristicPayload( characteristic, value );
            if( value == null ) {
                CLog.w( LOG_TAG, "Failed to encrypt packet" );
                return false;
            }
        }
        if( characteristic == null ) {
            CLog.w( LOG_TAG, "Characteristic is null" );
        }
        else if( gatt == null ) {
            CLog.w( LOG_TAG, "GATT is null" );
        }
        else if( characteristic.setValue( value ) ) {
            if( gatt.writeCharacteristic( characteristic ) ) {
                for( ; ; ) {
                    if( closed ) break;
                    try {
                        if( responseSignal.tryAcquire( WAIT_TIME_S, TimeUnit.SECONDS ) ) {
                            return ( this.status == BluetoothGatt.GATT_SUCCESS );
                        }
                        else {
                            CLog.w( LOG_TAG, "Timed out in synchronous write" );
                            break;
                        }
                    }
                    catch( InterruptedException e ) {
                        CLog.w( LOG_TAG, "Interrupted exception in synchronous write" );
                    }
                }
            }
            else {
                CLog.w( LOG_TAG, "Unable to initiate write" );
            }
        }
        else {
            CLog.w( LOG_TAG, "Unable to write characteristic locally" );
        }
        pendingOperation = 0;
        return false;
    }

    /**
     * Matches by object identity of the characteristic and by the pending code, so callbacks for
     * other characteristics, or arriving after the waiter gave up, wake nobody. When closed it
     * releases regardless so a blocked caller can leave.
     */
    protected void readNotify( BluetoothGattCharacteristic characteristic, int statusIn ) {
        if( closed ) {
            responseSignal.release();
            return;
        }
        if( ( pendingOperation == 1 ) && ( pendingCharacteristic == characteristic ) ) {
            this.status = statusIn;
            pendingOperation = 0;
            responseSignal.release();
        }
    }


    protected void writeNotify( BluetoothGattCharacteristic characteristic, int statusIn ) {
        if( closed ) {
            responseSignal.release();
            return;
        }
        if( ( pendingOperation == 2 ) && ( pendingCharacteristic == characteristic ) ) {
            this.status = statusIn;
            pendingOperation = 0;
            responseSignal.release();
        }
    }

    /**
     * During a log transfer each notification goes to logTransferrer, and only the one it reports
     * as completing the transfer wakes the waiter, with success decided by the CRC check. During
     * writeAndWait the first notification on that characteristic counts as the reply.
     */
    void onLogNotify( BluetoothGattCharacteristic characteristic ) {
        if( closed ) {
            responseSignal.release();
            return;
        }
        if( notifyCharacteristic == characteristic ) {
            if( notifyOperation == 3 ) {
                if( logTransferrer.handleNotification( characteristic, characteristic.getValue() ) ) {
                    if( logTransferrer.isCrcOk() ) {
                        writeResult = BluetoothGatt.GATT_SUCCESS;
                    }
                    else {
                        writeResult = BluetoothGatt.GATT_FAILURE;
                    }
                    notifyOperation = 0;
                    responseSignal.release();
                }
            }
            else if( notifyOperation == 2 ) {
                writeResult = BluetoothGatt.GATT_SUCCESS;
                notifyOperation = 0;
                responseSignal.release();
            }
        }
    }

    /**
     * Last logged decryption state; null until the first packet so the first state is always
     * logged, and afterwards only changes are.
     */
    Boolean decryptionActive = null;

    /**
     * When the connection is authorized, replaces the notified value in place with its plaintext,
     * so later getValue calls on the characteristic see plaintext. A value that is not exactly 20
     * bytes stays as received and the state log is skipped.
     */
    void decryptPacket( BluetoothGattCharacteristic characteristic ) {

        if( closed ) return;

        final byte[] value = characteristic.getValue();

        final boolean decryptionActive = isTagAuthorized();
        if( decryptionActive ) {
            if( value.length != 20 ) {
                CLog.e( LOG_TAG, "decryptPacket requires 20 bytes, received " + value.length );
                return;
            }
            if( verboseLogging ) {
                CLog.d( LOG_TAG, "notify ciphertext " + StringUtils.getHex( value ) + " uuid " + characteristic.getUuid() );
            }
            byte[] plainText = sessionKeys.buildChallengeResponse( value );
            if( verboseLogging ) {
                CLog.d( LOG_TAG, "notify plaintext  " + StringUtils.getHex( plainText ) );
            }
            characteristic.setValue( plainText );
        }
        if( ( this.decryptionActive == null ) || ( decryptionActive != this.decryptionActive ) ) {
            CLog.i( LOG_TAG, "Packet decryption is " + ( decryptionActive ? "" : "not " ) + "active" );
            this.decryptionActive = decryptionActive;
        }
    }

    /**
     * Prepares the payload as write does, subscribes to notifications on the same characteristic,
     * writes, and returns the notified value. Each permit wakes the loop, but it returns only once
     * writeNotify has cleared pendingOperation and onLogNotify has cleared notifyOperation, in
     * either order; after only the write callback, for example, it waits up to another 10 s for
     * the notification.
     */
    synchronized byte[] writeAndWait( BluetoothGattCharacteristic characteristic, byte[] valueIn, WriteMode mode ) {
        byte[] value = valueIn;
        responseSignal.drainPermits();
        notifyOperation = 2;  // 2 == write
        notifyCharacteristic = characteristic;
        pendingOperation = 2;  // 2 == write
        pendingCharacteristic = characteristic;
        if( closed ) {
            return null;
        }
        if( mode == WriteMode.Authenticated ) {
            if( isTagAuthorized() ) {
                CLog.v( LOG_TAG, "writeAndWait: signCommandUsingSessionKey" );
                value = sessionKeys.computeChallengeResponse( tagMacAddress, value );
            }
        }
        if( ( mode != WriteMode.Unencrypted ) && isTagAuthorizationRequired() ) {
            CLog.v( LOG_TAG, "writeAndWait: encryptPacketToTag" );
            value = sessionKeys.encryptCharacteristicPayload( characteristic, value );
            if( value == null ) {
                CLog.w( LOG_TAG, "Failed to encrypt packet" );
                return null;
            }
        }
        if( characteristic == null ) {
            CLog.w( LOG_TAG, "Characteristic is null" );
        }
        else if( gatt == null  ) {
            CLog.w( LOG_TAG, "GATT is null" );
        }
        else if( characteristic.setValue( value ) ) {
            if( gatt.setCharacteristicNotification( characteristic, true ) ) {
                if( gatt.writeCharacteristic( characteristic ) ) {
                    for( ; ; ) {
                        if( closed ) break;
                        try {
                            if( responseSignal.tryAcquire( WAIT_TIME_S, TimeUnit.SECONDS ) ) {
                                if( ( pendingOperation == 0 ) && ( notifyOperation == 0 ) ) {
                                    if( writeResult == BluetoothGatt.GATT_SUCCESS ) {
                                        if( verboseLogging ) {
                                            CLog.d( LOG_TAG, "write notification " + StringUtils.getHex( characteristic.getValue() ) );
                                        }
                                        return notifyCharacteristic.getValue();
                                    }
                                    else {
                                        break;
                                    }
                                }
                            }
                            else {
                                CLog.w( LOG_TAG, "Timed out in synchronous write notify" );
                                break;
                            }
                        }
                        catch( InterruptedException e ) {
                            CLog.w( LOG_TAG, "Interrupted exception in synchronous write notify" );
                        }
                    }
                }
                else {
                    CLog.w( LOG_TAG, "Unable to initiate write notify" );
                }
            }
            else {
                CLog.w( LOG_TAG, "Unable to subscribe to notifications" );
            }
        }
        else {
            CLog.w( LOG_TAG, "Unable to write characteristic locally" );
        }
        // Resetting both markers makes late callbacks for this exchange match nothing.
        pendingOperation = 0;
        notifyOperation = 0;
        return null;
    }

    /**
     * Starts a log transfer and blocks until onLogNotify reports it complete, returning the chunk
     * only when its CRC passed. It aborts only after a 20 s wait with no change in the expected
     * sequence number: lastSeq starts at 0, so an expected sequence still at 0 after the first
     * wait aborts, while readings of 5 then 5 abort after the second. Unlike the other waits, an
     * interrupt ends the transfer.
     */
    synchronized LogChunk transferLog( byte logType, long startOfLog, int transferId, boolean bOnce ) {
        responseSignal.drainPermits();
        if( closed ) {
            return null;
        }
        // Only notifications are awaited, so readNotify and writeNotify find no pending operation
        // and do nothing.
        pendingOperation = 0;
        notifyOperation = 3;  // 3 == log xfer
        notifyCharacteristic = logTransferrer.getStreamCharacteristic();
        if( logTransferrer.startTransfer( logType, startOfLog, transferId, bOnce ) ) {
            try {
                short lastSeq = 0;
                for( ; ; ) {
                    if( responseSignal.tryAcquire( 2 * WAIT_TIME_S, TimeUnit.SECONDS ) ) {
                        if( !closed && ( writeResult == BluetoothGatt.GATT_SUCCESS ) ) {
                            return logTransferrer.getChunk();
                        }
                        break;
                    }
                    else {
                        short nextSeq = logTransferrer.getExpectedSeq();
                        if (nextSeq == lastSeq) {
                            CLog.w(LOG_TAG, "Aborting transfer with no progress in " + (2 * WAIT_TIME_S) + " seconds. Challenge: " + StringUtils.getShortenedString( StringUtils.getHex( challenge ) ));
                            break;
                        }
                        lastSeq = nextSeq;
                        CLog.d( LOG_TAG, "Transferring...");
                    }
                }
            }
            catch( InterruptedException e ) {
                CLog.w( LOG_TAG, "Interrupted exception in synchronous read" );
            }
        }
        else {
            CLog.w( LOG_TAG, "Failed to start log xfer" );
        }
        notifyOperation = 0;
        return null;
    }
}
