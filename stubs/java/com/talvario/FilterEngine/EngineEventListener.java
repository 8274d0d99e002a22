// Stand-in for the maker's native filter engine (a JNI library that cannot be had): its event callback.
package com.talvario.FilterEngine;

public interface EngineEventListener {
    int onEngineEvent(int event, int param);

    int onPhoneImpactEvent(String value);

    int onTagImpactEvent(String value);
}
