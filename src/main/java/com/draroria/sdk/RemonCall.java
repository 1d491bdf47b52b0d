/*
 * RemonCall drives a WebRTC-based video call engine (Remon) from one set of settings. A
 * RemonCallInternalBuilder fills any value left unset from the default* methods, and
 * getBuildedConfig turns those fields into a Config that initRemon passes to a new Remon together
 * with an observer. The observer forwards engine events to the callback fields. It reads those
 * fields when each event arrives, so setters called after the engine exists still take effect.
 * Joining a room waits for the engine's INIT state: connect stores a pending initCallback that the
 * observer runs when INIT is reported. Every public action first passes the isNull guard and does
 * nothing when there is no engine or engine context.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroria.sdk.core.SurfaceViewRenderer;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.util.Logger;

import java.util.List;

/**
 * RemonCall SDK를 사용하기 위한 메인 클래스
 * RemonCall SDK는 WebRTC 기반의 화상 영상 전송에 특화된 SDK이다
 */
public class RemonCall {

    /**
     * Pending action run by the observer, after onInit, whenever the engine reports INIT. connect
     * stores its deferred connectChannel call here, and each new store replaces the previous one.
     */
    private onInitCallback initCallback = null;
    /**
     * Monitoring text view. Each stat report rewrites it, but only when onStat is set and context
     * is an Activity. enableStatView creates it, or the builder passes it in.
     */
    private TextView tvStatView = null;
    /**
     * Becomes true on the first INIT state and is never cleared in this class. connect(roomId)
     * uses it to choose between connecting at once and deferring the connect until INIT.
     */
    private boolean isInitComplete = false;

    /**
     * The last state passed to onStateChange, and null before the first one. The error handler
     * copies it into the status field of the log it sends.
     */
    private RemonState remonState;

    /**************
     * SDK config *
     **************/
    private SurfaceViewRenderer localView;
    private SurfaceViewRenderer remoteView;
    private String serviceId;
    private String key; // TODO serviceKey?
    private String restUrl;
    private String wsUrl;
    private String wssUrl;
    private int videoWidth; // pixels
    private int videoHeight; // pixels
    private int videoFps; // frame per second
    private String iceServers;

    private int logLevel;

    private String videoCodec;
    private String audioType;

    private int firstVideoBitrate;
    private int firstAudioBitrate;
    /**
     * Copied into Config by getBuildedConfig. It is 2000 when the builder leaves it unset.
     */
    private int statInterval;
    private String aecDumpFilePath;
    /**
     * Copied into Config. It is 500000000 when unset.
     */
    private int fileSizeLimitBytes;
    private boolean isVideoCall;
    /**
     * When true, getBuildedConfig also turns OpenSL ES off and AEC dump on in the Config.
     */
    private boolean saveInputAudioToFile;
    private boolean debugMode;
    private boolean useHwAcc;
    private String speakerPhone;
    private String logFilePath;
    /****************
     * SDK callback *
     ****************/
    private onInitCallback onInit;
    private onConnectCallback onConnect;
    private onCompleteCallback onComplete;
    private onCloseCallback onClose;
    private onStatCallback onStat;
    private onMessageCallback onMessage;
    private onFetchCallback onFetch;
    private onErrorCallback onError;
    /*****************
     * Setter, util *
     ****************/
    private int streamType;
    /**
     * The Config currently in use. getBuildedConfig overwrites it with a fresh object, and
     * create(config) replaces it with the caller's object.
     */
    private Config config;
    /**
     * The engine. It is null until initRemon succeeds. create(config) closes the existing one
     * before building a new one, so at most one engine is held at a time.
     */
    private Remon remon;
    /**
     * Used to construct the engine. It must be an Activity for the volume stream to be recorded,
     * for Config's Activity to be filled in, and for the stat view to be updated on the UI thread.
     */
    private Context context;

    /**
     * Leaves every field at its Java default (remon null, streamType 0) and builds no engine.
     * Public calls then do nothing until connect(roomId, config) creates one.
     */
    public RemonCall() {
    }

    /**
     * Stores each argument unchanged, with no validation and no engine creation.
     * RemonCallInternalBuilder.build uses it after resolving defaults, and Builder.build calls
     * init afterwards.
     */
    public RemonCall(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView, String serviceId, String key,
                     String restUrl, String wsUrl, String wssUrl, int videoWidth, int videoHeight, int videoFps,
                     String iceServers, int logLevel, String videoCodec, String audioType, int firstVideoBitrate,
                     int firstAudioBitrate, int statInterval, int fileSizeLimitBytes, String aecDumpFilePath,
                     boolean isVideoCall, boolean saveInputAudioToFile, boolean debugMode, boolean useHwAcc,
                     String speakerPhone, String logFilePath, onInitCallback onInit, onConnectCallback onConnect,
                     onCompleteCallback onComplete, onCloseCallback onClose, onStatCallback onStat,
                     onMessageCallback onMessage, onFetchCallback onFetch, onErrorCallback onError, int streamType,
                     Config config, Remon remon, Context context, onInitCallback initCallback, TextView tvStatView) {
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
        this.fileSizeLimitBytes = fileSizeLimitBytes;
        this.aecDumpFilePath = aecDumpFilePath;
        this.isVideoCall = isVideoCall;
        this.saveInputAudioToFile = saveInputAudioToFile;
        this.debugMode = debugMode;
        this.useHwAcc = useHwAcc;
        this.speakerPhone = speakerPhone;
        this.logFilePath = logFilePath;
        this.onInit = onInit;
        this.onConnect = onConnect;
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
        this.tvStatView = tvStatView;
    }

