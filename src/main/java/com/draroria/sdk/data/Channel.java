/*
 * Holds one channel record (id, service id, type, media-server type text, status, start time and a
 * string config map) and turns JSON into such records. The static parsers pass each JSON object to
 * getChannel(JSONObject). That method reads five keys and assembles the record through Builder, so
 * Builder's defaults fill whatever JSON does not supply: start time becomes the moment the builder
 * was made, and config starts empty. The no-argument constructor plus setters give a second way to
 * fill a record.
 */
package com.draroria.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel class.
 * Channel has initial & meta-data about media.
 */
public class Channel implements Serializable {
    private static final long serialVersionUID = 6319258363587089824L;

    private String id;
    private String serviceId;
    private ChannelType type;
    private String msType;
    private ChannelStatus status;
    private long startTime;
    /**
     * Starts as an empty map on the no-argument path; the Builder path replaces it with the
     * builder's own map.
     */
    private Map<String, String> config = new HashMap<>();

    public Channel() {
    }

    /**
     * Returns the value previously stored under key, or null when the key was new, as Map.put
     * does.
     */
    public String addConfig(String key, String value) {
        return config.put(key,value);
    }

    private Channel(Builder builder) {
        this.id = builder.id;
        this.serviceId = builder.serviceId;
        this.type = builder.type;
        this.status = builder.status;
        this.startTime = builder.startTime;
        // Takes the builder's map itself rather than a copy, so later Builder.addConfig calls on
        // the same builder show up in every channel it already built.
        this.config = builder.config;
        this.msType = builder.msType;
    }

    public static List<Channel> getChannels(String jsonString) {

        List<Channel> channels = new ArrayList<>();
        // Each element is re-serialized and parsed again by getChannel(String), which yields null
        // for an element it cannot read, so the list may hold nulls. Any exception, such as text
        // that is not an array, is printed and the channels gathered so far are returned, so an
        // empty list can also mean bad input.
        try {
            JSONArray channelsArray = new JSONArray(jsonString);
            int count = channelsArray.length();
            for (int i = 0; i < count; i++) {
                channels.add(Channel.getChannel(channelsArray.getJSONObject(i).toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return channels;
    }

    public static List<Channel> getChannels(JSONArray jsonArray) {
        List<Channel> channels = new ArrayList<>();
        try {
            // An element that is not an object throws and ends the loop, keeping only the earlier
            // channels; an object missing keys adds a null.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                channels.add(getChannel(jsonObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channels;
    }

    public static Channel getChannel(JSONObject jsonObject) {
        Channel channel = null;
        try {
            // getString throws JSONException when a key is absent, so id, serviceId, type, status
            // and msType must all be present or the method returns null. Type text is matched
            // case-insensitively, so "conference" gives CONFERENCE, while text with no match such
            // as "mesh" gives null, which Builder.type turns into P2P. startTime and config are
            // not read from JSON.
            channel = new Builder(jsonObject.getString("id"), jsonObject.getString("serviceId"))
                    .type(jsonObject.getString("type")==null ? ChannelType.P2P : ChannelType.fromString(jsonObject.getString("type")))
                    .status(jsonObject.getString("status")==null ? ChannelStatus.NOTHING : ChannelStatus.fromString(jsonObject.getString("status")))
                    .msType(jsonObject.getString("msType")==null ? "Ms" : jsonObject.getString("msType"))
                    .build();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channel;
    }

    public static Channel getChannel(String jsonstring) {
        Channel channel = null;
        try {
            // Malformed JSON text is printed and null is returned.
            channel = Channel.getChannel(new JSONObject(jsonstring));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return channel;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public ChannelType getType() {
        return type;
    }

    public void setType(ChannelType type) {
        this.type = type;
    }

    public String getMsType() {
        return msType;
    }

    public void setMsType(String msType) {
        this.msType = msType;
    }




    public ChannelStatus getStatus() {
        return status;
    }

    public void setStatus(ChannelStatus status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public void setConfig(Map<String, String> config) {
        this.config = config;
    }

    @Override
    public String toString() {
        return "Channel{" +
                "id='" + id + '\'' +
                ", serviceId='" + serviceId + '\'' +
                ", type=" + type +
                ", msType='" + msType + '\'' +
                ", status=" + status +
                ", startTime=" + startTime +
                ", config=" + config +
                '}';
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * id and serviceId are required at construction; the other fields keep the defaults below
     * unless a setter runs before build.
     */
    public static class Builder {
        private String id;
        private String serviceId;
        private ChannelType type = ChannelType.P2P;
        private String msType;
        private ChannelStatus status;
        /**
         * Captured when the builder is created, not when build is called.
         */
        private long startTime = System.currentTimeMillis();
        private Map<String, String> config = new HashMap<>();

        public Builder(String id, String serviceId) {
            this.id = id;
            this.serviceId = serviceId;
        }

        public Builder type(ChannelType type) {
            // A null type falls back to P2P, so a channel made by this builder always has a type.
            this.type = type==null ? ChannelType.P2P : type;
            return this;
        }

        public Builder status(ChannelStatus status) {
            this.status = status;
            return this;
        }

        public Builder startTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder addConfig(String key, String value) {
            config.put(key, value);
            return this;
        }

        public Builder msType(String msType) {
            this.msType = msType;
            return this;
        }



        public Channel build() {
            // Each call makes a new Channel, but all of them share this builder's config map.
            return new Channel(this);
        }
    }
}
