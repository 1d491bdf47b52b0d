package com.draroria.sdk.data;

public enum ChannelStatus {
    NOTHING("NOTHING"),
    WAIT("WAIT"),
    FULL("FULL");

    private String status;

    ChannelStatus(String status) {
        this.status = status;
    }

    /**
     * Matching ignores case. Null or unmatched text returns null rather than throwing.
     */
    public static ChannelStatus fromString(String text) {
        if (text != null) {
            for (ChannelStatus channelStatus : ChannelStatus.values()) {
                if (text.equalsIgnoreCase(channelStatus.status)) {
                    return channelStatus;
                }
            }
        }
        return null;
    }
}