    /**
     * Returns a Builder, whose build also creates the engine. The object returned by remonBuilder
     * does not.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only Builder.build calls this, right after construction, so a builder-made object has an
     * engine before it is returned.
     */
    private void init() {
        this.create();
    }

    /**
     * Only records the stream type. The value reaches the engine later, when getBuildedConfig
     * passes it to Config. Without an Activity context the call is ignored and the previous value
     * stays.
     */
    public void setVolumeControlStream(int streamType) {
        if (context == null || !(context instanceof Activity))
            return;

        this.streamType = streamType;
    }

    /**
     * 인자값 없이 Builder로 생성했을 때는 여기서 초기화됨
     */
    private void create() {
        // With an Activity context, this replaces any streamType given to the builder with
        // STREAM_MUSIC before the Config is built.
        if (context instanceof Activity) {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        // getBuildedConfig also stores its result in this.config, so the engine and this object
        // share the same Config.
        this.initRemon(this.getBuildedConfig());
    }

    /**
     * connect(roomId, config)처럼 config를 직접 준 경우에는 그 config로 초기화함
     *
     * @param config 사용할 config
     */
    private void create(Config config) {
        // Makes the config and this object agree on the Activity. If the config has none, it
        // receives the current context when that is an Activity. If the config has one, that
        // Activity becomes the context, which the volume stream and stat view updates then use.
        if (config.getActivity() == null) {
            if (this.context != null && (this.context instanceof Activity)) {
                config.setActivity((Activity) this.context);
            }
        } else {
            this.setContext(config.getActivity());
        }

        this.config = config;
        // The engine made earlier, as build() makes one, is closed before it is replaced.
        if (remon != null) {
            remon.close();
            remon = null;
        }
        this.initRemon(this.config);
    }

    /**
     * Builds a new engine whose observer translates engine events into calls on this object's
     * callback fields. A RemonException thrown during construction is caught below, so this method
     * never throws it.
     */
    private void initRemon(Config config) {
        try {
            /*
             * init Remon Engine
             */
            remon = new Remon(context, config, new RemonObserver() {
                @Override
                public void onStateChange(RemonState state) {
                    // The state is stored before any callback runs, so an error raised inside a
                    // callback already sees the new state in the log it sends.
                    remonState = state;
                    // INIT runs onInit first and then initCallback, which is where a deferred
                    // connect(roomId) finally calls connectChannel.
                    if (state == RemonState.INIT) {
                        isInitComplete = true;
                        if (onInit != null)
                            onInit.onInit();

                        if (initCallback != null)
                            initCallback.onInit();
                    } else if (state == RemonState.COMPLETE) {
                        if (onComplete != null)
                            onComplete.onComplete();
                    } else if (state == RemonState.FAIL) {
                        // A FAIL state leads to close(), which uses softClose. The guard skips it
                        // when the engine or its context is already gone.
                        if (!isNull(remon)) /* maybe already closed by user */
                            close();
                    }
                }

                @Override
                public void onError(RemonException e) {
                    // Codes that match no branch keep 1099, and RemonErrorCode.unknown becomes
                    // 4099. Example: iceError is reported as 1101, mediaError as 4307.
                    int errorCode = 1099; // default 1099 : unknown
                    if (e.getRemonCode() == RemonErrorCode.iceError) {
                        errorCode = 1101;
                    } else if (e.getRemonCode() == RemonErrorCode.wsError) {
                        errorCode = 1102;
                    } else if (e.getRemonCode() == RemonErrorCode.invalidParameterError) {
                        errorCode = 4103;
                    } else if (e.getRemonCode() == RemonErrorCode.initError) {
                        errorCode = 4204;
                    } else if (e.getRemonCode() == RemonErrorCode.connectError) {
                        errorCode = 4205;
                    } else if (e.getRemonCode() == RemonErrorCode.networkChange) {
                        errorCode = 4006;
                    } else if (e.getRemonCode() == RemonErrorCode.mediaError) {
                        errorCode = 4307;
                    } else if (e.getRemonCode() == RemonErrorCode.unknown) {
                        errorCode = 4099;
                    }
                    // Only the code is replaced: the original description is kept. Listeners
                    // therefore receive the mapped code here, but the raw exception in the
                    // construction-failure path below.
                    RemonException mappedException = new RemonException(errorCode, e.getDescription());

                    if (onError != null)
                        onError.onError(mappedException);

                    // An error reported while Remon is still being constructed has no context to log with yet.
                    if (remon == null)
                        return;
                    /* send Kafka message */
                    RestServiceHandler restServiceHandler = new RestServiceHandler(remon.getRemonContext());
                    // remonState is the last value recorded by onStateChange, so the logged status
                    // is the state the call was in when the error arrived, or none before any state.
                    remon.getRemonContext().getKafkaLog().setStatus(remonState == null ? null : remonState.state);
                    // The engine context's log record is filled with the mapped error's log text,
                    // the code as a string (for example "1101") and the level "error".
                    remon.getRemonContext().getKafkaLog().setLog(mappedException.getRemonErrorLog());
                    remon.getRemonContext().getKafkaLog().setErrorCode(errorCode + "");
                    remon.getRemonContext().getKafkaLog().setLogLevel("error");
                    // The finished record is sent as JSON under the type "log" through a
                    // RestServiceHandler built from the same engine context.
                    restServiceHandler.sendLog("log", remon.getRemonContext().getKafkaLog().getJsonKafkaLog());
                }

                @Override
                public void onClose() {
                    if (onClose != null)
                        onClose.onClose();
                }

                @Override
                public void onMessage(String data, String id) {
                    if (onMessage != null)
                        onMessage.onMessage(data, id);
                }

                @Override
                public void onCreateChannel(Channel channel) {
                    // Creating a channel and joining one both end in onConnect with the channel
                    // id, so the app gets the same notification either way.
                    super.onCreateChannel(channel);
                    if (onConnect != null)
                        onConnect.onConnect(channel.getId());
                }

                @Override
                public void onConnectChannel(Channel channel) {
                    if (onConnect != null)
                        onConnect.onConnect(channel.getId());
                }

                @Override
                public void onStatReport(RemonStatReport report) {
                    // The stat view is refreshed only inside this branch. Without an onStat
                    // callback, the text view is not updated even when it exists.
                    if (onStat != null) {
                        onStat.onStat(report);

                        /*
                         * Stat View는 모니터링용 TextView로, Activity의 UI thread에서 갱신한다.
                         */
                        report.getHealthRating();
                        if (context instanceof Activity) {
                            if (tvStatView != null) {
                                // The text is built on the reporting thread from the report's
                                // values. Only the finished string is handed to the UI thread,
                                // because Android views may only be changed there.
                                String statData = "Remon State        : " + report.getCtx().getState() + '\n' +
                                    "Local_FrameHeight  : " + report.getLocalFrameHeight() + '\n' +
                                    "Local_FrameWidth   : " + report.getLocalFrameWidth() + '\n' +
                                    "Local_FrameRate    : " + report.getLocalFrameRate() + '\n' +
                                    "--------------------------------------" + '\n' +
                                    "Remote_FrameHeight : " + report.getRemoteFrameHeight() + '\n' +
                                    "Remote_FrameWidth  : " + report.getRemoteFrameWidth() + '\n' +
                                    "Remote_FrameRate   : " + report.getRemoteFrameRate() + '\n' +
                                    "--------------------------------------" + '\n' +
                                    "AvailableReceiveBandwidth : " + report.getAvailableReceiveBandwidth() + '\n' +
                                    "AvailableSendBandwidth    : " + report.getAvailableSendBandwidth() + '\n' +
                                    "LocalVideoFractionLost    : " + report.getLocalVideoFractionLost().getValue() + '\n' +
                                    "RTT                       : " + report.getRtt() + '\n' +
                                    "RemoteVideoFractionLost   : " + report.getRemoteVideoFractionLost().getValue();
                                ((Activity) context).runOnUiThread(() -> {
                                    // runOnUiThread queues this setText to the Activity's main
                                    // thread, or runs it at once when already on that thread.
                                    tvStatView.setText(statData);
                                });
                            }
                        }
                    }
                }

                @Override
                public void onSearchRooms(List<Room> rooms) {
                    // Delivers the room list that fetchCalls asks the engine for.
                    if (onFetch != null)
                        onFetch.onFetch(rooms);
                }

                @Override
                public void onInit(String agent) {
                    super.onInit(agent);
                }
            });
        } catch (RemonException e) {
            // If the engine cannot be constructed, the error goes to onError and remon keeps its
            // previous value, null on a fresh object. Later calls then fall through isNull and do
            // nothing.
            e.printStackTrace();
            if (onError != null)
                onError.onError(e);
        }
    }

    /**
     * Builds a new Config from the current fields each time it is called and stores it in
     * this.config. The cast below requires context to be an Activity whenever streamType is not
     * -2.
     */
    public Config getBuildedConfig() {
        this.config = new Config();
        if (streamType != -2) {
            this.config.setVolumeControlStream((Activity) this.context, streamType);
        }
        this.config.setLocalView(this.localView);
        this.config.setRemoteView(this.remoteView);
        this.config.setRestHost(this.restUrl);
        // Android 5.0 (API 21, LOLLIPOP) and newer get wssUrl. Older versions get wsUrl. For
        // example, a device on API 19 uses wsUrl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.config.setSocketUrl(this.wssUrl);
        } else {
            this.config.setSocketUrl(this.wsUrl);
        }
        this.config.setVideoCall(isVideoCall);
        this.config.setVideoCodec(videoCodec);
        this.config.setAudioType(audioType);
        this.config.setAudioStartBitrate(firstAudioBitrate);
        this.config.setStartVideoBitrate(firstVideoBitrate);
        this.config.setVideoWidth(videoWidth);
        this.config.setVideoHeight(videoHeight);
        this.config.setStatInterval(statInterval);
        this.config.setFileSizeLimitBytes(fileSizeLimitBytes);
        this.config.setAecDumpFilePath(aecDumpFilePath);
        this.config.setVideoFps(videoFps);
        this.config.setKey(key);
        this.config.setServiceId(serviceId);
        this.config.setSaveInputAudioToFile(saveInputAudioToFile);
        // Saving input audio sets OpenSL ES off and AEC dump on. Otherwise only AEC dump is set
        // (off), and the OpenSL ES setting keeps whatever Config starts with.
        if (saveInputAudioToFile) {
            this.config.setUseOpenSLES(false);
            this.config.setAecDump(true);
        } else {
            this.config.setAecDump(false);
        }

        return this.config;
    }

