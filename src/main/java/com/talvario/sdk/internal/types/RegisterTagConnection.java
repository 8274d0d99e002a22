/*
 * Pairs a tag connection request with its response so the two compare and hash as one value.
 * Equality and hashing use both halves, so both must be non-null.
 */
package com.talvario.sdk.internal.types;

public class RegisterTagConnection {
    public final TagConnectionRequest request;
    public final TagConnectionResponse response;

    public RegisterTagConnection(
        TagConnectionRequest request,
        TagConnectionResponse response) {
        this.request = request;
        this.response = response;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RegisterTagConnection)) return false;

        RegisterTagConnection that = (RegisterTagConnection) o;

        // Both fields are dereferenced here and in hashCode without a check, so a null request or
        // response throws NullPointerException.
        if (!request.equals(that.request)) return false;
        return response.equals(that.response);
    }

    @Override
    public int hashCode() {
        int result = request.hashCode();
        // The usual 31-multiplier combination over the same two fields that equals compares, which
        // keeps the two methods consistent.
        result = 31 * result + response.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "[" +
            "request=" + request +
            ", response=" + response +
            ']';
    }
}
