/*
 * Collects what a client sends when a session starts: a credential key and service id, an ICE
 * server list, a map describing the device and its network, and role flags for the room. The
 * context constructor reads all of this once, from RemonContext and its Config. The map-and-list
 * constructor leaves env, token and the room fields null. The role flags are the strings "true" or
 * "false" rather than booleans, and roomurl and msurl are set only through setters.
 */
package com.draroria.sdk.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.draroria.sdk.Config;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.util.RemondroidUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Initial message with information of this device and key, service id for this session.
 */
public class InitMessage implements Serializable{
    /**
     * Holds "key" and "serviceId" when built from a context.
     */
    Map<String, String> credential;
    List<IceServer> iceServers;
    Map<String, String> env;
    String token;
    String roomurl;
    String roomid;
    String id;
    /**
     * Text flags that stay "false" unless the constructor finds a caster or viewer config.
     */
    String sendonly = "false";
    String recvonly = "false";
    String msurl;

    public InitMessage(RemonContext context) {
        Config config = context.getConfig();
        this.credential = new HashMap<>();
        this.credential.put("key", config.getKey());
        this.credential.put("serviceId", config.getServiceId());
        // Starts empty; the context constructor adds no servers.
        this.iceServers = new ArrayList<>();
        env = new HashMap<>();
        env.put("device", context.getDevice());
        env.put("os", context.getOs());
        env.put("carrier", context.getCarrier());
        env.put("os", context.getOs());
        // Concatenating "" turns the OS version value into a string.
        env.put("osVersion", context.getOsVersion() + "");
        // A short label from getNetworkType such as "wf", "3g" or "no".
        env.put("networkType", this.getNetworkType(context));
        env.put("location", context.getLocation());
        env.put("country", RemondroidUtils.getCountry(context.getContext()));
        // Caster is checked first, so a config that reports both roles is treated as a caster:
        // sendonly becomes "true" and only roomid is set. A viewer instead gets recvonly "true"
        // and the room id in both roomid and id.
        if (context.getConfig().isCaster()) {
            this.sendonly = "true";
            this.roomid = context.getConfig().getRoomId();
        } else if (context.getConfig().isViewer()) {
            this.recvonly = "true";
            this.roomid = context.getConfig().getRoomId();
            this.id = context.getConfig().getRoomId();
        }
        // Skipping a null token leaves the field null, the same as not setting it.
        if (context.getConfig().getToken() != null) {
            this.token = context.getConfig().getToken();
        }
    }

    /**
     * Takes the given map and list as they are; env stays null and both role flags stay "false".
     */
    public InitMessage(Map<String, String> credential, List<IceServer> iceServers) {
        this.credential = credential;
        this.iceServers = iceServers;
    }

    /**
     * Reduces the active connection to a short label. Wi-Fi gives "wf", and a mobile connection
     * gives "2g", "3g" or "4g" from the telephony network type, e.g. NETWORK_TYPE_HSPAP gives "3g"
     * and NETWORK_TYPE_LTE gives "4g". Anything else gives "no".
     */
    private String getNetworkType(RemonContext context) {

        ConnectivityManager connectivity = (ConnectivityManager) context.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();

        // Both values stay 0 when no network is active.
        int networkType = 0;
        if (info != null)
            networkType = info.getType();
        int subType = 0;
        if (info != null)
            subType = info.getSubtype();

        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return "wf";
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager tm = (TelephonyManager) context.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The radio type comes from TelephonyManager rather than from the NetworkInfo subtype
            // read above.
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4g";
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return "no";
                // Radio types not listed above fall through here and are reported as "no".
                default:
                    return "no";
            }
        } else {
            return "no";
        }
    }

    public Map<String, String> getCredential() {
        return credential;
    }

    public void setCredential(Map<String, String> credential) {
        this.credential = credential;
    }

    public List<IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(List<IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    public Map<String, String> getEnv() {
        return env;
    }

    public void setEnv(Map<String, String> env) {
        this.env = env;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRoomurl() {
        return roomurl;
    }

    public void setRoomurl(String roomurl) {
        this.roomurl = roomurl;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSendonly() {
        return sendonly;
    }

    public void setSendonly(String sendonly) {
        this.sendonly = sendonly;
    }

    public String getRecvonly() {
        return recvonly;
    }

    public void setRecvonly(String recvonly) {
        this.recvonly = recvonly;
    }


    public String getMsurl() {
        return msurl;
    }

    public void setMsurl(String msurl) {
        this.msurl = msurl;
    }

    @Override
    public String toString() {
        return "InitMessage{" +
                "credential=" + credential +
                ", iceServers=" + iceServers +
                ", env=" + env +
                ", token='" + token + '\'' +
                ", roomurl='" + roomurl + '\'' +
                ", roomid='" + roomid + '\'' +
                ", id='" + id + '\'' +
                ", sendonly='" + sendonly + '\'' +
                ", recvonly='" + recvonly + '\'' +
                ", msurl='" + msurl + '\'' +
                '}';
    }
}