    /**
     * Room id로 접속
     * init이 완료된 상태면 바로 connect하고, 아니면 init 완료 후 connect 시도
     *
     * @param roomId JoinRoom으로 접속하기 위한 ID
     */
    public void connect(String roomId) {
        // Before INIT, this only stores the connect call. Calling it twice before INIT keeps only
        // the last roomId, and the stored call also runs again on any later INIT report.
        if (isInitComplete)
            remon.connectChannel(roomId);
        else {
            setInitCallback(() -> remon.connectChannel(roomId));
        }
    }

    /**
     * 명시적으로 room별 config을 줘서 room생성 및 접속할때 사용
     *
     * @param roomId 접속할 room ID
     * @param config 사용할 config
     */
    public void connect(String roomId, Config config) {
        // Always builds a new engine from the given config. The connect is therefore deferred to
        // that engine's INIT, even when an earlier engine had already finished init.
        if (context instanceof Activity) {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        this.create(config);
        // Stored after create, so it replaces whatever pending action existed before the new
        // engine was built.
        setInitCallback(() -> remon.connectChannel(roomId));
    }

    /**
     * room나갈때
     */
    public void close() {
        // Calls softClose, while hardClose calls close. Both do nothing when isNull finds no
        // engine or engine context.
        if (!isNull(remon))
            remon.softClose();
    }

    /**
     * 강제로 room끊을 때
     */
    public void hardClose() {
        if (!isNull(remon))
            remon.close();
    }

    /**
     * 카메라 전환
     */
    public void switchCamera() {
        if (!isNull(remon))
            remon.switchCamera();
    }

    /**
     * 자신의 room안 모든 사람한테 text 메시지
     *
     * @param msg 메시지
     */
    public void sendMessage(String msg) {
        if (!isNull(remon))
            remon.sendMessage(msg);
    }

    /**
     * 상대방 음량 변경
     *
     * @param volume 음량
     */
    public void setAudioVolume(int volume) {
        if (!isNull(remon))
            remon.setAudioVolume(volume);
    }

    /**
     * 상대방 음량 키우기
     */
    public void volumeUp() {
        if (!isNull(remon))
            remon.setAudioVolumeUp();
    }

    /**
     * 상대방 음량 줄이기
     */
    public void volumeDown() {
        if (!isNull(remon))
            remon.setAudioVolumeDown();
    }

    /**
     * 로컬(자기) 비디오 끄기/켜기
     *
     * @param pause true면 끄고, false면 켬
     */
    public void pauseLocalVideo(boolean pause) {
        // true calls pauseLocalVideo and false calls startLocalVideo. Neither runs without an
        // engine.
        if (!isNull(remon)) {
            if (pause) {
                remon.pauseLocalVideo();
            } else {
                remon.startLocalVideo();
            }
        }
    }

    /**
     * 자기 영상 보여주기
     */
    public void showLocalVideo() {
        if (!isNull(remon))
            remon.showLocalvideo();
    }

    /**
     * 현재 통화 상태
     *
     * @return 통화 상태, Remon이 없으면 -1
     */
    public int getHealth() {
        // Reads the level of the health rating held by the stat observer's latest report data. -1
        // means there is no engine, not a health level.
        if (!isNull(remon)) {
            return remon.getRemonContext().getStatObserver().getReportData().getHealthRating().getLevel();
        } else {
            return -1;
        }
    }

    /**
     * 현재 접속중인 룸 아이디
     *
     * @return 룸 아이디, Remon이 없으면 null
     */
    public String getId() {
        // The id of the channel held in the engine context, that is, the room joined or created
        // through connect.
        if (!isNull(remon))
            return remon.getRemonContext().getChannel().getId();
        return null;
    }

    /**
     * 스피커폰 On/Off
     *
     * @param on 스피커폰 사용 여부
     */
    public void setSpeakerphoneOn(boolean on) {
        if (!isNull(remon))
            remon.setSpeakerphoneOn(on);
    }

    /**
     * 현재 config의 token
     *
     * @return 현재 접속하에 쓰고있는 token
     */
    public String getToken() {
        // Reads the token from the Config held by the engine context, which may be a different
        // object from this.config.
        if (!isNull(remon))
            return remon.getRemonContext().getConfig().getToken();
        return null;
    }

    private Remon getRemon() {
        return remon;
    }

    /**
     * Only replaces the field. The engine already built keeps the context it was constructed with,
     * and later engine creation and stat view updates use the new one.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Stat, 로그 로 보일 결과물의 preview를 보게할지 클라이언트가 정함
     *
     * @param enable stat preview 활성화 여부
     */
    public void enableStatView(boolean enable, RelativeLayout relativeLayout) {
        // Each enable creates and adds a new TextView built with context, so enabling twice adds
        // two views and keeps a reference only to the second. Disabling removes the view from the
        // layout but keeps the reference.
        if (enable) {
            tvStatView = new TextView(context);
            tvStatView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The alpha byte is 00, so the background is fully transparent. Padding is 20 pixels
            // on the left and 10 on the other sides, and the text size 13 is in scaled pixels.
            tvStatView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            tvStatView.setPadding(20, 10, 10, 10);
            tvStatView.setTextColor(Color.parseColor("#FF7200"));
            tvStatView.setTextSize(13);
            relativeLayout.addView(tvStatView);
        } else {
            if (tvStatView != null) {
                relativeLayout.removeView(tvStatView);
            }
        }
    }

    /**
     * 현재 등록된 call(들)을 불러오는 메소드
     */
    public void fetchCalls() {
        // The engine's answer arrives later through onSearchRooms and then the onFetch callback.
        if (!isNull(remon))
            remon.fetchCalls();
    }

    /**
     * Each callback setter replaces the field the observer reads when an event arrives, so it
     * works before or after the engine is built.
     */
    public void onInit(onInitCallback onInit) {
        this.onInit = onInit;
    }

    /**
     * Replaces any pending action. The observer runs it on the next INIT report.
     */
    private void setInitCallback(onInitCallback callback) {
        this.initCallback = callback;
    }

    public void onConnect(onConnectCallback onConnect) {
        this.onConnect = onConnect;
    }

    public void onComplete(onCompleteCallback onComplete) {
        this.onComplete = onComplete;
    }

    public void onStat(onStatCallback onStat) {
        this.onStat = onStat;
    }

    public void onClose(onCloseCallback onClose) {
        this.onClose = onClose;
    }

    public void onMessage(onMessageCallback onMessage) {
        this.onMessage = onMessage;
    }

    public void onFetch(onFetchCallback onFetch) {
        this.onFetch = onFetch;
    }

    public void onError(onErrorCallback onError) {
        this.onError = onError;
    }

    /**
     * Returns true when the engine or its context is null, after printing a RemonException with
     * NO_STATUS_COMMON through printRemonStackTrace. Every public forwarding method uses it as its
     * guard.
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
     * build on this builder only constructs the object. No engine exists until connect(roomId,
     * config) builds one.
     */
    public static RemonCallInternalBuilder remonBuilder() {
        return new RemonCallInternalBuilder();
    }

    /**
     * Copies every current value into a new builder, including the live remon, config and context.
     * Each value sent through a flagged setter counts as explicitly set, so no default replaces it
     * on build. The result shares the same engine.
     */
    public RemonCallInternalBuilder toBuilder() {
        return new RemonCallInternalBuilder()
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
            .onConnect(this.onConnect)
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
            .tvStatView(this.tvStatView);
    }

    /*
     * default config value
     */
    private static String defaultAecDumpFilePath() {
        // Empty path, used when aecDumpFilePath was never set.
        return "";
    }

    private static String defaultAudioType() {
        return "voice";
    }

    private static boolean defaultDebugMode() {
        return false;
    }

    private static int defaultFileSizeLimitBytes() {
        // Kept below the int maximum of 2147483647, so the value fits the int field.
        return 500000000; // 0.5GB
    }

    private static int defaultFirstAudioBitrate() {
        // Used only when firstAudioBitrate was not set on the builder.
        return 50;
    }

    private static int defaultFirstVideoBitrate() {
        // Used only when firstVideoBitrate was not set on the builder.
        return 700;
    }

    private static String defaultICEServers() {
        // A string of two STUN server entries, kept in iceServers when the builder gets none.
        return "{ urls: \"stun:stun.services.mozilla.com\" }, { urls: \"stun:stun.l.google.com:19302\" }";
    }

    private static boolean defaultIsVideoCall() {
        return true;
    }

    private static String defaultLogFilePath() {
        return "remon.trace.log";
    }

    private static int defaultLogLevel() {
        // Logger.INFO is the log level used when logLevel was not set.
        return Logger.INFO;
    }

    private static String defaultRestUrl() {
        return "https://signal.rtc-service.example/rest/";
    }

    private static boolean defaultSaveInputAudioToFile() {
        return false;
    }

    private static String defaultSpeakerPhone() {
        return "AUTO";
    }

    private static int defaultStatInterval() {
        // The statInterval used when none was set, passed to Config.setStatInterval.
        return 2000;
    }

    private static int defaultStreamType() {
        // Being STREAM_MUSIC rather than -2, this default makes getBuildedConfig apply a volume
        // stream.
        return AudioManager.STREAM_MUSIC;
    }

    private static boolean defaultUseHwAcc() {
        return true;
    }

    private static String defaultVideoCodec() {
        return "H264";
    }

    private static int defaultVideoFps() {
        return 30;
    }

    private static int defaultVideoHeight() {
        // With the width default of 480, this gives a 480 by 640 frame, taller than it is wide.
        return 640;
    }

    private static int defaultVideoWidth() {
        return 480;
    }

    private static String defaultWSSUrl() {
        return "wss://signal.rtc-service.example/ws";
    }

    private static String defaultWSUrl() {
        return "wss://signal.rtc-service.example/ws";
    }

    /**
     * Class for builder pattern
     */
    public static class Builder extends RemonCall.RemonCallInternalBuilder {
        Builder() {
        }

        @Override
        public RemonCall build() {
            // Defaults are resolved in the parent's build before init reads the fields to make the
            // Config.
            RemonCall remonCall = super.build();
            remonCall.init();
            return remonCall;
        }

    }

    public interface onInitCallback {
        void onInit();
    }

    /**
     * Receives the channel id from both channel creation and channel joining.
     */
    public interface onConnectCallback {
        void onConnect(String roomId);
    }

    public interface onCompleteCallback {
        void onComplete();
    }

    public interface onStatCallback {
        void onStat(RemonStatReport statReport);
    }

    public interface onCloseCallback {
        void onClose();
    }

    public interface onMessageCallback {
        void onMessage(String data, String id);
    }

    public interface onFetchCallback {
        void onFetch(List<Room> rooms);
    }

    /**
     * Receives the exception with its mapped code from engine errors. It receives the raw
     * exception when engine construction itself fails.
     */
    public interface onErrorCallback {
        void onError(RemonException exception);
    }

    /**
     * 설정하지 않은 값은 build 시 default 값으로 채움
     */
    public static class RemonCallInternalBuilder {
        private String aecDumpFilePath;
        private boolean aecDumpFilePathSet;
        private String audioType;
        private boolean audioTypeset;
        private Config config;
        private Context context;
        private boolean debugMode;
        private boolean debugModeset;
        private int fileSizeLimitBytes;
        private boolean fileSizeLimitBytesSet;
        private int firstAudioBitrate;
        private boolean firstAudioBitrateset;
        private int firstVideoBitrate;
        private boolean firstVideoBitrateset;
        private String iceServers;
        private boolean iceServersset;
        private onInitCallback initCallback;
        private boolean isVideoCall;
        private boolean isVideoCallset;
        private String key;
        private SurfaceViewRenderer localView;
        private String logFilePath;
        private boolean logFilePathset;
        private int logLevel;
        private boolean logLevelset;
        private onCloseCallback onClose;
        private onCompleteCallback onComplete;
        private onConnectCallback onConnect;
        private onErrorCallback onError;
        private onFetchCallback onFetch;
        private onInitCallback onInit;
        private onMessageCallback onMessage;
        private onStatCallback onStat;
        private Remon remon;
        private SurfaceViewRenderer remoteView;
        private String restUrl;
        private boolean restUrlset;
        private boolean saveInputAudioToFile;
        private boolean saveInputAudioToFileset;
        private String serviceId;
        private String speakerPhone;
        private boolean speakerPhoneset;
        private int statInterval;
        private boolean statIntervalset;
        private int streamType;
        private boolean streamTypeset;
        private TextView tvStatView;
        private boolean useHwAcc;
        private boolean useHwAccset;
        private String videoCodec;
        private boolean videoCodecset;
        private int videoFps;
        private boolean videoFpsset;
        private int videoHeight;
        private boolean videoHeightset;
        private int videoWidth;
        private boolean videoWidthset;
        private String wsUrl;
        private boolean wsUrlset;
        private String wssUrl;
        private boolean wssUrlset;

        /**
         * Package-private: outside code gets a builder through RemonCall.builder or remonBuilder.
         */
        RemonCallInternalBuilder() {
        }

        public RemonCallInternalBuilder localView(SurfaceViewRenderer localView) {
            this.localView = localView;
            return this;
        }

        public RemonCallInternalBuilder remoteView(SurfaceViewRenderer remoteView) {
            this.remoteView = remoteView;
            return this;
        }

        public RemonCallInternalBuilder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public RemonCallInternalBuilder key(String key) {
            this.key = key;
            return this;
        }

        public RemonCallInternalBuilder restUrl(String restUrl) {
            this.restUrl = restUrl;
            this.restUrlset = true;
            return this;
        }

        public RemonCallInternalBuilder wsUrl(String wsUrl) {
            this.wsUrl = wsUrl;
            this.wsUrlset = true;
            return this;
        }

        public RemonCallInternalBuilder wssUrl(String wssUrl) {
            this.wssUrl = wssUrl;
            this.wssUrlset = true;
            return this;
        }

        public RemonCallInternalBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            this.videoWidthset = true;
            return this;
        }

        public RemonCallInternalBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            this.videoHeightset = true;
            return this;
        }

