package com.talvario.sdk.types;

/**
 * The code is what is stored in preferences.
 */
public enum CustomerType {
    VITALITYDRIVE(0);

    private final int mCode;

    CustomerType(int code) {
        mCode = code;
    }

    public static int getCode(CustomerType type) {
        return type.mCode;
    }

    /**
     * An unknown code gives VITALITYDRIVE, the default type.
     */
    public static CustomerType getCustomerType(int code) {
        for (CustomerType type : values()) {
            if (type.mCode == code) {
                return type;
            }
        }
        return VITALITYDRIVE;
    }
}
