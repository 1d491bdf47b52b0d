package com.draroria.sdk.data;

import com.google.gson.JsonObject;

/**
 * A log record posted to the log collector: the log kind ("log" or "health") and its fields.
 */
public class LogMessage {
    private String path;
    private JsonObject message;

    public LogMessage(String path, JsonObject message) {
        this.path = path;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LogMessage{" +
                "path='" + path + '\'' +
                ", message=" + message +
                '}';
    }
}