        public RemonCallInternalBuilder videoFps(int videoFps) {
            this.videoFps = videoFps;
            this.videoFpsset = true;
            return this;
        }

        public RemonCallInternalBuilder iceServers(String iceServers) {
            this.iceServers = iceServers;
            this.iceServersset = true;
            return this;
        }

        public RemonCallInternalBuilder logLevel(int logLevel) {
            this.logLevel = logLevel;
            this.logLevelset = true;
            return this;
        }

        public RemonCallInternalBuilder videoCodec(String videoCodec) {
            this.videoCodec = videoCodec;
            this.videoCodecset = true;
            return this;
        }

        public RemonCallInternalBuilder audioType(String audioType) {
            this.audioType = audioType;
            this.audioTypeset = true;
            return this;
        }

        public RemonCallInternalBuilder firstVideoBitrate(int firstVideoBitrate) {
            this.firstVideoBitrate = firstVideoBitrate;
            this.firstVideoBitrateset = true;
            return this;
        }

        public RemonCallInternalBuilder firstAudioBitrate(int firstAudioBitrate) {
            this.firstAudioBitrate = firstAudioBitrate;
            this.firstAudioBitrateset = true;
            return this;
        }

        public RemonCallInternalBuilder statInterval(int statInterval) {
            this.statInterval = statInterval;
            this.statIntervalset = true;
            return this;
        }

