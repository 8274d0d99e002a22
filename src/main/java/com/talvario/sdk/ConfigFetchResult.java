/*
 * Carries the outcome of one configuration fetch: whether the fetch should be retried, and whether
 * the configuration changed.
 */
package com.talvario.sdk;

class ConfigFetchResult {
    /**
     * Null when the fetch failed, since no comparison could be made.
     */
    final Boolean isChanged;
    final boolean needsReschedule;

    ConfigFetchResult(boolean needsReschedule, Boolean isChanged) {
        this.isChanged = isChanged;
        this.needsReschedule = needsReschedule;
    }

    @Override
    public String toString() {
        return "ConfigFetchResult{" +
                "needsReschedule=" + needsReschedule +
                ", isChanged=" + isChanged +
                '}';
    }
}
