/*
 * Wraps a list of DrivingTip entries as a server response; size delegates to the list, which must
 * be set first, and toString appends the parent's text.
 */
package com.talvario.sdk.types;

import java.util.List;

public class DrivingTips extends AppServerResponse {
    public List<DrivingTip> tips;

    public DrivingTips(){
    }
    public DrivingTips(List<DrivingTip> tips){
        this.tips = tips;
    }
    public int size(){
        return tips.size();
    }

    @Override
    public String toString() {
        return "DrivingTips{" +
                "tips=" + tips +
                "} " + super.toString();
    }
}
