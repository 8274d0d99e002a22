package com.talvario.sdk.types;

/**
 * Answer to a profile photo update: the whole updated profile.
 */
public class ProfilePhotoResponse extends Profile {
    public String photoUrl;
}
