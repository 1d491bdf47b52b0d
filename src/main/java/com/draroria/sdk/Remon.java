/*
 * Sets up and runs a WebRTC call or broadcast session. A constructor checks the config, shares one
 * EGL context, builds a RemonContext and a MediaManager, and prepares the local and remote
 * SurfaceViewRenderer views. The observer-taking constructor, or init(RemonObserver) after the
 * plain one, then creates the PeerConnectionManager, wires the observer into itself and the
 * context, starts the REST init call and queues peer connection factory creation on a single
 * background thread. Room, channel and message calls go through the context's WebSocket client,
 * and media controls go through the context's managers. close and softClose tear all of this down
 * and clear the references.
 */
package com.draroria.sdk;

import android.content.Context;
import android.media.AudioManager;

import com.draroria.sdk.core.MediaManager;
import com.draroria.sdk.core.PeerConnectionClient;
import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.core.SurfaceViewRenderer;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;

/***
 * @name Remon
 * @description
 *
 * The Remon class implements main local object.
 *
 */
public class Remon {

    /**
     * Every constructor sets this before validation, so getConfig and getRemon return the most
     * recently constructed instance and its config, even when that construction then threw.
     */
    private static Config sConfig;
    private static Remon sRemon;
    /**
     * Current playback volume step, shared by all instances because it is static. It starts at 5,
     * is overwritten from the music stream volume when an audio manager exists, and the volume
     * up/down methods keep it within 0..mMaxVolume.
     */
    public static int mRemonVolume = 5;
    /**
     * Upper bound for mRemonVolume: 15 unless the audio manager reports the music stream's
     * maximum.
     */
    private int mMaxVolume = 15;
    public final String TAG = "REMON";
    private PeerConnectionFactory.Options options = null;
    private PeerConnectionManager pcMgr = null;

    private RemonContext recon = null;
    private MediaManager mediaManager = null;
    /**
     * A single worker thread, so peer connection factory creation runs off the caller's thread and
     * repeated init calls run in order; close and softClose shut it down.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Each constructor creates this REST handler and init(RemonObserver) replaces it; fetchCasts
     * and fetchCalls use whichever instance is stored here.
     */
    private RestServiceHandler initService;
    /**
     * One EGL context for the whole process, created on first construction and reused, so later
     * Remon instances and both video views render with the same context.
     */
    public static EglBase rootEglBase;

