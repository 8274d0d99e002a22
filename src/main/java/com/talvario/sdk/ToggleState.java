/*
 * Mutable boolean flag holder, false until setActive changes it.
 */
package com.talvario.sdk;

class ToggleState {
    private boolean value = false;

    ToggleState() {}

    void setActive(boolean value) {
        this.value = value;
    }

    boolean getValue() {
        return value;
    }
}
