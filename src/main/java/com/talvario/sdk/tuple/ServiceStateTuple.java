/*
 * Pairs a foreground flag with a ServiceState and an AppImportance, all stored as given. The
 * fields are package-private, and toString is the only reader shown here.
 */
package com.talvario.sdk.tuple;

import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.ServiceState;

public class ServiceStateTuple extends Tuple {

    final boolean isForeground;
    final ServiceState state;
    final AppImportance appImportance;

    public ServiceStateTuple(boolean isForeground, ServiceState state, AppImportance appImportance) {
        this.isForeground = isForeground;
        this.state = state;
        this.appImportance = appImportance;
    }

    @Override
    public String toString() {
        return "ServiceStateTuple{" +
                "isForeground=" + isForeground +
                ", state=" + state +
                ", appImportance=" + appImportance +
                '}';
    }

}
