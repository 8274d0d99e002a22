/*
 * Pushes a firmware image to a tag over Bluetooth GATT through TagSynchronousAccess.
 * findCharacteristics must run first to locate the control and data characteristics. performUpdate
 * then splits the image into 20-byte chunks, sends a prepare command and checks the local checksum
 * against the server one. It then sends the length, streams the chunks and finishes with a
 * verification packet carrying the checksum and optional extra bytes. Control commands are
 * authenticated writes whose replies handleResponse decodes by their first byte, data chunks are
 * unencrypted writes, and status tracks each stage through synchronized accessors.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talvario.sdk.util.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

class OtaFuManager {
    private final static String TAG = "OTAFUManager";
    /**
     * Receives the command opcodes used here (1 prepare, 2 length, 3 verification, 8 group
     * checksum) and returns the reply bytes.
     */
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    /**
     * When the second data characteristic exists, sendData writes groups of chunks across the
     * second to fourth ones.
     */
    private BluetoothGattCharacteristic dataCharacteristic2;
    private BluetoothGattCharacteristic dataCharacteristic3;
    private BluetoothGattCharacteristic dataCharacteristic4;
    private long firmwareLength = 0;
    private TagSynchronousAccess tagAccess;

    /**
     * The image split into 20-byte rows, the last row shorter when the length is not a multiple of
     * 20; loadFirmware fills it, and verifyCrc and sendData read it.
     */
    private byte[][] chunks;
    private int chunkCount;
    /**
     * Checked after each data write in sendData; findCharacteristics and performUpdate reset it to
     * false.
     */
    private boolean abort;
    private String status;
    /**
     * Whole-image checksum computed in verifyCrc and reused by sendVerification, which therefore
     * depends on verifyCrc having run first.
     */
    private OtaCrc16 crc = new OtaCrc16();

    OtaFuManager(TagSynchronousAccess htTagAccess) {
        this.tagAccess = htTagAccess;
    }

    private void enableNotifications(BluetoothGatt gatt) throws Exception {

        // Notifications are enabled only on the control characteristic, where command replies are
        // read.
        gatt.setCharacteristicNotification(controlCharacteristic, true);
    }

    private boolean sendLength() {
        try {
            CLog.i(TAG, "Sending Length");
            // The packet is opcode 2 followed by the image length as 3 little-endian bytes; for
            // example 70000 (0x011170) goes out as 02 70 11 01, so only the low 24 bits of the
            // length are sent.
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.put((byte) 2);
            buf.put((byte) (firmwareLength & 0xFF));
            buf.put((byte) ((firmwareLength >> 8) & 0xFF));
            buf.put((byte) ((firmwareLength >> 16) & 0xFF));
            // Any exception in the write is caught below and counts as failure.
            byte[] response = tagAccess.writeAndWait(controlCharacteristic, buf.array(), TagSynchronousAccess.WriteMode.Authenticated);
            return handleResponse(response);
        } catch (Exception e) {
            CLog.e(TAG, "Error in sendLength: " + e.getMessage());
            return false;
        }
    }

    private boolean sendPrepare() {
        try {
            CLog.i(TAG, "Sending Prepare");
            byte[] request = new byte[1];
            request[0] = 1;
            byte[] response = tagAccess.writeAndWait(controlCharacteristic, request, TagSynchronousAccess.WriteMode.Authenticated);
            return handleResponse(response);

        } catch (Exception e) {
            CLog.e(TAG, "Error in sendPrepare: " + e.getMessage());
            return false;
        }
    }

    private synchronized void updateProgress() {
        if (chunkCount>0) {
            // progress percentage; it is computed but not stored
            int progress = 100 * chunksSent / chunkCount;
        }
    }

    private boolean sendVerification(byte[] hmac) {
        boolean status = true;
        try {
            CLog.i(TAG, "Sending Verification, cmac " + (hmac!=null? "not null":"null"));
            // The packet is opcode 3 plus 4 checksum bytes (5 bytes), or those plus 8 hmac bytes
            // (13 bytes); a longer hmac overflows the buffer, and the catch below returns false.
            ByteBuffer packet = ByteBuffer.allocate(hmac != null ? 13 : 5);
            packet.put((byte) 3);
            // getCrcBytes finalizes on its first call and returns the same bytes on later calls.
            packet.put(crc.getCrcBytes());
            if (hmac!=null) {
                packet.put(hmac);
            }
            byte[] response = tagAccess.writeAndWait(controlCharacteristic, packet.array(), TagSynchronousAccess.WriteMode.Authenticated);
            status = handleResponse(response);
            if (status==false) {
                CLog.e(TAG, "CRC failure: "+ StringUtils.getHex(packet.array()) +" cmac="+StringUtils.getHex(hmac));
            }
            return status;
        } catch (Exception e) {
            CLog.e(TAG, "Error in sendVerification: " + e.getMessage());
            return false;
        }
    }

    boolean findCharacteristics(BluetoothGatt gatt) {


        // A missing service, control characteristic or first data characteristic fails the setup.
        BluetoothGattService service = gatt.getService(UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f"));

        if (service==null) {
            CLog.e(TAG, "Can't find OTAFU service");
            return false;
        }

        controlCharacteristic = service.getCharacteristic(UUID.fromString("e3dd50bf-f7a7-4e99-838e-570a086c666b"));

        if (controlCharacteristic==null) {
            CLog.e(TAG, "Can't find OTAFU Control characteristic");
            return false;
        }

        dataCharacteristic = service.getCharacteristic(UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe36"));

        if (dataCharacteristic==null) {
            CLog.e(TAG, "Can't find OTAFU Data characteristic");
            return false;
        }

        // the extra data characteristics are optional
        dataCharacteristic2 = service.getCharacteristic(UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe37"));
        dataCharacteristic3 = service.getCharacteristic(UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe38"));
        dataCharacteristic4 = service.getCharacteristic(UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe39"));
        // Resets the transfer counters and the abort flag before a new transfer.
        chunkCount = 0;
        chunksSent = 0;
        abort = false;
        return true;
    }

    private boolean verifyCrc(byte[] serverCrc) {
        // Starts from a fresh state each time, because a finalized OtaCrc16 rejects further
        // updates.
        crc.reset();
        for (int i=0; i<chunks.length; i++) {
            if (!crc.update(chunks[i])) {
                return false;
            }
        }

        // A missing server checksum is logged but still passes; only a mismatch fails.
        if (serverCrc!=null) {
            if (!Arrays.equals(crc.getCrcBytes(), serverCrc)) {
                CLog.e(TAG, "Calculated CRC does not match server CRC: "+toHex(crc.getCrcBytes())+" "+toHex(serverCrc).toString());
                return false;
            } else {
                CLog.v(TAG, "Calculated CRC matches server CRC.");
            }
        } else {
            CLog.e(TAG, "No CRC from server.");
        }
        return true;
    }

    private boolean loadFirmware(byte[] image) {

        firmwareLength = image.length;
        // For example, a 45-byte image gives 2 full chunks plus a 5-byte last chunk, so chunkCount
        // is 3.
        chunkCount = (int) (firmwareLength / 20);
        int extra = (int) (firmwareLength % 20);
        if (extra == 0) {
            chunks = new byte[chunkCount][20];
        } else {
            chunkCount += 1;
            chunks = new byte[chunkCount][20];
            // Replaces the last 20-byte row with one of exact length, so the final write carries
            // no padding.
            chunks[chunkCount-1] = new byte[extra];
        }

        for (int i = 0; i < chunks.length; i++) {
            for (int j = 0; j < 20; j++) {
                // The break stops copying at the end of the image, which can only happen inside
                // the short last chunk.
                if (i * 20 + j < firmwareLength) {
                    chunks[i][j] = image[i * 20 + j];
                } else {
                    break;
                }
            }
        }

        // chunks[chunkCount-1] needs at least one chunk; an empty image makes chunkCount 0 and
        // throws here, and performUpdate's catch turns that into failure.
        CLog.i(TAG, "Length="+firmwareLength+
                " CCount=" + chunkCount +
                " last=" + chunks[chunkCount-1].length);
        return true;
    }

    private boolean isImageValid(byte[] image) {
        // Only null is rejected; an empty image passes this check.
        return image!=null;
    }

    private boolean handleResponse(byte[] packet) {
        String reason = null;
        String message = null;
        // A null or empty reply returns false without setting status.
        if (packet != null && packet.length > 0) {
            switch (packet[0]) {
                case 0:
                    reason = "OK";
                    break;
                case 1:
                    reason = "Unsupported command";
                    break;
                case 2:
                    reason = "Illegal state";
                    break;
                case 4:
                    reason = "Invalid image";
                    break;
                case 5:
                    reason = "Invalid image size";
                    break;
                case 6:
                    reason = "More data";
                    break;
                case 7:
                    reason = "CRC failure";
                    break;
                case 8:
                    reason = "Missing version stamp";
                    break;
                case 9:
                    reason = "Wrong hardware version";
                    break;
                case 10:
                    reason = "Would downgrade";
                    break;
                case 11:
                    reason = "Pending image";
                    break;
                default:
                    reason = "Unknown";
                    break;
            }
            // Only code 0 succeeds; every other code, including More data and unknown values, sets
            // status to the reason and returns false.
            if (packet[0]==0) {
                CLog.i(TAG, "Response OK from tag OTA");
                return true;
            } else {
                message = "Response from tag OTA: " + reason;
            }
            updateProgress();

            setStatus(message);
            CLog.e(TAG, message+" ("+packet[0]+")");
        }
        return false;
    }

    /**
     * Counts chunks handed to write calls, including chunks resent after group checksum failures,
     * so it can exceed chunkCount.
     */
    private int chunksSent;

    private boolean sendData() {
        try {
            CLog.i(TAG, "Sending Data");
            setStatus("Sending");
            OtaCrc16 crc2 = new OtaCrc16();
            boolean firstPacket = true;
            // Group mode is chosen only by the presence of the second data characteristic.
            boolean useMultiChunkCrc = dataCharacteristic2!=null;
            boolean multiChunkCrcSupported = true;
            int consecutiveCrcFailures = 0;
            int i = 0;
            while (i < chunks.length) {
                updateProgress();
                // Each pass writes up to three chunks, to data characteristics 2, 3 and 4 in turn,
                // and then asks the tag to confirm their checksum.
                if (useMultiChunkCrc) {
                    int k = 0;
                    // crc1 covers only this group of up to three chunks; crc2 accumulates every
                    // chunk sent, resends included, and is only logged at the end.
                    final OtaCrc16 crc1 = new OtaCrc16();
                    boolean successfulWrite;
                    if (i < chunks.length) {
                        k++;
                        chunksSent++;
                        crc1.update(chunks[i]);
                        crc2.update(chunks[i]);
                        successfulWrite = tagAccess.write(dataCharacteristic2,
                                chunks[i],
                                TagSynchronousAccess.WriteMode.Unencrypted);

                        CLog.i(TAG, "Sending chunk " + i + "/" + chunks.length + " got " + successfulWrite);

                        i++;
                        if (!successfulWrite || abort) {
                            CLog.w(TAG, "Aborting OTA.");
                            return false;
                        }
                    }
                    if (i < chunks.length) {
                        chunksSent++;
                        k++;
                        crc1.update(chunks[i]);
                        crc2.update(chunks[i]);
                        successfulWrite = tagAccess.write(dataCharacteristic3,
                                chunks[i],
                                TagSynchronousAccess.WriteMode.Unencrypted);
                        i++;
                        if (!successfulWrite || abort) {
                            CLog.w(TAG, "Aborting OTA.");
                            return false;
                        }
                    }

                    if (i < chunks.length) {
                        chunksSent++;
                        k++;
                        crc1.update(chunks[i]);
                        crc2.update(chunks[i]);
                        successfulWrite = tagAccess.write(dataCharacteristic4,
                                chunks[i],
                                TagSynchronousAccess.WriteMode.Unencrypted);
                        i++;
                        if (!successfulWrite || abort) {
                            CLog.w(TAG, "Aborting OTA.");
                            return false;
                        }
                    }

                    if (multiChunkCrcSupported) {
                        // The packet is opcode 8, the chunk count k, the 4-byte little-endian
                        // index of the group's first chunk, then the group's 4 checksum bytes, 10
                        // bytes in all; after sending chunks 6, 7 and 8, i is 9 and k is 3, so
                        // offset is 6.
                        ByteBuffer packet = ByteBuffer.allocate(10);
                        packet.order(ByteOrder.LITTLE_ENDIAN);
                        packet.put((byte) 8);
                        packet.put((byte) k);
                        int offset = i - k;
                        packet.putInt(offset);
                        packet.put(crc1.getCrcBytes());
                        byte[] response = tagAccess.writeAndWait(controlCharacteristic, packet.array(), TagSynchronousAccess.WriteMode.Authenticated);
                        if (response == null) {
                            return false;
                        } else if (response[0] == 0) {
                            consecutiveCrcFailures = 0;
                        } else if (response[0] == 7) {
                            consecutiveCrcFailures++;
                            if (consecutiveCrcFailures > 3) {
                                CLog.i(TAG, "3 CRC failures - aborting");
                                response[0] = 11;
                                handleResponse(response);
                                return false;
                            }
                            CLog.i(TAG, "Chunk failed, retry");
                            i = offset;
                        } else if (firstPacket && response[0] == 2) {
                            // Illegal state - multi chunk crc probably isn't supported
                            multiChunkCrcSupported = false;
                            // From here on no group checksum packets are sent.
                            CLog.i(TAG, "Detected fastmode without chunk crc");
                        } else {
                            handleResponse(response);
                            return false;

                        }
                    }
                    // Without group checksums, each pass adds a fourth chunk on the first data
                    // characteristic, so a pass covers up to four chunks.
                    if (!multiChunkCrcSupported && i < chunks.length) {
                        chunksSent++;
                        tagAccess.write(dataCharacteristic, chunks[i],
                                TagSynchronousAccess.WriteMode.Unencrypted);
                        i++;
                    }
                    // Only the first checksum reply can switch off group checksums; a later code 2
                    // falls through to the error branch.
                    firstPacket = false;
                    continue;
                }
                // Single-characteristic mode sends one chunk per pass on the first data
                // characteristic and stops at the first failed write.
                chunksSent++;
                boolean successfulWrite = tagAccess.write(dataCharacteristic, chunks[i],
                        TagSynchronousAccess.WriteMode.Unencrypted);
                CLog.i(TAG, "Sending chunk " + i + " got " + successfulWrite);
                if (!successfulWrite || abort) {
                    CLog.w(TAG, "Aborting OTA.");
                    return false;
                }
                i++;
            }
            CLog.i(TAG, "final cksum = "+toHex(crc2.getCrcBytes()));
            return true;
        } catch (
                Exception e) {
            CLog.e(TAG, "Error in sendData: " + e.getMessage());
            return false;
        }
    }

    boolean performUpdate(byte[] image, byte[] serverCrc, byte[] serverHmac, BluetoothGatt gatt) throws Exception {


        // The counters are reset here as well, but performUpdate still needs the characteristics
        // that findCharacteristics stored.
        chunkCount = 0;
        chunksSent = 0;
        abort = false;
        boolean isSuccess = false;

        try {
            setStatus("Connecting");
            enableNotifications(gatt);
            // The steps run in this order and stop at the first failure; verifyCrc must come
            // before sendVerification, which sends the checksum that verifyCrc leaves in crc.
            if (!isImageValid(image)) {
                setStatus("Invalid image");
                CLog.e(TAG, "firmware check failed");
            } else if (!loadFirmware(image)) {
                setStatus("Invalid image");
                CLog.e(TAG, "failed to load firmware");
            } else if (!sendPrepare()) {
                setStatus("Unable to connect");
                CLog.e(TAG, "failed to send prepare");
            } else if (!verifyCrc(serverCrc)) {
                setStatus("Invalid image");
                CLog.e(TAG, "failed to calculate CRC");
            } else if (!sendLength()) {
                setStatus("Unable to connect");
                CLog.e(TAG, "failed to send length");
            } else if (!sendData()) {
                setStatus("Send failed");
                CLog.e(TAG, "failed to send data");
            } else if (!sendVerification(serverHmac)) {
                // No status is set here, so status keeps whatever handleResponse or an earlier
                // step left.
                CLog.e(TAG, "failed to send verification");

            } else {
                setStatus("Success");
                isSuccess = true;
                CLog.i(TAG, "OTAFU Successful.");
            }
        } catch (Exception e) {
            // Any exception from the steps, including one from enableNotifications, ends up here
            // and makes the method return false.
            CLog.e(TAG, e.getMessage() + Arrays.toString(e.getStackTrace()));
        }
        return isSuccess;
    }
    synchronized void setStatus(String status) {
        this.status = status;
    }

    synchronized String getStatus() {
        return status;
    }

    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static String toHex(byte[] raw) {
        // Each byte becomes two uppercase hex digits, high nibble first; for example 0x1F becomes
        // "1F".
        char[] hexChars = new char[raw.length * 2];
        for (int j = 0; j < raw.length; j++) {
            int v = raw[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }
}
