/*
 * Describes a tag to the server when it connects: MAC address, connection count, firmware and
 * hardware versions, a raw status chunk and an optional challenge. One constructor reads these
 * from a TagStatus and Base64-encodes a byte challenge; the other takes every value ready-made.
 * Equality and hashing cover every field except the transient tagStatus.
 */
package com.talvario.sdk.internal.types;

import android.util.Base64;

import com.talvario.sdk.types.Version;

public class TagConnectionRequest {
    public final String tagMacAddress;

    public final int tagConnectionNumber;

    public final Version currentFirmwareVersion;

    public final Version hardwareVersion;

    /**
     * Transient, so serialisers leave it out, and equals and hashCode ignore it too.
     */
    public final transient TagStatus tagStatus;

    public final LogChunk raw;

    public final String challenge;

    /**
     * tagStatus must be non-null, because every field is read from it.
     */
    public TagConnectionRequest(TagStatus tagStatus, byte[] challenge) {
        this.tagMacAddress = tagStatus.getTagMacAddress();
        this.currentFirmwareVersion = tagStatus.getCurrentFirmwareVersion();
        this.hardwareVersion = tagStatus.getHardwareVersion();
        this.tagStatus = tagStatus;
        this.tagConnectionNumber=tagStatus.getCountConnections();
        this.raw = tagStatus.rawStatus;
        if (challenge != null) {
            // Base64.DEFAULT wraps lines and ends the text with a newline, so the encoded
            // challenge carries line breaks. A null challenge stays null.
            this.challenge = Base64.encodeToString(challenge, Base64.DEFAULT);
        } else {
            this.challenge = null;
        }
    }

    public TagConnectionRequest(
            String tagMacAddress,
            int tagConnectionNumber,
        Version currentFirmwareVersion,
            Version hardwareVersion,
            TagStatus tagStatus,
            LogChunk raw,
            String challenge) {
            this.tagMacAddress = tagMacAddress;
            this.tagConnectionNumber = tagConnectionNumber;
            this.currentFirmwareVersion = currentFirmwareVersion;
            this.hardwareVersion = hardwareVersion;
            this.tagStatus = tagStatus;
            this.raw = raw;
            this.challenge = challenge;
        }

     @Override
     public boolean equals(Object o) {
         if (this == o) return true;
         if (!(o instanceof TagConnectionRequest)) return false;

         TagConnectionRequest that = (TagConnectionRequest) o;

         // tagMacAddress and both versions are dereferenced without checks, so they must be
         // non-null. raw and challenge may be null, and two nulls compare equal.
         if (tagConnectionNumber != that.tagConnectionNumber) return false;
         if (!tagMacAddress.equals(that.tagMacAddress)) return false;
         if (!currentFirmwareVersion.equals(that.currentFirmwareVersion)) return false;
         if (!hardwareVersion.equals(that.hardwareVersion)) return false;
         if (raw != null ? !raw.equals(that.raw) : that.raw != null) return false;
         return challenge != null ? challenge.equals(that.challenge) : that.challenge == null;
     }

     @Override
     public int hashCode() {
         // Uses the same fields as equals, with 0 contributed for a null raw or challenge.
         int result = tagMacAddress.hashCode();
         result = 31 * result + tagConnectionNumber;
         result = 31 * result + currentFirmwareVersion.hashCode();
         result = 31 * result + hardwareVersion.hashCode();
         result = 31 * result + (raw != null ? raw.hashCode() : 0);
         result = 31 * result + (challenge != null ? challenge.hashCode() : 0);
         return result;
     }

    @Override
    public String toString() {
        // Only the address and the two versions are printed.
        return "TagConnectionRequest [tagMacAddress=" + tagMacAddress + ", currentFirmwareVersion="
            + currentFirmwareVersion + ", hardwareVersion=" + hardwareVersion + "]";
    }
}
