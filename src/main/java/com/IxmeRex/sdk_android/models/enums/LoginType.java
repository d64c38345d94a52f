package com.IxmeRex.sdk_android.models.enums;

/**
 * How an account signs in. The name is what is stored and sent to the server.
 */
public enum LoginType {
    NEXT_ID, GOOGLE, FACEBOOK, QUICK;

    /**
     * Unknown or missing names read as NEXT_ID.
     */
    public static LoginType fromString(String value) {
        for (LoginType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return NEXT_ID;
    }
}
