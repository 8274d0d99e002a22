/*
 * Pairs a characteristic name with a data string and gives them value equality over both fields.
 */
package com.talvario.sdk.internal.types;

import java.util.Objects;

public class TagInstruction {
    public final String characteristic;
    public final String data;

    public TagInstruction(String characteristic, String data) {
        this.characteristic = characteristic;
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TagInstruction)) return false;

        TagInstruction that = (TagInstruction) o;

        // characteristic is compared null-safely, but data is dereferenced directly, so equals and
        // hashCode need a non-null data.
        if (!Objects.equals(characteristic, that.characteristic)) return false;
        return data.equals(that.data);
    }

    @Override
    public int hashCode() {
        // A null characteristic hashes as 0, matching its null-safe handling in equals.
        int result = characteristic != null ? characteristic.hashCode() : 0;
        result = 31 * result + data.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "TagInstruction{" +
            "characteristic='" + characteristic + '\'' +
            ", data='" + data + '\'' +
            '}';
    }
}
