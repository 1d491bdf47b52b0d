/*
 * Maps each call status to a numeric string code, and fromString finds the constant whose code
 * matches a given text, ignoring case.
 */
package com.draroria.sdk.util;

public enum CallStatusType {
    INIT("1"),
    MEDIA("2"),
    CREATE_CHANNEL("3"),
    CONNECT_CHANNEL("4"),
    RECONNECT("5"),
    SDP("6"),
    ICE("7"),
    ON_CONNECT("8"),
    CONNECT_FAIL("9"),
    DISCONNECTED("10");

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    CallStatusType(String type) {
        this.type = type;
    }

    /**
     * Returns null for null text or for text matching no code; for example "3" gives
     * CREATE_CHANNEL and "11" gives null. It compares against the current type field, so setType
     * changes which text a constant answers to.
     */
    public static CallStatusType fromString (String text) {
        if (text != null) {
            for (CallStatusType callStatusType : CallStatusType.values()) {
                if (text.equalsIgnoreCase(callStatusType.type)) {
                    return callStatusType;
                }
            }
        }
        return null;
    }
}