    /**
     * Builds only the media side. Invalid parameters throw RemonException because no observer is
     * passed to validation. No PeerConnectionManager or observer is wired here, so
     * init(RemonObserver) supplies them.
     */
    public Remon(Context context, Config config) throws RemonException {
        sRemon = this;
        sConfig = config;
        validateInitParameter(context, config, null);
        Logger.initialize(config);
        if (rootEglBase == null)
            rootEglBase = EglBase.create();
        recon = new RemonContext(context, config);
        recon.setEglBase(rootEglBase);
        mediaManager = new MediaManager(recon);
        mediaManager.setEglBase(rootEglBase);
        recon.setMediaManager(mediaManager);
        initService = new RestServiceHandler(recon);

        if (config.isVideoCall() && config.getRemoteView() != null) {
            mediaManager.setRemoteView(config.getRemoteView());
            // A remote view that is already activated is left as it is; init failures are logged
            // instead of aborting construction.
            if (!config.getRemoteView().isActivated()) {
                try{
                    config.getRemoteView().init(rootEglBase.getEglBaseContext(), null);
                    Logger.v(TAG, "remote view init is completed");
                }catch (Exception e){
                    e.printStackTrace();
                    Logger.e(TAG, "Remote view is already initialized");
                }
            }
        }
        if (config.isVideoCall() && config.getLocalView() != null) {
            mediaManager.setLocalView(config.getLocalView());
            try {
                // The local view is initialised only while MediaManager has no local media stream,
                // so when a stream already exists the view is not initialised again; an
                // IllegalStateException from init is logged.
                if(MediaManager.localMediaStream==null)
                    config.getLocalView().init(rootEglBase.getEglBaseContext(), null);
            }catch (IllegalStateException e){
                e.printStackTrace();
                Logger.e(TAG, "Local/Remote view is already initialized");
            }
        }
        mediaManager.createAudioManager();
        if(mediaManager.getAudioManager() != null){
            // Reads the real music stream range; without an audio manager the defaults 15 and 5
            // stay.
            mMaxVolume = mediaManager.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mRemonVolume = mediaManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        Logger.v(TAG, "createAudioManager is completed");
    }

    /**
     * Builds the full session in one step. Errors go to the observer instead of being thrown, with
     * a default RemonObserver used when null is passed. The PeerConnectionManager, observer
     * wiring, REST init and factory creation then follow as in init(RemonObserver).
     */
    public Remon(Context context, Config config, RemonObserver observer) throws RemonException {
        sRemon = this;
        sConfig = config;
        if (observer == null) observer = new RemonObserver();
        validateInitParameter(context, config, observer);
        // Without a context or config there is nothing to build; the error has been reported.
        if (context == null || config == null) return;
        Logger.initialize(config);
        if (rootEglBase == null)
            rootEglBase = EglBase.create();

        recon = new RemonContext(context, config);
        recon.setEglBase(rootEglBase);
        mediaManager = new MediaManager(recon);
        mediaManager.setEglBase(rootEglBase);
        recon.setMediaManager(mediaManager);
        initService = new RestServiceHandler(recon);
        if (config.isVideoCall() && config.getRemoteView() != null) {
            mediaManager.setRemoteView(config.remoteView);
            if (!config.getRemoteView().isActivated()) {
                // Unlike the first constructor, an exception from remote view init is not caught
                // here and leaves the constructor.
                config.getRemoteView().init(rootEglBase.getEglBaseContext(), null);
                Logger.v(TAG, "remote view init is completed");
            }
        }

        if (config.isVideoCall() && config.getLocalView() != null) {
            mediaManager.setLocalView(config.getLocalView());
            try {
                if(MediaManager.localMediaStream==null)
                    config.getLocalView().init(rootEglBase.getEglBaseContext(), null);
            }catch (IllegalStateException e){
                if (observer == null) {
                    throw new RemonException(e);

                }else{
                    observer.onError(new RemonException(e));
                }
            }
        }

        mediaManager.createAudioManager();

        // Created before the observer is wired so that setPeerConnectionManager below can hand it
        // to the observer.
        pcMgr = new PeerConnectionManager(recon, new PeerConnectionClient());
        if(mediaManager.getAudioManager() != null){
            mMaxVolume = mediaManager.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mRemonVolume = mediaManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        Logger.v(TAG, "createAudioManager is completed");
        observer.setRemon(this);
        observer.setRecon(recon);
        observer.setPeerConnectionManager(pcMgr);
        recon.setObserver(observer);
        Logger.v(TAG, "observer setting is completed");

        // This init runs on a new handler, separate from the one stored in initService a few lines
        // above.
        new RestServiceHandler(recon).init();
        Logger.v(TAG, "init service init is completed");
        Logger.i(TAG, "peerConnectionManager creating is completed");
        recon.setPeerConnectionManager(pcMgr);

        // Factory creation is only queued, so it may still be running when the constructor
        // returns.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                pcMgr.createPeerConnectionFactory();
                Logger.i(TAG, "Create PeerConnectionFactory");
            }
        });

    }

    /**
     * Returns the last instance stored by a constructor, or null if none has been built.
     */
    public static Remon getRemon() {
        if (sRemon != null) {
            return sRemon;
        }
        return null;
    }
    public static Config getConfig() {
        if (sConfig != null) {
            return sConfig;
        }
        return null;
    }
    public MediaManager getMediaManager(){
        return mediaManager;
    }
    /**
     * Reuses the observer already stored in the context; recon must be non-null, which is no
     * longer true after close or softClose.
     */
    public void init() {
        init(recon.getObserver());
    }

    /**
     * Replaces any existing PeerConnectionManager and REST handler and gives the observer
     * references to this Remon, the context and the new manager. It then starts the REST init and
     * queues factory creation, so the executor must not yet have been shut down by close or
     * softClose.
     */
    public void init(RemonObserver observer) {
        pcMgr = new PeerConnectionManager(recon, new PeerConnectionClient());

         observer.setRemon(this);
         observer.setRecon(recon);
         observer.setPeerConnectionManager(pcMgr);
         recon.setObserver(observer);
         Logger.v(TAG, "observer setting is completed");
         initService = new RestServiceHandler(recon);
         initService.init();
        Logger.v(TAG, "init service init is completed");
        Logger.i(TAG, "peerConnectionManager creating is completed");
        recon.setPeerConnectionManager(pcMgr);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                pcMgr.createPeerConnectionFactory();
                Logger.i(TAG, "Create PeerConnectionFactory");
            }
        });
    }

    /**
     * A null context or config is reported as invalidParameterError. Credentials that are null or
     * too short (key under 3 characters, service id under 2) are replaced with fixed defaults, and
     * either one longer than 100 characters is an error. With no observer the error is thrown;
     * with one it goes to onError and validation simply returns, so construction carries on.
     */
    private void validateInitParameter(Context context, Config config
            , RemonObserver observer) throws RemonException {
        if(context == null || config == null){
            RemonException e = new RemonException(RemonErrorCode.invalidParameterError, "null parameter");
            if (observer == null) {
                throw e;

            } else {
                observer.onError(e);
            }
            return;
        }
        // For example, a key "ab" (length 2) triggers the fallback, and both the key and the
        // service id are overwritten in config.
        if(config.getKey() == null || config.getKey().length() < 3 || config.getServiceId() == null || config.getServiceId().length() < 2){
            // Missing or too short credentials fall back to default values
            config.setKey("1234567890");
            config.setServiceId("SERVICEID1");
        }
        // A key or service id of 101 characters fails here; 100 characters pass.
        if(config.getKey().length() > 100 || config.getServiceId().length() > 100){
            RemonException e = new RemonException(RemonErrorCode.invalidParameterError, "key length is too long");
            if (observer == null) {
                throw e;

            } else {
                observer.onError(e);
            }
            return;
        }
    }

    /**
     * Sets both views on the media manager without initialising them.
     */
    private void setMediaView(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView) {
        mediaManager.setRemoteView(remoteView);
        mediaManager.setLocalView(localView);
    }

    // Web RTC connection register

    /**
     * channelId to search rooom
     * @param channelId
     */
    public void searchChannels(String channelId) {
        // Forwards to the WebSocket client held by the context, which must already be set.
        recon.getWebSocketClient().searchChannels(channelId);
    }
    /**
     * Get Casts list
     */
    public void fetchCasts() {
        // Uses the handler stored in initService, which is the one created at construction or by
        // the latest init call.
        initService.getRooms();
    }

    public void fetchCalls() { initService.getCalls(); }

    public void sendMessage(String text) {
        recon.getWebSocketClient().sendMessage(text);
    }
    /**
     * send message to speciifc clients
     * @param text    // message 내용
     * @param targets // message 대상
     */
    public void sendMessage(String text, String targets) {
        recon.getWebSocketClient().sendMessage(text, targets);
    }
    /**
     * Only length is checked. Null or up to 100 characters is accepted. 101 or more is reported to
     * the observer as invalidParameterError and returns false, and the caller then returns without
     * contacting the server.
     */
    private boolean checkValidChannelName(String channelId)
    {
        if((channelId != null) && channelId.length() > 100)
        {
            RemonException e = new RemonException(RemonErrorCode.invalidParameterError, "channelId is invalid :" + channelId);
            recon.getObserver().onError(e);
            return false;
        }
        return true;
    }
    /**
     * @param id : name of room
     */
    public void createRoom(String id) {
        // The single id is used as both channel id and name.
        createRoom(id, id);
    }

    /**
     * @param channelId : ID of room
     * @param channelName : Name of room
     */
    private void createRoom(String channelId, String channelName) {
        // Marks this side as master before asking the WebSocket client for a BROADCAST channel;
        // only the name is sent, and a null name becomes noname.
        recon.setMaster(true);
        if(channelName == null)
            channelName = "noname";
        recon.getWebSocketClient().createBroadcastChannel(channelName, "BROADCAST");
    }

    /**
     * @param roomId : ID of room to join
     */

    public void joinRoom(String roomId){
        // Joins as a VIEWER: stores the room id and sets master true. A missing WebSocket client
        // is reported as wsError instead of throwing.
        if(!checkValidChannelName(roomId))
            return;
        recon.setRoomid(roomId);
        recon.setMaster(true);
        if (recon.getWebSocketClient() == null) {
            recon.getObserver().onError(
                    new RemonException(RemonErrorCode.wsError,
                            "WebSocketClient is null"));
        } else {
            recon.getWebSocketClient()
                    .createBroadcastChannelView(roomId, "VIEWER");
        }
    }

    /**
     * @param channelId : id of the channel to connnect
     * @param roomId : id of the room
     */
    public void simulcastRoom(String channelId, String roomId){
        // Only roomId is length-checked; channelId goes to the client as given, and the master
        // flag is left unchanged.
        if(!checkValidChannelName(roomId))
            return;
        if (recon.getWebSocketClient() == null) {
            recon.getObserver().onError(
                    new RemonException(RemonErrorCode.wsError,
                            "WebSocketClient is null"));
        } else {
            recon.getWebSocketClient()
                    .simulcastChannelView(channelId, roomId, "VIEWER");
        }
    }

     public void connectChannel(String channelId){
        if(!checkValidChannelName(channelId))
            return;
        // Connecting sets master false, unlike createRoom and joinRoom, which set it true.
        recon.setMaster(false);
        if (recon.getWebSocketClient() == null) {
            recon.getObserver().onError(
                    new RemonException(RemonErrorCode.wsError,
                            "WebSocketClient is null"));
        } else {
            recon.getWebSocketClient()
                    .connectChannel(channelId);
        }
    }

    /**
     * These media switches delegate to the PeerConnectionManager in the context and need a Remon
     * that is still open, because close sets recon to null.
     */
    public void setAudioEnabled(boolean on){
        recon.getPeerConnectionManager().setAudioEnabled(on);
    }
    public void setAudioVolume(int volume){
        recon.getPeerConnectionManager().setAudioVolume(volume);
    }
    public void setVideoEnabled(boolean on){
        recon.getPeerConnectionManager().setVideoEnabled(on);
    }
    public void setLocalVideoEnabled(boolean on){
        recon.getPeerConnectionManager().setLocalVideoEnabled(on);
    }
    public void setRemoteVideoEnabled(boolean on){
        recon.getPeerConnectionManager().setRemoteVideoEnabled(on);
    }

    public void pauseLocalVideo()
    {
        // Here a closed Remon (recon null) turns the call into a no-op.
        if(recon!=null) {
            recon.getPeerConnectionManager().pauseLocalVideo();
        }
    }

    public void setMicMute(boolean on){
        if(recon!=null) {
            recon.getMediaManager().setMicMute(on);
        }
    }
    public void setSpeakerphoneOn(boolean on){
        if(recon!=null) {
            recon.getMediaManager().setSpeakerphoneOn(on);
        }
    }
    public void startLocalVideo()
    {
        if(recon!=null)
        {
            recon.getPeerConnectionManager().startLocalVideo();
        }
    }
    public boolean showLocalvideo(){
        // Works only in the INIT state. It creates the camera capturer first, then the media
        // stream built on it. It returns false in any other state or when stream creation throws
        // RemonException.
        if(getRemonContext().getState()!=RemonState.INIT)
            return false;
        getRemonContext().getMediaManager().createVideoCapturer();
        Logger.d(TAG,"capturer is created");
        try {
            getRemonContext().getPeerConnectionManager().createMediaStream();
        } catch (RemonException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public void switchCamera(){
        recon.getPeerConnectionManager().switchCamera();
    }

    /**
     * api to get remonContext
     */
    public RemonContext getRemonContext()
    {
        return recon;
    }
    public void stopVideoSource(){
        this.mediaManager.stopVideoSource();
    }
    public void startVideoSource(){
        this.mediaManager.startVideoSource();
    }
    @Override
    public boolean equals(Object obj){
        // Two instances are equal when they are the same object or their contexts are equal;
        // RemonContext keeps Object's equals, so that comparison is by identity.
        boolean result = this == obj;
        if(!result && obj !=null && this.getClass()==obj.getClass()){
            Remon other = (Remon)obj;
            if(TAG.equals("REMON"))
                result = recon.equals(other.recon);
        }
        return result;
    }
    @Override
    public int hashCode(){
        // Combines TAG's hash with the context's hash, matching equals, which also rests on the
        // context.
        return 31*this.TAG.hashCode()+recon.hashCode();
    }
    /**
     * Lighter teardown: disconnects the channel and soft-closes the peer connection manager but
     * keeps its reference. It also releases media and the context and stops the executor. Nothing
     * is released if recon or its WebSocket client is null.
     */
    public void softClose(){
        Logger.d(TAG, "remon soft close is called");
        if (recon == null) return;
        if (recon.getWebSocketClient() == null) return;

        recon.getWebSocketClient().disconnectionChannel();
        if (pcMgr != null) {
            pcMgr.softClose();
        }
        if (mediaManager != null) {
            mediaManager.softClose();
            mediaManager = null;
        }
        if(recon!=null){
            recon.softClose();
            recon = null;
        }
        options = null;
        executor.shutdown();
    }
    /**
     * Full teardown in a fixed order. The context is marked closing first, and the channel is
     * disconnected before the peer connection, media and context are closed and their references
     * cleared. Like softClose, it returns early with nothing released when recon or its WebSocket
     * client is null.
     */
    public void close() {
        Logger.d(TAG, "remon close is called");
        if (recon == null) return;
        if (recon.getWebSocketClient() == null) return;
        recon.setClosing(true);
        recon.getWebSocketClient().disconnectionChannel();
        if (pcMgr != null) {
            pcMgr.close();
            pcMgr = null;
        }
        if (mediaManager != null) {
            mediaManager.close();
            mediaManager = null;
        }
        if(recon!=null){
            recon.close();
            recon = null;
        }
        options = null;
        executor.shutdown();
        Logger.d(TAG, "remon close is done");
    }
    /**
     * Raises the step by one, capped at mMaxVolume, and applies it only when a peer connection
     * client exists. With 5 of 15, the step becomes 6 and round(6/15*15) = 6 is passed to
     * setAudioVolume.
     */
    public void setAudioVolumeUp(){
        if(mRemonVolume < mMaxVolume)
            mRemonVolume += 1;
        if(pcMgr != null && pcMgr.getPcClient() != null)
            setAudioVolume(Math.round(((float)mRemonVolume / mMaxVolume) * mMaxVolume));
    }
    /**
     * Lowers the step by one but not below 0. At 0 it stays 0, and round(0/15*15) = 0 is applied
     * when a client exists.
     */
    public void setAudioVolumeDown(){
        if(mRemonVolume > 0)
            mRemonVolume -= 1;
        if(pcMgr != null && pcMgr.getPcClient() != null)
            setAudioVolume(Math.round(((float)mRemonVolume / mMaxVolume) * mMaxVolume));
    }
}