        public RemonCallInternalBuilder fileSizeLimitBytes(int fileSizeLimitBytes) {
            this.fileSizeLimitBytes = fileSizeLimitBytes;
            this.fileSizeLimitBytesSet = true;
            return this;
        }

        public RemonCallInternalBuilder aecDumpFilePath(String aecDumpFilePath) {
            this.aecDumpFilePath = aecDumpFilePath;
            this.aecDumpFilePathSet = true;
            return this;
        }

        public RemonCallInternalBuilder isVideoCall(boolean isVideoCall) {
            this.isVideoCall = isVideoCall;
            this.isVideoCallset = true;
            return this;
        }

        public RemonCallInternalBuilder saveInputAudioToFile(boolean saveInputAudioToFile) {
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.saveInputAudioToFileset = true;
            return this;
        }

        public RemonCallInternalBuilder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            this.debugModeset = true;
            return this;
        }

        public RemonCallInternalBuilder useHwAcc(boolean useHwAcc) {
            this.useHwAcc = useHwAcc;
            this.useHwAccset = true;
            return this;
        }

        public RemonCallInternalBuilder speakerPhone(String speakerPhone) {
            this.speakerPhone = speakerPhone;
            this.speakerPhoneset = true;
            return this;
        }

        public RemonCallInternalBuilder logFilePath(String logFilePath) {
            this.logFilePath = logFilePath;
            this.logFilePathset = true;
            return this;
        }

        public RemonCallInternalBuilder onInit(onInitCallback onInit) {
            this.onInit = onInit;
            return this;
        }

        public RemonCallInternalBuilder onConnect(onConnectCallback onConnect) {
            this.onConnect = onConnect;
            return this;
        }

        public RemonCallInternalBuilder onComplete(onCompleteCallback onComplete) {
            this.onComplete = onComplete;
            return this;
        }

        public RemonCallInternalBuilder onClose(onCloseCallback onClose) {
            this.onClose = onClose;
            return this;
        }

        public RemonCallInternalBuilder onStat(onStatCallback onStat) {
            this.onStat = onStat;
            return this;
        }

        public RemonCallInternalBuilder onMessage(onMessageCallback onMessage) {
            this.onMessage = onMessage;
            return this;
        }

        public RemonCallInternalBuilder onFetch(onFetchCallback onFetch) {
            this.onFetch = onFetch;
            return this;
        }

        public RemonCallInternalBuilder onError(onErrorCallback onError) {
            this.onError = onError;
            return this;
        }

        public RemonCallInternalBuilder streamType(int streamType) {
            this.streamType = streamType;
            this.streamTypeset = true;
            return this;
        }

        public RemonCallInternalBuilder config(Config config) {
            this.config = config;
            return this;
        }

        public RemonCallInternalBuilder remon(Remon remon) {
            this.remon = remon;
            return this;
        }

        public RemonCallInternalBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public RemonCallInternalBuilder initCallback(onInitCallback initCallback) {
            this.initCallback = initCallback;
            return this;
        }

        public RemonCallInternalBuilder tvStatView(TextView tvStatView) {
            this.tvStatView = tvStatView;
            return this;
        }

        public RemonCall build() {
            // For each flagged value, the set flag chooses between the builder's value and
            // RemonCall's default. For example, a builder with only videoWidth(720) builds with
            // width 720, height 640 and fps 30.
            return new RemonCall(localView, remoteView, serviceId, key,
                restUrlset ? restUrl : RemonCall.defaultRestUrl(),
                wsUrlset ? wsUrl : RemonCall.defaultWSUrl(),
                wssUrlset ? wssUrl : RemonCall.defaultWSSUrl(),
                videoWidthset ? videoWidth : RemonCall.defaultVideoWidth(),
                videoHeightset ? videoHeight : RemonCall.defaultVideoHeight(),
                videoFpsset ? videoFps : RemonCall.defaultVideoFps(),
                iceServersset ? iceServers : RemonCall.defaultICEServers(),
                logLevelset ? logLevel : RemonCall.defaultLogLevel(),
                videoCodecset ? videoCodec : RemonCall.defaultVideoCodec(),
                audioTypeset ? audioType : RemonCall.defaultAudioType(),
                firstVideoBitrateset ? firstVideoBitrate : RemonCall.defaultFirstVideoBitrate(),
                firstAudioBitrateset ? firstAudioBitrate : RemonCall.defaultFirstAudioBitrate(),
                statIntervalset ? statInterval : RemonCall.defaultStatInterval(),
                fileSizeLimitBytesSet ? fileSizeLimitBytes : RemonCall.defaultFileSizeLimitBytes(),
                aecDumpFilePathSet ? aecDumpFilePath : RemonCall.defaultAecDumpFilePath(),
                isVideoCallset ? isVideoCall : RemonCall.defaultIsVideoCall(),
                saveInputAudioToFileset ? saveInputAudioToFile : RemonCall.defaultSaveInputAudioToFile(),
                debugModeset ? debugMode : RemonCall.defaultDebugMode(),
                useHwAccset ? useHwAcc : RemonCall.defaultUseHwAcc(),
                speakerPhoneset ? speakerPhone : RemonCall.defaultSpeakerPhone(),
                logFilePathset ? logFilePath : RemonCall.defaultLogFilePath(),
                onInit, onConnect, onComplete, onClose, onStat, onMessage, onFetch, onError,
                streamTypeset ? streamType : RemonCall.defaultStreamType(),
                config, remon, context, initCallback, tvStatView);
        }

        @Override
        public String toString() {
            // Prints the raw fields, so values never set show as 0, false or null rather than the
            // defaults build would use.
            return "RemonCall.RemonCallInternalBuilder(localView=" + localView + ", remoteView=" + remoteView
                + ", serviceId=" + serviceId + ", key=" + key + ", restUrl=" + restUrl + ", wsUrl=" + wsUrl
                + ", wssUrl=" + wssUrl + ", videoWidth=" + videoWidth + ", videoHeight=" + videoHeight
                + ", videoFps=" + videoFps + ", iceServers=" + iceServers + ", logLevel=" + logLevel
                + ", videoCodec=" + videoCodec + ", audioType=" + audioType + ", firstVideoBitrate="
                + firstVideoBitrate + ", firstAudioBitrate=" + firstAudioBitrate + ", statInterval=" + statInterval
                + ", aecDumpFilePath=" + aecDumpFilePath + ", fileSizeLimitBytes=" + fileSizeLimitBytes
                + ", isVideoCall=" + isVideoCall + ", saveInputAudioToFile=" + saveInputAudioToFile + ", debugMode="
                + debugMode + ", useHwAcc=" + useHwAcc + ", speakerPhone=" + speakerPhone + ", logFilePath="
                + logFilePath + ", onInit=" + onInit + ", onCreate=" + onConnect + ", onComplete=" + onComplete
                + ", onClose=" + onClose + ", onStat=" + onStat + ", onMessage=" + onMessage + ", onFetch="
                + onFetch + ", onError=" + onError + ", streamType=" + streamType + ", config=" + config
                + ", remon=" + remon + ", context=" + context + ", initCallback=" + initCallback + ", tvStatView="
                + tvStatView + ")";
        }
    }
}
