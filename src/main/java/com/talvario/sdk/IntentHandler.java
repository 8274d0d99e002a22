/*
 * Declares a single-method callback contract for receiving an Android Intent.
 */
package com.talvario.sdk;

import android.content.Intent;

interface IntentHandler {
    void handleIntent(Intent intent);
}
