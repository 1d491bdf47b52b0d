/*
 * Holds the shared state of one session, which Remon passes to MediaManager, the REST handler, the
 * PeerConnectionManager and the observer. That state covers the Android context and config, room
 * and channel data, the WebSocket client, EGL context, managers, observer, state and local
 * capture. The constructor fills a log record with device, OS, network and carrier data and builds
 * default fraction-lost tables, then creates the statistics observer. close and softClose stop
 * statistics reporting, then release the peer connection, media and WebSocket resources in that
 * order.
 */
package com.draroria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.draroria.sdk.core.MediaManager;
import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.KafkaLog;
import com.draroria.sdk.network.WebSocketClient;
import com.draroria.sdk.stat.FractionLost;
import com.draroria.sdk.stat.RemonStatObserver;
import com.draroria.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.SessionDescription;

public class RemonContext {

    Context context = null;
    Config config = null;
    /**
     * The constructor never sets this, so it stays null until setNetworkType is called; the log
     * record's network type is computed separately through isWifi.
     */
    String networkType = null;
    final String os = "android";
    final int osVersion = Build.VERSION.SDK_INT;
    final String device = Build.MODEL;
    /**
     * Final, and assigned in both constructor branches together with location; both are null when
     * no TelephonyManager is available.
     */
    final String carrier;
    final String location;
    List<FractionLost> audioFractionLost;
    List<FractionLost> videoFractionLost;
    /**
     * Set true by Remon.createRoom and joinRoom, false by connectChannel.
     */
    boolean isMaster = false;
    /**
     * Set by Remon.close before its teardown begins.
     */
    boolean isClosing = false;
    String roomurl;
    String roomid;
    String msurl;
    SessionDescription presdp = null;
    Channel channel = null;
    WebSocketClient webSocketClient = null;
    EglBase eglBase = null;
    MediaManager mediaManager = null;
    PeerConnectionManager peerConnectionManager = null;
    RemonObserver observer = null;
    RemonState state = null;
    RemonStatObserver statObserver = null;
    Bitmap localCapture = null;
    public KafkaLog kafkaLog;
    /**
     * Static, so every RemonContext in the process shares it; the static accessors below read and
     * write these same values.
     */
    static public int SHADERTYPE = 0;
    static public boolean isFactoryInit = false;
    /**
     * config and context must be non-null, because the service id and system services are read
     * here. statObserver is created last, after the log record and tables are filled, and receives
     * this context.
     */
    public RemonContext(Context context, Config config) {
        this.config = config;
        this.context = context;
        kafkaLog = new KafkaLog();
        kafkaLog.setOs("android");
        kafkaLog.setOsVersion(osVersion+"");
        kafkaLog.setDevice(device);
        // Any network other than Wifi, including no network at all, is recorded as LTE.
        kafkaLog.setNetworkType(isWifi() ? "Wifi" : "LTE");
        kafkaLog.setSvcId(config.getServiceId());
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            carrier = telephonyManager.getNetworkOperatorName();
            location = telephonyManager.getNetworkCountryIso();
            kafkaLog.setCarrier(carrier);
        } else {
            carrier = null;
            location = null;
        }
        // Type 0 fills both the audio and the video table.
        setDefaultFractionLost(0);
        statObserver = new RemonStatObserver(this);
    }

    /**
     * Returns false when there is no active network; otherwise true only for TYPE_WIFI.
     */
    private boolean isWifi() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        } else {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }

    /**
     * Same order as close, but the peer connection manager is only soft-closed. Neither method
     * clears the peer connection manager reference, while both clear mediaManager.
     */
    public void softClose(){
        statObserver.stopReport();
        if (peerConnectionManager != null) {
            peerConnectionManager.softClose();
        }
        if (mediaManager != null) {
            mediaManager.softClose();
            mediaManager = null;
        }
        if(webSocketClient!=null)
            webSocketClient.close();
    }

    /**
     * Stops statistics reporting before the peer connection is closed, then releases media and
     * finally the WebSocket client.
     */
    public void close() {
        statObserver.stopReport();
        if (peerConnectionManager != null) {
            peerConnectionManager.close();
        }
        if (mediaManager != null) {
            mediaManager.close();
            mediaManager = null;
        }
        if(webSocketClient!=null)
            webSocketClient.close();
        Logger.d("RemonContext", "remonContext close is done");
    }

    /**
     * Chooses tables by type: below 2 builds audio and anything but 1 builds video, so 0 gives
     * both, 1 gives audio only and 2 or more gives video only. Each table has five entries
     * numbered 1 to 5 with ascending bounds, the last one open-ended at Float.MAX_VALUE.
     */
    private void setDefaultFractionLost(int type) {
        if (type < 2) {
            ArrayList<FractionLost> audioFractionLost = new ArrayList <FractionLost>(5);
            audioFractionLost.add(new FractionLost(1, 0, 50));
            audioFractionLost.add(new FractionLost(2, 51, 150));
            audioFractionLost.add(new FractionLost(3, 151, 200));
            audioFractionLost.add(new FractionLost(4, 201, 250));
            audioFractionLost.add(new FractionLost(5, 251, Float.MAX_VALUE));
            this.audioFractionLost = audioFractionLost;
        }
        if (type != 1) {
            ArrayList<FractionLost> videoFractionLost = new ArrayList <FractionLost>(5);
            videoFractionLost.add(new FractionLost(1, 0, 40));
            videoFractionLost.add(new FractionLost(2, 41, 55));
            videoFractionLost.add(new FractionLost(3, 56, 70));
            videoFractionLost.add(new FractionLost(4, 71, 90));
            videoFractionLost.add(new FractionLost(5, 91, Float.MAX_VALUE));
            this.videoFractionLost = videoFractionLost;
        }
    }

    /**
     * Hashes context and config; equals is not overridden in this class, so equal hashes do not
     * make two contexts equal.
     */
    @Override
    public int hashCode(){
        return 31*context.hashCode()+config.hashCode();
    }

    public static int getSHADERTYPE() {
        return SHADERTYPE;
    }

    public static void setSHADERTYPE(int shaderType) {
        SHADERTYPE = shaderType;
    }

    public static boolean isIsFactoryInit() {
        return isFactoryInit;
    }

    public static void setIsFactoryInit(boolean isFactoryInit) {
        RemonContext.isFactoryInit = isFactoryInit;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getOs() {
        return os;
    }

    public int getOsVersion() {
        return osVersion;
    }

    public String getDevice() {
        return device;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getLocation() {
        return location;
    }

    public List<FractionLost> getAudioFractionLost() {
        return audioFractionLost;
    }

    public void setAudioFractionLost(List<FractionLost> audioFractionLost) {
        this.audioFractionLost = audioFractionLost;
    }

    public List<FractionLost> getVideoFractionLost() {
        return videoFractionLost;
    }

    public void setVideoFractionLost(List<FractionLost> videoFractionLost) {
        this.videoFractionLost = videoFractionLost;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public boolean isClosing() {
        return isClosing;
    }

    public void setClosing(boolean closing) {
        isClosing = closing;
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

    public String getMsurl() {
        return msurl;
    }

    public void setMsurl(String msurl) {
        this.msurl = msurl;
    }

    public SessionDescription getPresdp() {
        return presdp;
    }

    public void setPresdp(SessionDescription presdp) {
        this.presdp = presdp;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * channel and its type must be non-null, because each call copies the channel id and the type
     * string into the log record.
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
        this.kafkaLog.setChId(channel.getId());
        this.kafkaLog.setChType(channel.getType().toString());
    }

    public WebSocketClient getWebSocketClient() {
        return webSocketClient;
    }

    public void setWebSocketClient(WebSocketClient webSocketClient) {
        this.webSocketClient = webSocketClient;
    }

    public EglBase getEglBase() {
        return eglBase;
    }

    public void setEglBase(EglBase eglBase) {
        this.eglBase = eglBase;
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    public void setMediaManager(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    public PeerConnectionManager getPeerConnectionManager() {
        return peerConnectionManager;
    }

    public void setPeerConnectionManager(PeerConnectionManager peerConnectionManager) {
        this.peerConnectionManager = peerConnectionManager;
    }

    public RemonObserver getObserver() {
        return observer;
    }

    public void setObserver(RemonObserver observer) {
        this.observer = observer;
    }

    public RemonState getState() {
        return state;
    }

    public void setState(RemonState state) {
        this.state = state;
    }

    public RemonStatObserver getStatObserver() {
        return statObserver;
    }

    public void setStatObserver(RemonStatObserver statObserver) {
        this.statObserver = statObserver;
    }

    public Bitmap getLocalCapture() {
        return localCapture;
    }

    public void setLocalCapture(Bitmap localCapture) {
        this.localCapture = localCapture;
    }

    public KafkaLog getKafkaLog() {
        return kafkaLog;
    }

    public void setKafkaLog(KafkaLog kafkaLog) {
        this.kafkaLog = kafkaLog;
    }

    /**
     * Lists every field except msurl and kafkaLog.
     */
    @Override
    public String toString(){
        return "RemonContext{" +
                "context=" + context +
                ", config=" + config +
                ", networkType='" + networkType + '\'' +
                ", os='" + os + '\'' +
                ", osVersion=" + osVersion +
                ", device='" + device + '\'' +
                ", carrier='" + carrier + '\'' +
                ", location='" + location + '\'' +
                ", audioFractionLost=" + audioFractionLost +
                ", videoFractionLost=" + videoFractionLost +
                ", isMaster=" + isMaster +
                ", isClosing=" + isClosing +
                ", roomurl='" + roomurl + '\'' +
                ", roomid='" + roomid + '\'' +
                ", presdp=" + presdp +
                ", channel=" + channel +
                ", webSocketClient=" + webSocketClient +
                ", eglBase=" + eglBase +
                ", mediaManager=" + mediaManager +
                ", peerConnectionManager=" + peerConnectionManager +
                ", observer=" + observer +
                ", state=" + state +
                ", statObserver=" + statObserver +
                ", localCapture=" + localCapture +
                '}';
    }
}
