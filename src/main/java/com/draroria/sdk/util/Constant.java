package com.draroria.sdk.util;

/**
 * Ids that the engine gives the local stream and its tracks; they appear in the SDP.
 */
public enum Constant {
    AUDIO_TRACK_ID("ARDAMSa0"),
    VIDEO_TRACK_ID("ARDAMSv0"),
    LOCAL_STREAM_ID("ARDAMS");

    private final String value;

    Constant(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
