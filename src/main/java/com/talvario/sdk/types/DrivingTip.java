/*
 * Holds a tip's text and its type as a numeric string, and turns that string into a DrivingTipType
 * on demand. getDrivingTipType matches the exact strings "0" to "10", and DrivingTipType.getString
 * gives back the same string, so the two convert in both directions.
 */
package com.talvario.sdk.types;

import com.talvario.sdk.CLog;

public class DrivingTip {
    private static final String TAG = "DrivingTip";

    /**
     * Maps a tip type code to its type; logs an error and returns null if the code is unknown.
     */
    static DrivingTipType getDrivingTipType(String code){
        // Matching is by exact text, so "03" or " 3" return null like any unknown code; a null
        // code also returns null because the literal is the receiver of equals.
        if("0".equals(code)) {
            return DrivingTipType.NONE;
        }
        if("1".equals(code)){
            return DrivingTipType.PHONE_USE;
        }
        if("2".equals(code)){
            return DrivingTipType.BRAKING;
        }
        if("3".equals(code)){
            return DrivingTipType.CORNERING;
        }
        if("4".equals(code)){
            return DrivingTipType.ACCEL;
        }
        if("5".equals(code)){
            return DrivingTipType.SPEEDING;
        }
        if("6".equals(code)){
            return DrivingTipType.NIGHT;
        }
        if("7".equals(code)){
            return DrivingTipType.DISTANCE;
        }
        if("8".equals(code)){
            return DrivingTipType.TIME_OF_DAY;
        }
        if("9".equals(code)){
            return DrivingTipType.SMOOTHNESS;
        }
        if("10".equals(code)){
            return DrivingTipType.ROADS;
        }
        CLog.e(TAG, "Unknown tipType="+code);
        return null;

    }

    public enum DrivingTipType {
        NONE(0),
        PHONE_USE(1),
        BRAKING(2),
        CORNERING(3),
        ACCEL(4),
        SPEEDING(5),
        NIGHT(6),
        DISTANCE(7),
        TIME_OF_DAY(8),
        SMOOTHNESS(9),
        ROADS(10);

        /**
         * The numeric code, equal to each constant's ordinal as declared.
         */
        int pos;
        DrivingTipType(int pos){
            this.pos = pos;
        }

        public int getPos(){
            return pos;
        }

        public String getString(){
            return String.valueOf(getPos());
        }
    }

    public String tipText;
    /**
     * Kept as raw text; getTipType parses it again on every call and logs an error each time it is
     * unrecognized.
     */
    public String tipType;

    public DrivingTip(){
    }
    public DrivingTip(String tipText, String tipType){
        this.tipText = tipText;
        this.tipType = tipType;
    }

    /**
     * returns the type parsed from the tipType string
     */
    public DrivingTipType getTipType(){
        return getDrivingTipType(tipType);
    }
    @Override
    public String toString() {
        return "DrivingTip{" +
                "tipText='" + tipText + '\'' +
                ", tipType='" + tipType + '\'' +
                '}';
    }
}
