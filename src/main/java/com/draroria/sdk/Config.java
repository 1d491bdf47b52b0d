/*
 * Holds the settings for an RTC session (signalling endpoints, room and service identity, the
 * render views, and audio, video and logging options) as one mutable object with a getter and
 * setter per field. Values come from field initializers, direct setters, a JSON object or string
 * whose four recognised keys are routed to setters, or a SharedPreferences bundle that overwrites
 * most media fields at once. These sources have different defaults: the fields start with
 * videoCodec "H264" and disableBuiltInAEC true, while the preference path falls back to "VP8" and
 * false. No call order is enforced, so whichever load or setter runs last decides a field's value.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;

import com.draroria.sdk.core.SurfaceViewRenderer;
import com.draroria.sdk.util.Logger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class Config {

  /**
   * 1024 * 64 = 65536.
   */
  public int socketFrameSize = 1024 * 64;
  /**
   * Starts at "FIRST" and changes only through setConnectState; it has no other writer in this
   * class.
   */
  private String connectState = "FIRST";
  public String restHost = "https://signal.rtc-host.example/rest/";
  public String socketUrl = "wss://signal.rtc-host.example/ws";
  public String logFilePath = "remon.trace.log";
  public int rolling = 7;
  public SurfaceViewRenderer localView, remoteView;
  /**
   * Stays null until setIceServers is called, so readers of getIceServers must allow for null.
   */
  List<PeerConnection.IceServer> iceServers = null;
  public String key = null;
  public String serviceId = null;
  /**
   * These fields are package-private, so code in com.draroria.sdk can read and write them directly
   * without going through the accessors below.
   */
  String servicePassword = null;
  String token = null;
  String roomId = null;
  String roomName = null;
  String masterRoomId = null;
  String videoFileAsCamera = null;
  boolean screenCapturer = false;
  boolean debug = false;
  public int logLevel = Logger.DEBUG;
  boolean useFileLog = false;
  public boolean isCaster = false;
  public boolean isViewer = false;
  public boolean sendStatToServer = true;
  public boolean videoCall = true;
  boolean camera2 = true;
  public boolean captureToTexture = true;
  int startVideoBitrate = 700;
  public String videoCodec = "H264";
  boolean useHwAcc = true;
  public String speakerPhone = "auto";
  boolean useDataCall = false;
  public boolean tracing = false;
  /**
   * Zero width, height and fps are the initial values; the preference loader sets them only when
   * it can parse a setting.
   */
  public int videoWidth = 0;
  public int videoHeight = 0;
  public int videoFps = 0;
  public boolean videoCodecHwAcceleration = true;
  public boolean saveInputAudioToFile = false;
  public boolean aecDump = false;
  /**
   * 500 * 1000000 = 500,000,000, which still fits in an int (maximum 2,147,483,647).
   */
  public int fileSizeLimitBytes = 500 * 1000000;
  public String audioType = "music";
  public int audioStartBitrate = 100;
  public String audioCodec = "OPUS";
  public boolean noAudioProcessing = false;
  public boolean useOpenSLES = false;
  public boolean disableBuiltInAEC = true;
  public boolean disableBuiltInAGC = false;
  public boolean disableBuiltInNS = true;
  public boolean enableLevelControl = true;
  public int statInterval = 5000;
  public String aecDumpFilePath;
  public Activity activity = null;
  public int streamType = 1;

  /**
   * Sets the same two fields as setActivity and setStreamType, so a later call to either of those
   * overwrites what this stored.
   */
  public void setVolumeControlStream(Activity activity, int streamType) {
    this.activity = activity;
    this.streamType = streamType;
  }

  /**
   * Walks every key in the object and handles only token, disableHwAec, audioCodec and videoCodec;
   * other keys are skipped. Note that disableHwAec sets disableBuiltInAEC. getString or getBoolean
   * throws JSONException when a value has the wrong type, which ends the loop, but settings
   * applied for earlier keys stay in place.
   */
  public void setConfig(JSONObject config) throws Exception {
    Iterator<String> keys = config.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      switch (key) {
        case "token":
          setToken(config.getString(key));
          break;
        case "disableHwAec":
          setDisableBuiltInAEC(config.getBoolean(key));
          break;
        case "audioCodec":
          setAudioCodec(config.getString(key));
          break;
        case "videoCodec":
          setVideoCodec(config.getString(key));
          break;
        // Unrecognised keys fall through with no effect and raise no error.
        default:
      }
    }
  }

  /**
   * Parses the string and hands it to the JSONObject overload. Malformed JSON or a bad value is
   * caught and only printed, so the caller gets no signal of failure, and the config keeps
   * whatever was applied before the error.
   */
  public void setConfig(String jsonString) {
    try {
      setConfig(new JSONObject(jsonString));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Overwrites the media and server fields from stored preferences, using each key's default when
   * it is missing. startVideoBitrate and audioStartBitrate are parsed with no catch, so a
   * non-numeric value throws NumberFormatException out of this method, after all the fields above
   * that line have already been assigned.
   */
  public void setConfig(SharedPreferences sharedPreferences) {
    restHost = sharedPreferences.getString("room_server_url_preference", "https://rtc-host.example");
    videoCall = sharedPreferences.getBoolean("videocall_preference", true);
    camera2 = sharedPreferences.getBoolean("camera2_preference", true);
    // Camera2 stays enabled only above API level 21 (LOLLIPOP); on 21 or lower it is forced off
    // whatever the preference says.
    camera2 = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? camera2 : false;
    videoCodec = sharedPreferences.getString("videocodec_preference", "VP8");
    audioCodec = sharedPreferences.getString("audiocodec_preference", "OPUS");
    useHwAcc = sharedPreferences.getBoolean("hwcodec_preference", true);
    captureToTexture = sharedPreferences.getBoolean("capturetotexture_preference", true);
    noAudioProcessing = sharedPreferences.getBoolean("audioprocessing_preference", false);
    aecDump = sharedPreferences.getBoolean("aecdump_preference", false);
    useOpenSLES = sharedPreferences.getBoolean("opensles_preference", false);
    disableBuiltInAEC = sharedPreferences.getBoolean("disable_built_in_aec_preference", false);
    disableBuiltInAGC = sharedPreferences.getBoolean("disable_built_in_agc_preference", false);
    disableBuiltInNS = sharedPreferences.getBoolean("disable_built_in_ns_preference", false);
    enableLevelControl = sharedPreferences.getBoolean("enable_level_control_preference", false);

    String resolution = sharedPreferences.getString("resolution_preference", "Default");
    // Splits on runs of spaces and the letter x, so "1280 x 720" gives ["1280", "720"], which sets
    // width 1280 and height 720. "Default" gives one element, so the current width and height are
    // left unchanged.
    String[] wh = resolution.split("[ x]+");
    if (wh.length == 2) {
      try {
        videoWidth = Integer.parseInt(wh[0]);
        videoHeight = Integer.parseInt(wh[1]);
      } catch (NumberFormatException e) {
        // A two-part value that is not numeric resets both dimensions to zero instead of keeping
        // the earlier values.
        videoWidth = 0;
        videoHeight = 0;
        Logger.e("Config", "Wrong video resolution setting: " + resolution);
      }
    }
    String fps = sharedPreferences.getString("fps_preference", "Default");
    // Uses the same splitter, so "30 fps" gives ["30", "fps"] and sets videoFps to 30. Only the
    // first part is read, and "Default" leaves videoFps unchanged.
    String[] fpsRange = fps.split("[ x]+");
    if (fpsRange.length == 2) {
      try {
        videoFps = Integer.parseInt(fpsRange[0]);
      } catch (NumberFormatException e) {
        // Unlike the resolution branch, a failed fps parse logs the error but keeps the previous
        // videoFps.
        Logger.e("Config", "Wrong camera fps setting: " + fps);
      }
    }

    startVideoBitrate = Integer.parseInt(sharedPreferences.getString("startvideobitratevalue_preference",
            "1500"));
    audioStartBitrate = Integer.parseInt(sharedPreferences.getString("startaudiobitratevalue_preference",
            "32"));
    speakerPhone = sharedPreferences.getString("speakerphone_preference", "auto");
  }

  @Override
  public int hashCode() {
    // Combines only serviceId and token, treating null as 0. For example, serviceId null and token
    // "a" gives 31 * 0 + 97 = 97, so configs that differ in other fields can hash alike.
    int result = serviceId != null ? serviceId.hashCode() : 0;
    result = 31 * result + (token != null ? token.hashCode() : 0);
    return result;
  }

  public int getSocketFrameSize() {
    return socketFrameSize;
  }

  public void setSocketFrameSize(int socketFrameSize) {
    this.socketFrameSize = socketFrameSize;
  }

  public SurfaceViewRenderer getLocalView() {
    return localView;
  }

  public void setLocalView(SurfaceViewRenderer localView) {
    this.localView = localView;
  }

  public SurfaceViewRenderer getRemoteView() {
    return remoteView;
  }

  public void setRemoteView(SurfaceViewRenderer remoteView) {
    this.remoteView = remoteView;
  }

  public String getRestHost() {
    return restHost;
  }

  public void setRestHost(String restHost) {
    this.restHost = restHost;
  }

  public String getSocketUrl() {
    return socketUrl;
  }

  public void setSocketUrl(String socketUrl) {
    this.socketUrl = socketUrl;
  }

  public String getLogFilePath() {
    return logFilePath;
  }

  public void setLogFilePath(String logFilePath) {
    this.logFilePath = logFilePath;
  }

  public int getRolling() {
    return rolling;
  }

  public void setRolling(int rolling) {
    this.rolling = rolling;
  }

  public List<PeerConnection.IceServer> getIceServers() {
    return iceServers;
  }

  public void setIceServers(List<PeerConnection.IceServer> iceServers) {
    this.iceServers = iceServers;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getServiceId() {
    return serviceId;
  }

  public void setServiceId(String serviceId) {
    this.serviceId = serviceId;
  }

  public String getServicePassword() {
    return servicePassword;
  }

  public void setServicePassword(String servicePassword) {
    this.servicePassword = servicePassword;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getRoomId() {
    return roomId;
  }

  public void setRoomId(String roomId) {
    this.roomId = roomId;
  }

  public String getRoomName() {
    return roomName;
  }

  public void setRoomName(String roomName) {
    this.roomName = roomName;
  }

  public String getMasterRoomId() {
    return masterRoomId;
  }

  public void setMasterRoomId(String masterRoomId) {
    this.masterRoomId = masterRoomId;
  }

  public String getVideoFileAsCamera() {
    return videoFileAsCamera;
  }

  public void setVideoFileAsCamera(String videoFileAsCamera) {
    this.videoFileAsCamera = videoFileAsCamera;
  }

  public boolean isScreenCapturer() {
    return screenCapturer;
  }

  public void setScreenCapturer(boolean screenCapturer) {
    this.screenCapturer = screenCapturer;
  }

  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public int getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(int logLevel) {
    this.logLevel = logLevel;
  }

  public boolean isUseFileLog() {
    return useFileLog;
  }

  public void setUseFileLog(boolean useFileLog) {
    this.useFileLog = useFileLog;
  }

  public boolean isCaster() {
    return isCaster;
  }

  public void setCaster(boolean caster) {
    isCaster = caster;
  }

  public boolean isViewer() {
    return isViewer;
  }

  public void setViewer(boolean viewer) {
    isViewer = viewer;
  }

  public boolean isSendStatToServer() {
    return sendStatToServer;
  }

  public void setSendStatToServer(boolean sendStatToServer) {
    this.sendStatToServer = sendStatToServer;
  }

  public boolean isVideoCall() {
    return videoCall;
  }

  public void setVideoCall(boolean videoCall) {
    this.videoCall = videoCall;
  }

  public boolean isCamera2() {
    return camera2;
  }

  public void setCamera2(boolean camera2) {
    this.camera2 = camera2;
  }

  public boolean isCaptureToTexture() {
    return captureToTexture;
  }

  public void setCaptureToTexture(boolean captureToTexture) {
    this.captureToTexture = captureToTexture;
  }

  public int getStartVideoBitrate() {
    return startVideoBitrate;
  }

  public void setStartVideoBitrate(int startVideoBitrate) {
    this.startVideoBitrate = startVideoBitrate;
  }

  public String getVideoCodec() {
    return videoCodec;
  }

  public void setVideoCodec(String videoCodec) {
    this.videoCodec = videoCodec;
  }

  public boolean isUseHwAcc() {
    return useHwAcc;
  }

  public void setUseHwAcc(boolean useHwAcc) {
    this.useHwAcc = useHwAcc;
  }

  public String getSpeakerPhone() {
    return speakerPhone;
  }

  public void setSpeakerPhone(String speakerPhone) {
    this.speakerPhone = speakerPhone;
  }

  public boolean isUseDataCall() {
    return useDataCall;
  }

  public void setUseDataCall(boolean useDataCall) {
    this.useDataCall = useDataCall;
  }

  public boolean isTracing() {
    return tracing;
  }

  public void setTracing(boolean tracing) {
    this.tracing = tracing;
  }

  public int getVideoWidth() {
    return videoWidth;
  }

  public void setVideoWidth(int videoWidth) {
    this.videoWidth = videoWidth;
  }

  public int getVideoHeight() {
    return videoHeight;
  }

  public void setVideoHeight(int videoHeight) {
    this.videoHeight = videoHeight;
  }

  public int getVideoFps() {
    return videoFps;
  }

  public void setVideoFps(int videoFps) {
    this.videoFps = videoFps;
  }

  public boolean isVideoCodecHwAcceleration() {
    return videoCodecHwAcceleration;
  }

  public void setVideoCodecHwAcceleration(boolean videoCodecHwAcceleration) {
    this.videoCodecHwAcceleration = videoCodecHwAcceleration;
  }

  public int getAudioStartBitrate() {
    return audioStartBitrate;
  }

  public void setAudioStartBitrate(int audioStartBitrate) {
    this.audioStartBitrate = audioStartBitrate;
  }

  public String getAudioCodec() {
    return audioCodec;
  }

  public void setAudioCodec(String audioCodec) {
    this.audioCodec = audioCodec;
  }

  public boolean isNoAudioProcessing() {
    return noAudioProcessing;
  }

  public void setNoAudioProcessing(boolean noAudioProcessing) {
    this.noAudioProcessing = noAudioProcessing;
  }

  public boolean isSaveInputAudioToFile() {
    return saveInputAudioToFile;
  }

  public void setSaveInputAudioToFile(boolean saveInputAudioToFile) {
    this.saveInputAudioToFile = saveInputAudioToFile;
  }

  public boolean isAecDump() {
    return aecDump;
  }

  public void setAecDump(boolean aecDump) {
    this.aecDump = aecDump;
  }

  public boolean isUseOpenSLES() {
    return useOpenSLES;
  }

  public void setUseOpenSLES(boolean useOpenSLES) {
    this.useOpenSLES = useOpenSLES;
  }

  public boolean isDisableBuiltInAEC() {
    return disableBuiltInAEC;
  }

  public void setDisableBuiltInAEC(boolean disableBuiltInAEC) {
    this.disableBuiltInAEC = disableBuiltInAEC;
  }

  public boolean isDisableBuiltInAGC() {
    return disableBuiltInAGC;
  }

  /**
   * Still assigns the field even though it is marked deprecated; callers that set it still change
   * the stored value.
   */
  @Deprecated
  public void setDisableBuiltInAGC(boolean disableBuiltInAGC) {
    this.disableBuiltInAGC = disableBuiltInAGC;
  }

  public boolean isDisableBuiltInNS() {
    return disableBuiltInNS;
  }

  public void setDisableBuiltInNS(boolean disableBuiltInNS) {
    this.disableBuiltInNS = disableBuiltInNS;
  }

  public boolean isEnableLevelControl() {
    return enableLevelControl;
  }

  public void setEnableLevelControl(boolean enableLevelControl) {
    this.enableLevelControl = enableLevelControl;
  }

  public int getStatInterval() {
    return statInterval;
  }

  public void setStatInterval(int statInterval) {
    this.statInterval = statInterval;
  }


  public Activity getActivity() {
    return activity;
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  public int getStreamType() {
    return streamType;
  }

  public void setStreamType(int streamType) {
    this.streamType = streamType;
  }

  public String getAudioType() {
    return audioType;
  }

  public void setAudioType(String audioType) {
    this.audioType = audioType;
  }
  
  public void setFileSizeLimitBytes(int fileSizeLimitBytes) {
    this.fileSizeLimitBytes = fileSizeLimitBytes;
  }

  public void setAecDumpFilePath(String aecDumpFilePath) {
    this.aecDumpFilePath = aecDumpFilePath;
  }

  public int getFileSizeLimitBytes() {
    return fileSizeLimitBytes;
  }

  public String getAecDumpFilePath() {
    return aecDumpFilePath;
  }

  /**
   * Stores whatever string it is given with no check; "FIRST" is the only value this class sets
   * itself.
   */
  public void setConnectState(String connectState) {
    this.connectState = connectState;
  }
  public String getConnectState() {
    return connectState;
  }

}
