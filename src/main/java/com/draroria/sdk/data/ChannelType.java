/*
 * Names four channel kinds, each carrying its label text, and maps incoming text back to a
 * constant.
 */
package com.draroria.sdk.data;

public enum ChannelType {
    P2P("P2P"),
    BROADCAST("BROADCAST"),
    CONFERENCE("CONFERENCE"),
    VIEWER("VIEWER");

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    ChannelType(String type) {
        this.type = type;
    }

    /**
     * Compares case-insensitively against each label, so "broadcast" gives BROADCAST; null or
     * unmatched text returns null.
     */
    public static ChannelType fromString(String text) {
        if (text != null) {
            for (ChannelType channelType : ChannelType.values()) {
                if (text.equalsIgnoreCase(channelType.type)) {
                    return channelType;
                }
            }
        }
        return null;
    }
}
