/*
 * Wraps a media engine object (Remon) for broadcast rooms on Android. A builder collects options
 * and fills in defaults, and the Builder's build creates the engine at once from a Config
 * assembled out of those options. The engine reports back through one anonymous observer, which
 * updates shared state (remonState, isInitComplete, chid, currentSimulcastLevel, progressDialog)
 * and forwards each event to whichever user callback is stored at that moment. create and join
 * either act immediately once INIT has been seen, or park the room call in initCallback, which the
 * observer runs on INIT. The Config variants of create and join rebuild the engine from a
 * caller-supplied Config, closing any previous engine first, while the remaining public controls
 * forward to the engine only when isNull finds both an engine and its context.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draroria.sdk.core.SurfaceViewRenderer;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.util.Logger;
import com.draroria.sdk.util.RemonProgressDialog;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RemonCast {

    /**
     * Simulcast levels that the stat handler steps through, from HIGH down to LOW; the strings are
     * passed unchanged to simulcastRoom, and the switch in the stat handler compares against these
     * exact constants.
     */
    private static final String SIMULCAST_HIGH = "HIGH";
    private static final String SIMULCAST_MEDIUM = "MEDIUM";
    private static final String SIMULCAST_LOW = "LOW";

    /**
     * Starts at HIGH and is lowered one step for each zero-frame stat report. After LOW it becomes
     * "BAD", which matches no case in the stat handler's switch, so that handler stops changing it
     * from then on; the public simulcast method can still set any level.
     */
    private String currentSimulcastLevel = SIMULCAST_HIGH;

    /**
     * Render targets passed to the Config unchanged by getBuildedConfig; either may be null, as
     * the annotation allows.
     */
    @Nullable
    private SurfaceViewRenderer localView;

    @Nullable
    private SurfaceViewRenderer remoteView;

    /**
     * Copied into each Config built by getBuildedConfig through setServiceId and setKey.
     */
    private String serviceId;
    private String key;

    private String restUrl;

    /**
     * getBuildedConfig passes wssUrl as the socket URL on API 21 and above and wsUrl below that,
     * so only one of the two is used on a given device.
     */
    private String wsUrl;

    private String wssUrl;

    /**
     * Capture size and frame rate copied into the Config; unless set on the builder they are 480
     * wide, 640 high and 30 fps.
     */
    private int videoWidth;

    private int videoHeight;

    private int videoFps;

    private String iceServers;

    private int logLevel;

    private String videoCodec;

    private String audioType;

    /**
     * Start bitrates for video and audio given to the Config; the builder defaults are 700 for
     * video and 100 for audio.
     */
    private int firstVideoBitrate;

    private int firstAudioBitrate;

    private int statInterval;

    /**
     * Size limit for the AEC dump that getBuildedConfig sets on every Config, whether or not the
     * dump is enabled.
     */
    private int fileSizeLimitBytes;

    private String aecDumpFilePath;

    private boolean isVideoCall;

    /**
     * When true, getBuildedConfig turns OpenSL ES off and enables the AEC dump; when false the AEC
     * dump is disabled and the OpenSL ES setting is left untouched.
     */
    private boolean saveInputAudioToFile;

    private boolean debugMode;

    private boolean useHwAcc;

    private String speakerPhone;

    private String logFilePath;

    /**
     * User callbacks. The engine observer reads these fields at the moment of each event, so
     * replacing one with its setter after build changes which callback later events reach.
     */
    private onInitCallback onInit;
    private onCreateCallback onCreate;
    private onJoinCallback onJoin;
    private onCompleteCallback onComplete;
    private onCloseCallback onClose;
    private onStatCallback onStat;
    private onMessageCallback onMessage;
    private onFetchCallback onFetch;
    private onErrorCallback onError;

    /**
     * Audio stream chosen for volume control; getBuildedConfig applies it only when it differs
     * from defaultStreamType.
     */
    private int streamType;

    /**
     * The Config most recently built or supplied; getBuildedConfig and create(Config) both
     * overwrite it.
     */
    private Config config;
    /**
     * The engine. It is null until initRemon succeeds, and create(Config) closes it and sets it
     * back to null before making the replacement.
     */
    private Remon remon;
    private Context context;

    /**
     * A single pending room action, kept apart from the user's onInit. create and join store their
     * deferred createRoom or joinRoom here, and a later store replaces the earlier one rather than
     * queueing behind it.
     */
    private onInitCallback initCallback = null;
    /**
     * Channel id with any part from its first colon onward removed, written by onCreateChannel and
     * read by getId and by the simulcast step-down.
     */
    private String chid = "";
    /**
     * Chooses whether onCreateChannel fires onCreate or onJoin; it reflects the most recent create
     * or join call.
     */
    private boolean isCreate;

    /**
     * The last state the observer received; it stays null until the first state change, and the
     * error log then sends a null status.
     */
    private RemonState remonState;
    /**
     * Made on the first zero-frame stat report and dismissed when remote frames arrive again.
     */
    private RemonProgressDialog progressDialog;
    private TextView tvStatView = null;

    /**
     * Turns true on INIT, and nothing in this class sets it back to false, so create(roomId) and
     * join(roomId) act immediately from then on.
     */
    private boolean isInitComplete = false;

    public interface onInitCallback {
        public void onInit();
    }

    /**
     * Receives the full channel id, including any part after a colon that chid drops.
     */
    public interface onCreateCallback {
        public void onCreate(String chid);
    }

    public interface onJoinCallback {
        public void onJoin();
    }

    public interface onCompleteCallback {
        public void onComplete();
    }

    public interface onCloseCallback {
        public void onClose();
    }

    /**
     * Called with every stat report; its presence also switches on the simulcast step-down and the
     * stat text in the observer.
     */
    public interface onStatCallback {
        public void onStat(RemonStatReport stat);
    }

    public interface onMessageCallback {
        public void onMessage(String from, String msg);
    }

    public interface onFetchCallback {
        public void onFetch(List<Room> roomlist);
    }

    /**
     * Receives the remapped exception built in the observer, or the original exception when the
     * engine constructor throws.
     */
    public interface onErrorCallback {
        public void onError(RemonException ex);
    }

    /**
     * Leaves every option at the Java default value rather than the builder defaults, and makes no
     * engine.
     */
    public RemonCast(){};

    /**
     * Stores every value as given. The builder has already replaced unset options with defaults,
     * and no engine is made here.
     */
    public RemonCast(@Nullable SurfaceViewRenderer localView,
               @Nullable SurfaceViewRenderer remoteView,
               String serviceId,
               String key,
               String restUrl,
               String wsUrl,
               String wssUrl,
               int videoWidth,
               int videoHeight,
               int videoFps,
               String iceServers,
               int logLevel,
               String videoCodec,
               String audioType,
               int firstVideoBitrate,
               int firstAudioBitrate,
               int statInterval,
               int fileSizeLimitBytes,
               String aecDumpFilePath,
               boolean isVideoCall,
               boolean saveInputAudioToFile,
               boolean debugMode,
               boolean useHwAcc,
               String speakerPhone,
               String logFilePath,
               onInitCallback onInit,
               onCreateCallback onCreate,
               onJoinCallback onJoin,
               onCompleteCallback onComplete,
               onCloseCallback onClose,
               onStatCallback onStat,
               onMessageCallback onMessage,
               onFetchCallback onFetch,
               onErrorCallback onError,
               int streamType,
               Config config,
               Remon remon,
               Context context,
               onInitCallback initCallback,
               String chid,
               TextView tvStatView) {
        this.localView = localView;
        this.remoteView = remoteView;
        this.serviceId = serviceId;
        this.key = key;

        this.restUrl = restUrl;
        this.wsUrl = wsUrl;
        this.wssUrl = wssUrl;

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.iceServers = iceServers;
        this.logLevel = logLevel;
        this.videoCodec = videoCodec;
        this.audioType = audioType;
        this.firstVideoBitrate = firstVideoBitrate;
        this.firstAudioBitrate = firstAudioBitrate;
        this.statInterval = statInterval;
        this.fileSizeLimitBytes =  fileSizeLimitBytes;
        this.aecDumpFilePath = aecDumpFilePath;
        this.isVideoCall = isVideoCall;

        this.saveInputAudioToFile = saveInputAudioToFile;
        this.debugMode = debugMode;
        this.useHwAcc =  useHwAcc;
        this.speakerPhone = speakerPhone;
        this.logFilePath = logFilePath;

        this.onInit = onInit;
        this.onCreate = onCreate;
        this.onJoin = onJoin;
        this.onComplete = onComplete;
        this.onClose = onClose;
        this.onStat = onStat;
        this.onMessage = onMessage;
        this.onFetch = onFetch;
        this.onError = onError;

        this.streamType = streamType;
        this.config = config;
        this.remon = remon;
        this.context = context;

        this.initCallback = initCallback;
        this.chid = chid;
        this.tvStatView = tvStatView;
    }

    /**
     * set volume type
     * @param streamType AudioManager type
     */
    public void setVolumeControlStream(int streamType) {
        // The value is stored only when context is an Activity; it takes effect on the next
        // getBuildedConfig, which passes it to Config.setVolumeControlStream.
        if (context != null && context instanceof Activity) {
            this.streamType = streamType;
        }
    }

    /**
     * create Remon SDK
     */
    private void create() {
        // Because this runs before getBuildedConfig, an Activity context always ends up with
        // STREAM_MUSIC, replacing any streamType given to the builder.
        if (context instanceof Activity) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        initRemon(getBuildedConfig());
    }

    /**
     * create Remon SDK
     * @param config RemonCast user setting data
     */
    private void create(Config config) {
        // The stream type stored here updates the field only; the supplied Config is passed on as
        // it is, so the stream type is not applied to it.
        if (context instanceof Activity) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        this.config = config;
        // The engine made earlier, as build() makes one, is closed before it is replaced.
        if (remon != null) {
            remon.close();
            remon = null;
        }
        initRemon(this.config);
    }

    /**
     * Creates the engine with an observer that routes each engine event into this wrapper's state
     * and user callbacks. On success the new engine is stored in remon; a RemonException thrown by
     * the constructor goes to onError instead.
     */
    private void initRemon(Config config) {
        try {
            remon = new Remon(context, config, new RemonObserver() {
                @Override
                public void onStateChange(RemonState state) {
                    // Stored before branching so that the error log can report the latest state.
                    remonState = state;
                    if (state == RemonState.INIT) {
                        // INIT fires onInit first and then the pending initCallback. initCallback
                        // is not cleared here, so any further INIT would run the same room action
                        // again.
                        isInitComplete = true;

                        if (onInit != null) {
                            onInit.onInit();
                        }
                        if (initCallback != null) {
                            initCallback.onInit();
                        }
                    } else if (state == RemonState.COMPLETE) {
                        if (onComplete != null) {
                            onComplete.onComplete();
                        }
                    }
                }

                @Override
                public void onError(RemonException ex) {
                    // Maps the engine's error code onto a numeric code by equality checks. For
                    // example, iceError becomes 1101, connectError becomes 4205, and a code that
                    // matches no branch keeps 1099. The mapped exception keeps the original
                    // description.
                    int errorCode = 1099;
                    if (ex.getRemonCode() == RemonErrorCode.iceError) {
                        errorCode = 1101;
                    } else if (ex.getRemonCode() == RemonErrorCode.wsError) {
                        errorCode = 1102;
                    } else if (ex.getRemonCode() == RemonErrorCode.invalidParameterError) {
                        errorCode = 4103;
                    } else if (ex.getRemonCode() == RemonErrorCode.initError) {
                        errorCode = 4204;
                    } else if (ex.getRemonCode() == RemonErrorCode.connectError) {
                        errorCode = 4205;
                    } else if (ex.getRemonCode() == RemonErrorCode.networkChange) {
                        errorCode = 4006;
                    } else if (ex.getRemonCode() == RemonErrorCode.mediaError) {
                        errorCode = 4307;
                    } else if (ex.getRemonCode() == RemonErrorCode.unknown) {
                        errorCode = 4099;
                    }
                    RemonException mappedException = new RemonException(errorCode, ex.getDescription());

                    if (onError != null) {
                        onError.onError(mappedException);
                    }

                    // An error reported while Remon is still being constructed has no context to log with yet.
                    if (remon == null) {
                        return;
                    }
                    // report the error to the log server
                    RestServiceHandler restServiceHandler = new RestServiceHandler(remon.getRemonContext());
                    // The status is the name of the last state seen, or null when no state change
                    // has arrived yet; the error code is sent as a string, so 4205 becomes "4205",
                    // and the record is posted as JSON under the type "log".
                    remon.getRemonContext().getKafkaLog().setStatus(remonState == null ? null : remonState.state);
                    remon.getRemonContext().getKafkaLog().setLog(mappedException.getRemonErrorLog());
                    remon.getRemonContext().getKafkaLog().setErrorCode(errorCode + "");
                    remon.getRemonContext().getKafkaLog().setLogLevel("error");
                    restServiceHandler.sendLog("log", remon.getRemonContext().getKafkaLog().getJsonKafkaLog());
                }

                @Override
                public void onClose() {
                    // The callback is cleared after it fires, so onClose and onDisconnectChannel
                    // together deliver it at most once until a new one is set with
                    // onClose(callback).
                    if (onClose != null) {
                        onClose.onClose();
                        onClose = null;
                    }
                }

                @Override
                public void onMessage(String from, String data) {
                    if (onMessage != null) {
                        onMessage.onMessage(from, data);
                    }
                }

                @Override
                public void onStatReport(RemonStatReport stat) {
                    // Everything below, including the progress dialog, the simulcast step-down and
                    // the stat text, runs only while an onStat callback is set.
                    if (onStat != null) {
                        onStat.onStat(stat);
                        // This cast requires context to be an Activity, unlike the stat-text block
                        // further down, which checks first.
                        Activity activity = (Activity) context;
                        activity.runOnUiThread(() -> {
                            // A remote frame rate of exactly 0 is treated as no incoming video.
                            // For example, three zero reports in a row move the level from HIGH to
                            // MEDIUM, then MEDIUM to LOW, then LOW to BAD with a toast, and a
                            // fourth zero report matches no case.
                            if (stat.getRemoteFrameRate() == 0) {
                                // A dialog is created only while the field is null, so later zero
                                // reports do not make a second one.
                                if (progressDialog == null) {
                                    progressDialog = new RemonProgressDialog(context);
                                    progressDialog.execute();
                                }

                                // step the simulcast level down while no remote frames arrive
                                switch (currentSimulcastLevel) {
                                    case SIMULCAST_HIGH:
                                        // simulcast records the new level before asking the engine
                                        // to apply it to the room held in chid.
                                        simulcast(SIMULCAST_MEDIUM, getId());
                                        break;

                                    case SIMULCAST_MEDIUM:
                                        simulcast(SIMULCAST_LOW, getId());
                                        break;

                                    case SIMULCAST_LOW:
                                        currentSimulcastLevel = "BAD";
                                        Toast.makeText(context, "The network condition is too bad. Please reconnect to another network.", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            } else {
                                // Any nonzero frame rate dismisses the dialog; the simulcast level
                                // stays where the step-down left it.
                                if (progressDialog != null) {
                                    progressDialog.dismissProgress();
                                }
                            }
                        });

                        // The text is built only for an Activity with a stat view attached through
                        // enableStatView or the builder.
                        if (context instanceof Activity) {
                            if (tvStatView != null) {
                                // Builds a fixed multi-line summary: engine state, then local
                                // frame size and rate, remote frame size and rate, and finally
                                // bandwidth, loss and RTT, with dashed lines between the groups.
                                String statDetail = "";
                                statDetail += "Remon State        : " + stat.getCtx().getState() + "\n";
                                statDetail += "Local_FrameHeight  : " + stat.getLocalFrameHeight() + "\n";
                                statDetail += "Local_FrameWidth   : " + stat.getLocalFrameWidth() + "\n";
                                statDetail += "Local_FrameRate    : " + stat.getLocalFrameRate();
                                statDetail += "\n--------------------------------------\n";
                                statDetail += "Remote_FrameHeight : " + stat.getRemoteFrameHeight() + "\n";
                                statDetail += "Remote_FrameWidth  : " + stat.getRemoteFrameWidth() + "\n";
                                statDetail += "Remote_FrameRate   : " + stat.getRemoteFrameRate();
                                statDetail += "\n--------------------------------------\n";
                                statDetail += "AvailableReceiveBandwidth : " + stat.getAvailableReceiveBandwidth() + "\n";
                                statDetail += "AvailableSendBandwidth    : " + stat.getAvailableSendBandwidth() + "\n";
                                statDetail += "LocalVideoFractionLost    : " + stat.getLocalVideoFractionLost().getValue() + "\n";
                                statDetail += "RTT                       : " + stat.getRtt() + "\n";
                                statDetail += "RemoteVideoFractionLost   : " + stat.getRemoteVideoFractionLost().getValue();

                                // Copied into an effectively final local so the lambda posted to
                                // the UI thread can capture it.
                                String finalStatDetail = statDetail;
                                ((Activity) context).runOnUiThread(() -> tvStatView.setText(finalStatDetail));
                            }
                        }
                    }
                }

                @Override
                public void onSearchRooms(List<Room> roomList) {
                    // Passes the room list from a fetchCasts request straight through.
                    if (onFetch != null) {
                        onFetch.onFetch(roomList);
                    }
                }

                @Override
                public void onCreateChannel(Channel channel) {
                    // Keeps only the part before the first colon as chid; for example, "room1:abc"
                    // becomes "room1", while an id without a colon is kept whole.
                    if (channel.getId().contains(":")) {
                        chid = channel.getId().substring(0, channel.getId().indexOf(":"));
                    } else {
                        chid = channel.getId();
                    }

                    // isCreate picks the callback: a create reports the full channel id, and a
                    // join is notified with no argument.
                    if (isCreate) {
                        if (onCreate != null) {
                            onCreate.onCreate(channel.getId());
                        }
                    } else {
                        if (onJoin != null) {
                            onJoin.onJoin();
                        }
                    }
                }

                @Override
                public void onDisconnectChannel(String id) {
                    // Follows the same clear-after-firing rule as onClose above, so a disconnect
                    // after a close does not call the user twice.
                    if (onClose != null) {
                        onClose.onClose();
                        onClose = null;
                    }
                }
            });
        } catch (RemonException e) {
            // A constructor failure goes to onError. remon keeps its previous value (null on first
            // build), so calls guarded by isNull do nothing.
            e.printStackTrace();
            if (onError != null) {
                onError.onError(e);
            }
        }
    }

    /**
     * Config object to Inject on Remon SDK internal class.
     * @return Config object
     */
    public Config getBuildedConfig() {
        // Each call makes a fresh Config and stores it in the config field, discarding any earlier
        // one.
        config = new Config();
        // A streamType equal to the default marker leaves the volume stream unset; any other value
        // is applied, with context cast to Activity.
        if (streamType != RemonCast.defaultStreamType()) {
            config.setVolumeControlStream((Activity)context, streamType);
        }

        if (context != null && context instanceof Activity) {
            config.setActivity((Activity) context);
        }

        config.setLocalView(localView);
        config.setRemoteView(remoteView);

        config.setRestHost(restUrl);
        // Chooses the socket URL by platform level: API 21 (Lollipop) and above gets wssUrl, older
        // devices get wsUrl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // lollipop or above
            config.setSocketUrl(wssUrl);
        } else {
            config.setSocketUrl(wsUrl);
        }
        config.setVideoCodec(videoCodec);
        config.setAudioType(audioType);
        config.setAudioStartBitrate(firstAudioBitrate);
        config.setStartVideoBitrate(firstVideoBitrate);
        config.setVideoWidth(videoWidth);
        config.setVideoHeight(videoHeight);
        config.setStatInterval(statInterval);
        config.setVideoCall(isVideoCall);
        config.setVideoFps(videoFps);
        config.setKey(key);
        config.setServiceId(serviceId);
        config.setSaveInputAudioToFile(saveInputAudioToFile);
        config.setFileSizeLimitBytes(fileSizeLimitBytes);
        config.setAecDumpFilePath(aecDumpFilePath);

        // Recording input audio enables the AEC dump and disables OpenSL ES. Otherwise only the
        // AEC dump is switched off.
        if(saveInputAudioToFile) {
            config.setUseOpenSLES(false);
            config.setAecDump(true);
        } else {
            config.setAecDump(false);
        }

        return config;
    }

    /**
     * Create RemonCast named roomId
     * @param roomId RemonCast create with roomId for RemonCast channelId
     */
    public void create(String roomId) {
        // isCreate is set before the room call so the later onCreateChannel reports through
        // onCreate. Before INIT the call is parked in initCallback. Both paths call remon
        // directly, so an engine must already exist, as Builder.build ensures.
        isCreate = true;
        if (isInitComplete) {
            remon.createRoom(roomId);
        } else {
            setInitCallback(() -> remon.createRoom(roomId));
        }
    }

    /**
     * Join RemonCast named roomId
     * @param roomId RemonCast create with roomId for RemonCast channelId
     */
    public void join(String roomId) {
        // Mirrors create(roomId); clearing isCreate routes the later onCreateChannel to onJoin
        // instead of onCreate.
        isCreate = false;
        if (isInitComplete) {
            remon.joinRoom(roomId);
        } else {
            setInitCallback(() -> remon.joinRoom(roomId));
        }
    }

    /**
     * Create option and create room
     * @param roomId RemonCast create with roomId
     * @param config setting option, it can be configured before connect
     */
    public void create(String roomId, Config config) {
        // An Activity set on the Config wins over the current context; otherwise an Activity
        // context is copied into the Config. The engine is then rebuilt by create(Config), and the
        // room call is always deferred to the next INIT, even if an earlier engine had already
        // reported INIT.
        isCreate = true;
        if (config.getActivity() != null) {
            setContext(config.getActivity());
        } else if (context != null && context instanceof Activity) {
            config.setActivity((Activity) context);
        }
        create(config);
        setInitCallback(() -> remon.createRoom(roomId));
    }

    /**
     * Create option and join room
     * @param roomId RemonCast create with roomId
     * @param config setting option, it can be configured before connect
     */
    public void join(String roomId, Config config) {
        // Same Activity and engine handling as create(roomId, config), with the deferred action
        // joining the room instead.
        isCreate = false;
        if (config.getActivity() != null) {
            setContext(config.getActivity());
        } else if (context != null && context instanceof Activity) {
            config.setActivity((Activity) context);
        }
        create(config);
        setInitCallback(() -> remon.joinRoom(roomId));
    }

    /**
     * The level is stored before the engine call, so the stat handler's next step-down starts from
     * whatever level a caller passes here.
     */
    public void simulcast(String level, String roomId) {
        currentSimulcastLevel = level;
        remon.simulcastRoom(level, roomId);
    }

    /**
     * To switch between front camera and rear camera, video call, can call on connected
     */
    public void switchCamera() {
        // Like the other controls below, this does nothing except print a trace when isNull finds
        // no engine or no engine context.
        if (!isNull(remon)) {
            remon.switchCamera();
        }
    }

    /**
     * Set audio volume level
     */
    public void setAudioVolume(int volume) {
        if (!isNull(remon)) {
            remon.setAudioVolume(volume);
        }
    }

    /**
     * Set audio volume + 1
     */
    public void volumeUp() {
        if (!isNull(remon)) {
            remon.setAudioVolumeUp();
        }
    }

    /**
     * Set audio volume - 1
     */
    public void volumeDown() {
        if (!isNull(remon)) {
            remon.setAudioVolumeDown();
        }
    }


    /**
     * pauseLocalVideo
     * @param isMute, true is mute local media, false is unmute.
     */
    public void pauseLocalVideo(boolean isMute) {
        // true pauses local video and false restarts it through startLocalVideo.
        if (!isNull(remon)) {
            if (isMute) {
                remon.pauseLocalVideo();
            } else {
                remon.startLocalVideo();
            }
        }
    }

    /**
     * view local video if local video is mute state
     */
    public void showLocalVideo() {
        if (!isNull(remon)) {
            remon.showLocalvideo();
        }
    }

    /**
     * get current health data
     *
     * @return health level, or -1 if Remon is not available
     */
    public int getHealth() {
        // Reads the level of the health rating in the latest report data held by the engine
        // context's stat observer; -1 means no engine was available.
        if (!isNull(remon)) {
            return remon.getRemonContext().getStatObserver().
                    getReportData().getHealthRating().getLevel();
        } else {
            return -1;
        }
    }

    /**
     * if not started, the value is null, get chID after created or holdon
     *
     * @return channel ID or null
     */
    public String getId() {
        // Returns chid as last trimmed by onCreateChannel. An instance built through the builder
        // without chid holds null until then, while the no-argument constructor starts it as an
        // empty string.
        return chid;
    }

    /**
     * Enables/disables the audio playout of incoming audio to the provided audio output.
     */
    public void setSpeakerphoneOn(boolean on) {
        if (!isNull(remon)) {
            remon.setSpeakerphoneOn(on);
        }
    }

    /**
     * send message on connected
     *
     * @param msg message body
     */
    public void sendMessage(String msg, String to) {
        // Without a Remon instance this does nothing.
        if (!isNull(remon)) {
            remon.sendMessage(msg, to);
        }
    }

    /**
     * disconnect RemonCast
     */
    public void close() {
        if (!isNull(remon)) {
            // softClose leaves the remon field set. Neither close variant clears the field, so
            // later guarded calls still reach the engine while its context is non-null.
            remon.softClose();
        }
    }

    /**
     * disconnect and purge RemonCast
     */
    public void hardClose() {
        if (!isNull(remon)) {
            remon.close();
        }
    }

    public String getToken() {
        if (!isNull(remon)) {
            // Returns null when isNull finds no engine; otherwise it returns the token held by the
            // engine context's config.
            return remon.getRemonContext().getConfig().getToken();
        }

        return null;
    }

    public void setContext(Context context) {
        // Only replaces the field. A Config that has already been built keeps its Activity, so
        // this affects the next built or supplied Config, the stat handling and views made by
        // enableStatView.
        this.context = context;
    }

    /**
     * on live RemonCast list callback
     */
    public void fetchCasts() {
        // Like sendMessage, this does nothing without a Remon instance. Results arrive through
        // onFetch.
        if (!isNull(remon)) {
            remon.fetchCasts();
        }
    }

    /**
     * Enabling creates a new TextView on every call and adds it to parent. Disabling removes the
     * current view from parent but keeps the reference in tvStatView.
     */
    public void enableStatView(boolean enable, RelativeLayout parent) {
        if (enable) {
            tvStatView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvStatView.setLayoutParams(params);
            // The alpha byte 00 makes the background fully transparent, while the text color is
            // opaque.
            tvStatView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            tvStatView.setPadding(20, 10, 10, 10);
            tvStatView.setTextColor(Color.parseColor("#FF7200"));
            tvStatView.setTextSize(13);
            parent.addView(tvStatView);
        } else {
            if (tvStatView != null) {
                parent.removeView(tvStatView);
            }
        }
    }

    /**
     * please use this method after build if onCallbacks
     *
     * @param callback callback on initialized Remon SDK
     */
    public void onInit(onInitCallback callback) {
        // Stored in the field that the observer reads on INIT; a callback set after INIT has
        // already fired is not called for that earlier event.
        this.onInit = callback;
    }

    /**
     * Overwrites any earlier pending action, so only the most recent create or join runs on INIT.
     */
    private void setInitCallback(onInitCallback callback) {
        this.initCallback = callback;
    }

    /**
     * Callback on connected RemonCast
     *
     * @param callback created roomID
     */
    public void onCreate(onCreateCallback callback) {
        this.onCreate = callback;
    }

    /**
     * Callback on joined RemonCast
     *
     * @param callback callback on joined
     */
    public void onJoin(onJoinCallback callback) {
        this.onJoin = callback;
    }

    /**
     * Callback on complete RemonCast status
     *
     * @param callback
     */
    public void onComplete(onCompleteCallback callback) {
        this.onComplete = callback;
    }

    /**
     * Callback on stat data report update
     *
     * @param callback stat object
     */
    public void onStat(onStatCallback callback) {
        this.onStat = callback;
    }

    /**
     * Callback on closed RemonCast
     *
     * @param callback callback on closed
     */
    public void onClose(onCloseCallback callback) {
        this.onClose = callback;
    }

    /**
     * Callback on received message on RemonCast
     *
     * @param callback msg getMsg, getFrom
     */
    public void onMessage(onMessageCallback callback) {
        this.onMessage = callback;
    }

    /**
     * Callback on search channel
     *
     * @param callback RoomList Object
     */
    public void onFetch(onFetchCallback callback) {
        this.onFetch = callback;
    }

    /**
     * Callback on thrown RemonException
     *
     * @param callback exception data
     */
    public void onError(onErrorCallback callback) {
        this.onError = callback;
    }

    /**
     * The returned Builder creates the engine during build; remonBuilder returns the plain
     * internal builder, whose build makes no engine.
     */
    public static RemonCast.Builder builder() {
        return new RemonCast.Builder();
    }

    public static class Builder extends RemonCast.RemonCastInternalBuilder {
        Builder() {
        }

        @Override
        public RemonCast build() {
            RemonCast remonCast = super.build();
            // Creates the engine right after construction, so callbacks given to the builder are
            // in place before any engine event.
            remonCast.init();
            return remonCast;
        }
    }

    private void init() {
        create();
    }

    /**
     * Returns true when the engine or its context is null, throwing and catching a RemonException
     * only to print its stack trace, and returns false when both exist.
     */
    private boolean isNull(Remon remon) {
        try {
            if (remon == null) {
                throw new RemonException(RemonErrorCode_v2.NO_STATUS_COMMON, "Remon is null");
            }

            if (remon.getRemonContext() == null) {
                throw new RemonException(RemonErrorCode_v2.NO_STATUS_COMMON, "Remon context is null");
            }
        } catch (RemonException e) {
            e.printRemonStackTrace();
            return true;
        }

        return false;
    }

    /**
     * An instance from this builder has no engine after build; create(roomId, config) or
     * join(roomId, config) make one, and guarded controls do nothing until then.
     */
    public static RemonCastInternalBuilder remonBuilder() {
        return new RemonCastInternalBuilder();
    }

    public RemonCast.RemonCastInternalBuilder toBuilder() {
        // Passing every value through the setters marks each optional field as set, so build keeps
        // these values instead of substituting defaults. The live engine, the context and the
        // callbacks are carried across as well.
        return new RemonCast.RemonCastInternalBuilder()
                .localView(this.localView)
                .remoteView(this.remoteView)
                .serviceId(this.serviceId)
                .key(this.key)
                .restUrl(this.restUrl)
                .wsUrl(this.wsUrl)
                .wssUrl(this.wssUrl)
                .videoWidth(this.videoWidth)
                .videoHeight(this.videoHeight)
                .videoFps(this.videoFps)
                .iceServers(this.iceServers)
                .logLevel(this.logLevel)
                .videoCodec(this.videoCodec)
                .audioType(this.audioType)
                .firstVideoBitrate(this.firstVideoBitrate)
                .firstAudioBitrate(this.firstAudioBitrate)
                .statInterval(this.statInterval)
                .fileSizeLimitBytes(this.fileSizeLimitBytes)
                .aecDumpFilePath(this.aecDumpFilePath)
                .fileSizeLimitBytes(this.fileSizeLimitBytes)
                .isVideoCall(this.isVideoCall)
                .saveInputAudioToFile(this.saveInputAudioToFile)
                .debugMode(this.debugMode)
                .useHwAcc(this.useHwAcc)
                .speakerPhone(this.speakerPhone)
                .logFilePath(this.logFilePath)
                .onInit(this.onInit)
                .onCreate(this.onCreate)
                .onJoin(this.onJoin)
                .onComplete(this.onComplete)
                .onClose(this.onClose)
                .onStat(this.onStat)
                .onMessage(this.onMessage)
                .onFetch(this.onFetch)
                .onError(this.onError)
                .streamType(this.streamType)
                .config(this.config)
                .remon(this.remon)
                .context(this.context)
                .initCallback(this.initCallback)
                .chid(this.chid)
                .tvStatView(this.tvStatView);
    }

    /**
     * Each optional setting has a companion flag that its setter raises. build checks the flag,
     * not the value, when choosing between the given value and the default, so an explicit 0,
     * false or null is kept.
     */
    public static class RemonCastInternalBuilder {
        /**
         * Fields without a flag go into the constructor as they are, so any left unset arrive as
         * null.
         */
        private SurfaceViewRenderer localView;
        private SurfaceViewRenderer remoteView;
        private String serviceId;
        private String key;
        private String restUrl;
        private boolean restUrlset;
        private String wsUrl;
        private boolean wsUrlset;
        private String wssUrl;
        private boolean wssUrlset;
        private int videoWidth;
        private boolean videoWidthset;
        private int videoHeight;
        private boolean videoHeightset;
        private int videoFps;
        private boolean videoFpsset;
        private String iceServers;
        private boolean iceServersset;
        private int logLevel;
        private boolean logLevelset;
        private String videoCodec;
        private boolean videoCodecset;
        private String audioType;
        private boolean audioTypeset;
        private int firstVideoBitrate;
        private boolean firstVideoBitrateset;
        private int firstAudioBitrate;
        private boolean firstAudioBitrateset;
        private int statInterval;
        private boolean statIntervalset;
        private int fileSizeLimitBytes;
        private boolean fileSizeLimitBytesSet;
        private String aecDumpFilePath;
        private boolean aecDumpFilePathSet;
        private boolean isVideoCall;
        private boolean isVideoCallset;
        private boolean saveInputAudioToFile;
        private boolean saveInputAudioToFileset;
        private boolean debugMode;
        private boolean debugModeset;
        private boolean useHwAcc;
        private boolean useHwAccset;
        private String speakerPhone;
        private boolean speakerPhoneset;
        private String logFilePath;
        private boolean logFilePathset;
        private onInitCallback onInit;
        private onCreateCallback onCreate;
        private onJoinCallback onJoin;
        private onCompleteCallback onComplete;
        private onCloseCallback onClose;
        private onStatCallback onStat;
        private onMessageCallback onMessage;
        private onFetchCallback onFetch;
        private onErrorCallback onError;
        private int streamType;
        private boolean streamTypeset;
        private Config config;
        private Remon remon;
        private Context context;
        private onInitCallback initCallback;
        private String chid;
        private TextView tvStatView;

        RemonCastInternalBuilder() {
        }

        public RemonCastInternalBuilder localView(SurfaceViewRenderer localView) {
            this.localView = localView;
            return this;
        }

        public RemonCastInternalBuilder remoteView(SurfaceViewRenderer remoteView) {
            this.remoteView = remoteView;
            return this;
        }

        public RemonCastInternalBuilder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public RemonCastInternalBuilder key(String key) {
            this.key = key;
            return this;
        }

        public RemonCastInternalBuilder restUrl(String restUrl) {
            this.restUrl = restUrl;
            this.restUrlset = true;
            return this;
        }

        public RemonCastInternalBuilder wsUrl(String wsUrl) {
            this.wsUrl = wsUrl;
            this.wsUrlset = true;
            return this;
        }

        public RemonCastInternalBuilder wssUrl(String wssUrl) {
            this.wssUrl = wssUrl;
            this.wssUrlset = true;
            return this;
        }

        public RemonCastInternalBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            this.videoWidthset = true;
            return this;
        }

        public RemonCastInternalBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            this.videoHeightset = true;
            return this;
        }

        public RemonCastInternalBuilder videoFps(int videoFps) {
            this.videoFps = videoFps;
            this.videoFpsset = true;
            return this;
        }

        public RemonCastInternalBuilder iceServers(String iceServers) {
            this.iceServers = iceServers;
            this.iceServersset = true;
            return this;
        }

        public RemonCastInternalBuilder logLevel(int logLevel) {
            this.logLevel = logLevel;
            this.logLevelset = true;
            return this;
        }

        public RemonCastInternalBuilder videoCodec(String videoCodec) {
            this.videoCodec = videoCodec;
            this.videoCodecset = true;
            return this;
        }

        public RemonCastInternalBuilder audioType(String audioType) {
            this.audioType = audioType;
            this.audioTypeset = true;
            return this;
        }

        public RemonCastInternalBuilder firstVideoBitrate(int firstVideoBitrate) {
            this.firstVideoBitrate = firstVideoBitrate;
            this.firstVideoBitrateset = true;
            return this;
        }

        public RemonCastInternalBuilder firstAudioBitrate(int firstAudioBitrate) {
            this.firstAudioBitrate = firstAudioBitrate;
            this.firstAudioBitrateset = true;
            return this;
        }

        public RemonCastInternalBuilder statInterval(int statInterval) {
            this.statInterval = statInterval;
            this.statIntervalset = true;
            return this;
        }

        public RemonCastInternalBuilder fileSizeLimitBytes(int fileSizeLimitBytes) {
            this.fileSizeLimitBytes = fileSizeLimitBytes;
            this.fileSizeLimitBytesSet = true;
            return this;
        }

        public RemonCastInternalBuilder aecDumpFilePath(String aecDumpFilePath) {
            this.aecDumpFilePath = aecDumpFilePath;
            this.aecDumpFilePathSet = true;
            return this;
        }

        public RemonCastInternalBuilder isVideoCall(boolean isVideoCall) {
            this.isVideoCall = isVideoCall;
            this.isVideoCallset = true;
            return this;
        }

        public RemonCastInternalBuilder saveInputAudioToFile(boolean saveInputAudioToFile) {
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.saveInputAudioToFileset = true;
            return this;
        }

        public RemonCastInternalBuilder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            this.debugModeset = true;
            return this;
        }

        public RemonCastInternalBuilder useHwAcc(boolean useHwAcc) {
            this.useHwAcc = useHwAcc;
            this.useHwAccset = true;
            return this;
        }

        public RemonCastInternalBuilder speakerPhone(String speakerPhone) {
            this.speakerPhone = speakerPhone;
            this.speakerPhoneset = true;
            return this;
        }

        public RemonCastInternalBuilder logFilePath(String logFilePath) {
            this.logFilePath = logFilePath;
            this.logFilePathset = true;
            return this;
        }

        public RemonCastInternalBuilder onInit(onInitCallback onInit) {
            this.onInit = onInit;
            return this;
        }

        public RemonCastInternalBuilder onCreate(onCreateCallback onCreate) {
            this.onCreate = onCreate;
            return this;
        }

        public RemonCastInternalBuilder onJoin(onJoinCallback onJoin) {
            this.onJoin = onJoin;
            return this;
        }

        public RemonCastInternalBuilder onComplete(onCompleteCallback onComplete) {
            this.onComplete = onComplete;
            return this;
        }

        public RemonCastInternalBuilder onClose(onCloseCallback onClose) {
            this.onClose = onClose;
            return this;
        }

        public RemonCastInternalBuilder onStat(onStatCallback onStat) {
            this.onStat = onStat;
            return this;
        }

        public RemonCastInternalBuilder onMessage(onMessageCallback onMessage) {
            this.onMessage = onMessage;
            return this;
        }

        public RemonCastInternalBuilder onFetch(onFetchCallback onFetch) {
            this.onFetch = onFetch;
            return this;
        }

        public RemonCastInternalBuilder onError(onErrorCallback onError) {
            this.onError = onError;
            return this;
        }

        /**
         * A stream type given here is replaced by STREAM_MUSIC when Builder.build runs with an
         * Activity context, because create() sets it before the Config is built.
         */
        public RemonCastInternalBuilder streamType(int streamType) {
            this.streamType = streamType;
            this.streamTypeset = true;
            return this;
        }

        public RemonCastInternalBuilder config(Config config) {
            this.config = config;
            return this;
        }

        public RemonCastInternalBuilder remon(Remon remon) {
            this.remon = remon;
            return this;
        }

        public RemonCastInternalBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public RemonCastInternalBuilder initCallback(onInitCallback initCallback) {
            this.initCallback = initCallback;
            return this;
        }

        public RemonCastInternalBuilder chid(String chid) {
            this.chid = chid;
            return this;
        }

        public RemonCastInternalBuilder tvStatView(TextView tvStatView) {
            this.tvStatView = tvStatView;
            return this;
        }

        /**
         * Builds a RemonCast, using the default value for every option that was not set.
         */
        public RemonCast build() {
            // Makes no engine itself; Builder.build adds that step by calling init.
            return new RemonCast(localView, remoteView, serviceId, key,
                    restUrlset ? restUrl : RemonCast.defaultRestUrl(),
                    wsUrlset ? wsUrl : RemonCast.defaultWSUrl(),
                    wssUrlset ? wssUrl : RemonCast.defaultWSSUrl(),
                    videoWidthset ? videoWidth : RemonCast.defaultVideoWidth(),
                    videoHeightset ? videoHeight : RemonCast.defaultVideoHeight(),
                    videoFpsset ? videoFps : RemonCast.defaultVideoFps(),
                    iceServersset ? iceServers : RemonCast.defaultICEServers(),
                    logLevelset ? logLevel : RemonCast.defaultLogLevel(),
                    videoCodecset ? videoCodec : RemonCast.defaultVideoCodec(),
                    audioTypeset ? audioType : RemonCast.defaultAudioType(),
                    firstVideoBitrateset ? firstVideoBitrate : RemonCast.defaultFirstVideoBitrate(),
                    firstAudioBitrateset ? firstAudioBitrate : RemonCast.defaultFirstAudioBitrate(),
                    statIntervalset ? statInterval : RemonCast.defaultStatInterval(),
                    fileSizeLimitBytesSet ? fileSizeLimitBytes : RemonCast.defaultFileSizeLimitBytes(),
                    aecDumpFilePathSet ? aecDumpFilePath : RemonCast.defaultAecDumpFilePath(),
                    isVideoCallset ? isVideoCall : RemonCast.defaultIsVideoCall(),
                    saveInputAudioToFileset ? saveInputAudioToFile : RemonCast.defaultSaveInputAudioToFile(),
                    debugModeset ? debugMode : RemonCast.defaultDebugMode(),
                    useHwAccset ? useHwAcc : RemonCast.defaultUseHwAcc(),
                    speakerPhoneset ? speakerPhone : RemonCast.defaultSpeakerPhone(),
                    logFilePathset ? logFilePath : RemonCast.defaultLogFilePath(),
                    onInit, onCreate, onJoin, onComplete, onClose, onStat, onMessage, onFetch, onError,
                    streamTypeset ? streamType : RemonCast.defaultStreamType(),
                    config, remon, context, initCallback, chid, tvStatView);
        }

        @Override
        public String toString() {
            // Prints the raw builder fields, so unset options appear as Java defaults rather than
            // the defaults build would substitute.
            return "RemonCast.RemonCastInternalBuilder(localView=" + localView + ", remoteView=" + remoteView
                    + ", serviceId=" + serviceId + ", key=" + key + ", restUrl=" + restUrl + ", wsUrl=" + wsUrl
                    + ", wssUrl=" + wssUrl + ", videoWidth=" + videoWidth + ", videoHeight=" + videoHeight
                    + ", videoFps=" + videoFps + ", iceServers=" + iceServers + ", logLevel=" + logLevel
                    + ", videoCodec=" + videoCodec + ", audioType=" + audioType + ", firstVideoBitrate="
                    + firstVideoBitrate + ", firstAudioBitrate=" + firstAudioBitrate + ", statInterval=" + statInterval
                    + ", aecDumpFilePath=" + aecDumpFilePath + ", fileSizeLimitBytes=" + fileSizeLimitBytes
                    + ", isVideoCall=" + isVideoCall + ", saveInputAudioToFile=" + saveInputAudioToFile + ", debugMode="
                    + debugMode + ", useHwAcc=" + useHwAcc + ", speakerPhone=" + speakerPhone + ", logFilePath="
                    + logFilePath + ", onInit=" + onInit + ", onCreate=" + onCreate + ", onJoin=" + onJoin
                    + ", onComplete=" + onComplete + ", onClose=" + onClose + ", onStat=" + onStat + ", onMessage="
                    + onMessage + ", onFetch=" + onFetch + ", onError=" + onError + ", streamType=" + streamType
                    + ", config=" + config + ", remon=" + remon + ", context=" + context + ", initCallback="
                    + initCallback + ", chid=" + chid + ", tvStatView=" + tvStatView + ")";
        }
    }

    /**
     * Fallback values that build uses for any option whose flag was never set.
     */
    private static String defaultRestUrl() {
        return "https://signal.example/rest/";
    }

    private static String defaultWSUrl() {
        return "wss://signal.example/ws";
    }

    private static String defaultWSSUrl() {
        return "wss://signal.example/ws";
    }

    /**
     * Together with the height and fps defaults below this gives 480 by 640 at 30 fps.
     */
    private static int defaultVideoWidth() {
        return 480;
    }

    private static int defaultVideoHeight() {
        return 640;
    }

    private static int defaultVideoFps() {
        return 30;
    }

    private static String defaultICEServers() {
        return "{ urls: \"stun:stun.services.mozilla.com\" },"
                + " { urls: \"stun:stun.l.google.com:19302\" }";
    }

    private static int defaultLogLevel() {
        return Logger.INFO;
    }

    private static String defaultVideoCodec() {
        return "H264";
    }

    private static String defaultAudioType() {
        return "music";
    }

    private static int defaultFirstVideoBitrate() {
        return 700;
    }

    private static int defaultFirstAudioBitrate() {
        return 100;
    }

    private static int defaultStatInterval() {
        return 2000;
    }

    private static int defaultFileSizeLimitBytes() {
        // 500,000,000 bytes, written with underscores for readability.
        return 500_000_000;
    }

    private static String defaultAecDumpFilePath() {
        return "";
    }

    private static boolean defaultIsVideoCall() {
        return true;
    }

    private static boolean defaultSaveInputAudioToFile() {
        return false;
    }

    private static boolean defaultDebugMode() {
        return false;
    }

    private static boolean defaultUseHwAcc() {
        return true;
    }

    private static String defaultSpeakerPhone() {
        return "AUTO";
    }

    private static String defaultLogFilePath() {
        return "remon.trace.log";
    }

    /**
     * getBuildedConfig compares streamType against this value and skips volume-stream setup when
     * they match; build uses it when no stream type was set.
     */
    private static int defaultStreamType() {
        return -2;
    }
}
