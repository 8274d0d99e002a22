/*
 * Server reply to a tag connection, built on AppServerResponse. It carries a desired firmware
 * version with image, CRC and CMAC strings, log chunk descriptions, tag instructions, a session
 * key and its hash, a large firmware description, and a decoded status of component versions.
 * Nested types model the large firmware, the component versions and the decoded status. Every
 * field is final and set once by the constructor, and equals covers only eight of them.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.Version;
import com.talvario.sdk.util.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.SortedMap;

public class TagConnectionResponse extends AppServerResponse {
    public final Version desiredFirmwareVersion;

    public final String desiredFirmwareImage;
    public final String desiredFirmwareCrc;
    public final String desiredFirmwareCmac;

    /**
     * Both lists are stored as given. A null list compares equal only to another null.
     */
    public final List<LogChunkDesc> missingLogChunks;
    public final List<TagInstruction> instructions;
    public final String sessionKey;
    public final String sessionKeyHash;
    public final LargeFirmwareDesc desiredApuFirmware;
    public final DecodedTagStatus tagStatus;

    public static class DecodedTagStatus {
        /**
         * A SortedMap, so toString lists the components in key order.
         */
        public final SortedMap<String, ApuVersion> fwComponentVersions;

        public DecodedTagStatus(SortedMap<String, ApuVersion> fwComponentVersions) {
            this.fwComponentVersions = fwComponentVersions;
        }

        @Override
        public String toString() {
            return "fwComponentVersions=" + fwComponentVersions;
        }
    }

    static public class LargeFirmwareDesc {
        public final String payloadDesc;
        public final String payloadBlobUrl;

        /**
         * This is the only input to getLocalStorageIdentifier, so the identifier depends on this
         * value and not on the URL.
         */
        public final String payloadBlobSha256;
        public final String secretBlob;
        public final String secretBlobIv;

        public LargeFirmwareDesc(
                String payloadDesc,
                String payloadBlobUrl,
                String payloadBlobSha256,
                String secretBlob,
                String secretBlobIv) {
            this.payloadDesc = payloadDesc;
            this.payloadBlobUrl = payloadBlobUrl;
            this.payloadBlobSha256 = payloadBlobSha256;
            this.secretBlob = secretBlob;
            this.secretBlobIv = secretBlobIv;
        }

        public String getLocalStorageIdentifier() {
            return StringUtils.hash(payloadBlobSha256);
        }

        @Override
        public String toString() {
            // The digest, secret, IV and identifier go through StringUtils.getShortenedString,
            // while the description and URL are printed as is.
            return "LargeFirmwareDesc{" +
                "payloadDesc='" + payloadDesc + '\'' +
                ", payloadBlobUrl='" + payloadBlobUrl + '\'' +
                ", payloadBlobSha256='" + StringUtils.getShortenedString(payloadBlobSha256) + '\'' +
                ", secretBlob='" + StringUtils.getShortenedString(secretBlob) + '\'' +
                ", secretBlobIv='" + StringUtils.getShortenedString(secretBlobIv) + '\'' +
                ", localStorageIdentifier='" + StringUtils.getShortenedString(getLocalStorageIdentifier()) + '\'' +
                '}';
        }
    }

    static public class ApuVersion {
        final public int major;
        final public int minor;
        final public int build;
        public ApuVersion(int major, int minor, int build) {
            this.major = major;
            this.minor = minor;
            this.build = build;
        }

        @Override
        public String toString() {
            // Dotted form: major 1, minor 4 and build 20 print as 1.4.20.
            return major + "." + minor + "." + build;
        }
    }

    public TagConnectionResponse(
            Version desiredFirmwareVersion,
            String desiredFirmwareImage,
            String desiredFirmwareCrc,
            String desiredFirmwareCmac,
            List<LogChunkDesc> missingLogChunks,
            List<TagInstruction> instructions,
            String sessionKey,
            String sessionKeyHash,
            LargeFirmwareDesc desiredApuFirmware,
            DecodedTagStatus disabledTagStatus) {
        this.desiredFirmwareVersion = desiredFirmwareVersion;
        this.desiredFirmwareImage = desiredFirmwareImage;
        this.desiredFirmwareCrc = desiredFirmwareCrc;
        this.desiredFirmwareCmac = desiredFirmwareCmac;
        this.missingLogChunks=missingLogChunks;
        this.instructions=instructions;
        this.sessionKey=sessionKey;
        this.sessionKeyHash=sessionKeyHash;
        this.desiredApuFirmware = desiredApuFirmware;
        // The disabledTagStatus argument becomes the tagStatus field.
        this.tagStatus = disabledTagStatus;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass comparison, an instance of a subclass never equals a plain
        // TagConnectionResponse.
        if (o == null || getClass() != o.getClass()) return false;
        TagConnectionResponse that = (TagConnectionResponse) o;
        // desiredApuFirmware and tagStatus are not compared, so responses that differ only there
        // are equal. Every comparison here is null-safe.
        return Objects.equals(desiredFirmwareVersion, that.desiredFirmwareVersion) &&
                Objects.equals(desiredFirmwareImage, that.desiredFirmwareImage) &&
                Objects.equals(desiredFirmwareCrc, that.desiredFirmwareCrc) &&
                Objects.equals(desiredFirmwareCmac, that.desiredFirmwareCmac) &&
                Objects.equals(missingLogChunks, that.missingLogChunks) &&
                Objects.equals(instructions, that.instructions) &&
                Objects.equals(sessionKey, that.sessionKey) &&
                Objects.equals(sessionKeyHash, that.sessionKeyHash);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields as equals, which keeps the two consistent.
        return Objects.hash(desiredFirmwareVersion, desiredFirmwareImage, desiredFirmwareCrc,  desiredFirmwareCmac, missingLogChunks, instructions, sessionKey, sessionKeyHash);
    }

    @Override
    public String toString() {
        return "TagConnectionResponse{" +
            "desiredFirmwareVersion=" + desiredFirmwareVersion +
            ", desiredFirmwareImage='" + StringUtils.getShortenedString(desiredFirmwareImage) + '\'' +
            (desiredFirmwareImage != null ? " len=" + desiredFirmwareImage.length() : "") +
            ", desiredFirmwareCrc='" + desiredFirmwareCrc + '\'' +
            ", desiredFirmwareCmac='" + desiredFirmwareCmac + '\'' +
            ", missingLogChunks=" + missingLogChunks +
            ", instructions=" + instructions +
            ", sessionKeyHash=" + sessionKeyHash+
            ", desiredApuFirmware=" + desiredApuFirmware +
            ", tagStatus=" + tagStatus +
            '}';
    }
}
