/*
 * Carries one signaling message (command, code, body, token, receiver, service id and an optional
 * Channel) and builds it from JSON text. getMessage reads the keys, hands the nested channel
 * object to Channel.getChannel, and assembles the result through Builder, whose constructor takes
 * the token. The @JsonRootName annotation names the root "message" for Jackson when root wrapping
 * is enabled.
 */
package com.draroria.sdk.data;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@JsonRootName("message")
public class Message implements Serializable {
    private static final long serialVersionUID = -8100913285389377118L;
    private String command;
    private String code;
    private String body;
    private String token;
    private String receiver;
    private Channel channel;
    private String serviceId;

    public Message() {
    }

    private Message(Builder builder) {
        this.command = builder.command;
        this.code = builder.code;
        this.body = builder.body;
        this.token = builder.token;
        this.receiver = builder.receiver;
        this.channel = builder.channel;
        this.serviceId = builder.serviceId;
    }

    /**
     * Parses a JSON string into a Message.
     * @param jsonString: parse this jsonString to Message
     * @return parsed Message, or null on error
     **/
    public static Message getMessage(String jsonString)  {
        Message msg = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws when a key is absent, so "token" and "command" are both required
            // and a message lacking either comes back null. When absent, code and body default to
            // the empty string, and token, receiver and serviceId default to null. A "channel"
            // value that is not an object throws and nulls the whole message, while an object that
            // Channel.getChannel cannot read leaves channel null but keeps the message.
            msg = new Message.Builder(jsonObject.getString("token"))
                    .command(jsonObject.getString("command") == null? "" : jsonObject.getString("command"))
                    .code(!jsonObject.has("code") ? "" : jsonObject.getString("code"))
                    .body(!jsonObject.has("body") ? "" : jsonObject.getString("body"))
                    .token(!jsonObject.has("token") ? null : jsonObject.getString("token"))
                    .receiver(!jsonObject.has("receiver") ? null : jsonObject.getString("receiver"))
                    .serviceId(!jsonObject.has("serviceId") ? null : jsonObject.getString("serviceId"))
                    .channel(!jsonObject.has("channel") ? null : Channel.getChannel(jsonObject.getJSONObject("channel")))
                    .build();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }




    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        return "Message{" +
                "command='" + command + '\'' +
                ", code='" + code + '\'' +
                ", body='" + body + '\'' +
                ", token='" + token + '\'' +
                ", receiver='" + receiver + '\'' +
                ", channel=" + channel +
                ", serviceId='" + serviceId + '\'' +
                '}';
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * Only the token is taken up front; every other field stays null unless its setter runs before
     * build.
     */
    public static class Builder {
        private String command;
        private String code;
        private String body;
        private String token;
        private String receiver;
        private Channel channel;
        private String serviceId;

        public Builder(String token) {
            this.token = token;
        }

        public Builder command(String command) {
            this.command = command;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder receiver(String receiver) {
            this.receiver = receiver;
            return this;
        }

        public Builder channel(Channel channel) {
            this.channel = channel;
            return this;
        }

        public Builder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        /**
         * Copies the builder's current values, so later setter calls on this builder do not change
         * messages already built.
         */
        public Message build() {
            return new Message(this);
        }
    }
}
