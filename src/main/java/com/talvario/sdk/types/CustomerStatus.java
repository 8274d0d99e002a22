/*
 * Customer standing, either on trial or holding a policy.
 */
package com.talvario.sdk.types;

public enum CustomerStatus {
    Trial,
    PolicyHolder
}
