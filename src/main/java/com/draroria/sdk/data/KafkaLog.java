/*
 * A plain holder of string fields that Gson turns into a JSON tree. The setters only store values,
 * and nothing is sent from here.
 */
package com.draroria.sdk.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The session's log record. The context fills the device fields once; the channel, peer, status
 * and log fields are overwritten before each send. Unset fields are left out of the JSON.
 */
public class KafkaLog {
    private String os;
    private String osVersion;
    private String device;
    private String networkType;
    private String carrier;
    private String svcId;
    private String chId;
    private String chType;
    private String pId;
    private String status;
    private String log;
    private String logLevel;
    private String errorCode;

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setSvcId(String svcId) {
        this.svcId = svcId;
    }

    public void setChId(String chId) {
        this.chId = chId;
    }

    public void setChType(String chType) {
        this.chType = chType;
    }

    /**
     * Sets the field pId; its JSON key comes from the field, not from this method's name.
     */
    public void setpId(String pId) {
        this.pId = pId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * A new default Gson reads the fields by reflection, so the JSON keys are the field names. The
     * returned tree is a snapshot: setter calls made after this do not change it.
     */
    public JsonObject getJsonKafkaLog() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
