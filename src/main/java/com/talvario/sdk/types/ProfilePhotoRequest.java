/*
 * Request body holding the profile photo URL to set.
 */
package com.talvario.sdk.types;

public class ProfilePhotoRequest {
    public final String photoUrl;

    public ProfilePhotoRequest(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
