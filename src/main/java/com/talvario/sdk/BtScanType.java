/*
 * Lists the two scan kinds, SVR and TAG.
 */
package com.talvario.sdk;

enum BtScanType {
    SVR,
    TAG
}
