/*
 * Contract for uploading one numbered file; implementations may throw UploaderException.
 */
package com.talvario.sdk;

import java.io.File;

interface UploadHandler {
    boolean upload(int uploadNumber, File file) throws UploaderException;
}
