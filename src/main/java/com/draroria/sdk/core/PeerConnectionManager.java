package com.draroria.sdk.core;

import com.draroria.sdk.Config;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.util.Constant;
import com.draroria.sdk.util.Logger;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * Drives the engine for one call: the factory, the local media that MediaManager builds, and the
 * PeerConnection held by PeerConnectionClient. Its SDP and candidates go to the peer through the
 * context's WebSocketClient. Connection work runs on one thread, in the order it was asked for,
 * and the observer is called from that thread.
 */
public class PeerConnectionManager {
    private static final String TAG = "PeerConnectionManager";
    private final RemonContext ctx;
    private PeerConnectionClient pcClient;
    private volatile PeerConnectionFactory factory = null;
    private MediaStream localStream = null;
    private MediaStream remoteStream = null;
    private VideoCapturer videoCapturer = null;
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    private volatile boolean closed = false;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public PeerConnectionManager(RemonContext ctx, PeerConnectionClient pcClient) {
        this.ctx = ctx;
        this.pcClient = pcClient;
    }

    /**
     * Null once the manager is closed.
     */
    public PeerConnectionClient getPcClient() {
        return pcClient;
    }

    public void createPeerConnectionFactory() {
        factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        ctx.getMediaManager().setFactory(factory);
    }

    /**
     * Builds the local stream once: audio, and in a video call with a local view, video from
     * MediaManager's capturer shown in that view. The config's video size and rate replace the
     * capturer's first format, 480 by 640 at 30 fps, where they are set.
     */
    public MediaStream createMediaStream() throws RemonException {
        return createMediaStream(ctx.getMediaManager().createVideoCapturer());
    }

    private synchronized MediaStream createMediaStream(VideoCapturer capturer) throws RemonException {
        if (localStream != null) {
            return localStream;
        }
        MediaManager mediaManager = ctx.getMediaManager();
        Config config = ctx.getConfig();
        boolean video = config.isVideoCall() && mediaManager.getLocalView() != null;
        if (video && capturer == null) {
            throw new RemonException(RemonErrorCode.mediaError, "Failed to open the video capturer");
        }
        MediaStream stream = factory.createLocalMediaStream(Constant.LOCAL_STREAM_ID.getValue());
        stream.addTrack(mediaManager.createLocalAudioTrack());
        if (video) {
            stream.addTrack(mediaManager.createVideoTrack(capturer, mediaManager.getLocalView(), true));
            videoWidth = config.getVideoWidth() > 0 ? config.getVideoWidth() : 480;
            videoHeight = config.getVideoHeight() > 0 ? config.getVideoHeight() : 640;
            videoFps = config.getVideoFps() > 0 ? config.getVideoFps() : 30;
            capturer.changeCaptureFormat(videoWidth, videoHeight, videoFps);
            videoCapturer = capturer;
        }
        localStream = stream;
        MediaManager.setLocalMediaStream(stream);
        ctx.getObserver().onAddLocalStream(stream);
        return stream;
    }

    /**
     * Makes the connection with the given ICE servers and the local stream, built here if
     * showLocalVideo did not build it. A failure to build it is reported and the connection is
     * kept to receive. Starts the AEC dump when the config asks for one.
     */
    public void createPeerConnection(final List<PeerConnection.IceServer> iceServers, final VideoCapturer capturer) {
        execute(() -> {
            PeerConnection peerConnection = factory.createPeerConnection(
                    new PeerConnection.RTCConfiguration(iceServers), new MediaConstraints(), new PeerConnectionObserver());
            pcClient.setPeerConnection(peerConnection);
            try {
                peerConnection.addStream(createMediaStream(capturer));
            } catch (RemonException e) {
                ctx.getObserver().onError(e);
            }
            Config config = ctx.getConfig();
            if (config.isAecDump() && !factory.startAecDump(config.getAecDumpFilePath(), config.getFileSizeLimitBytes())) {
                Logger.e(TAG, "Can not write the AEC dump to " + config.getAecDumpFilePath());
            }
        });
    }

    /**
     * The joining side offers; the other side answers when the offer arrives.
     */
    public void createOffer() {
        execute(() -> pcClient.getPeerConnection().createOffer(new SdpHandler(null, true), new MediaConstraints()));
    }

    /**
     * The caster's offer to the media server.
     */
    public void createBroadcastOffer() {
        createOffer();
    }

    /**
     * Takes an "sdp" body: {"type":"offer"|"answer","sdp":"..."}.
     */
    public void setRemoteDescription(final String body) {
        execute(() -> {
            try {
                JSONObject json = new JSONObject(body);
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(json.getString("type")), json.getString("sdp"));
                pcClient.getPeerConnection().setRemoteDescription(new SdpHandler(sdp, false), sdp);
            } catch (JSONException e) {
                ctx.getObserver().onError(new RemonException(e, RemonErrorCode.connectError, "Bad SDP: " + body));
            }
        });
    }

    /**
     * Takes an "ice" body: {"candidate":"...","sdpMid":"...","sdpMLineIndex":n}.
     */
    public void addIceCandidate(final String body) {
        execute(() -> {
            try {
                JSONObject json = new JSONObject(body);
                IceCandidate candidate = new IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"),
                        json.getString("candidate"));
                if (!pcClient.getPeerConnection().addIceCandidate(candidate)) {
                    Logger.e(TAG, "The remote candidate was refused: " + body);
                }
            } catch (JSONException e) {
                ctx.getObserver().onError(new RemonException(e, RemonErrorCode.iceError, "Bad candidate: " + body));
            }
        });
    }

    /**
     * Runs connection work on the engine thread, unless the manager is closed by then.
     */
    private void execute(final Runnable task) {
        executor.execute(() -> {
            if (!closed) {
                task.run();
            }
        });
    }

    /**
     * Sends stats of the connection to the observer; nothing before the connection exists.
     */
    public void getStats(StatsObserver observer) {
        PeerConnectionClient client = pcClient;
        if (client != null && client.getPeerConnection() != null) {
            client.getPeerConnection().getStats(observer, null);
        }
    }

    public void setAudioEnabled(boolean enable) {
        if (localStream != null) {
            for (AudioTrack track : localStream.audioTracks) {
                track.setEnabled(enable);
            }
        }
    }

    /**
     * Both the local and the remote video.
     */
    public void setVideoEnabled(boolean enable) {
        setLocalVideoEnabled(enable);
        setRemoteVideoEnabled(enable);
    }

    public void setLocalVideoEnabled(boolean enable) {
        enableVideo(localStream, enable);
    }

    public void setRemoteVideoEnabled(boolean enable) {
        enableVideo(remoteStream, enable);
    }

    private static void enableVideo(MediaStream stream, boolean enable) {
        if (stream != null) {
            for (VideoTrack track : stream.videoTracks) {
                track.setEnabled(enable);
            }
        }
    }

    /**
     * The volume of the peer's audio.
     */
    public void setAudioVolume(int volume) {
        if (remoteStream != null) {
            for (AudioTrack track : remoteStream.audioTracks) {
                track.setVolume(volume);
            }
        }
    }

    /**
     * Stops the capture, so neither the local view nor the peer gets local frames.
     */
    public void pauseLocalVideo() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Logger.e(TAG, e);
            }
        }
    }

    /**
     * Restarts the capture in the format createMediaStream chose.
     */
    public void startLocalVideo() {
        if (videoCapturer != null) {
            videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
        }
    }

    /**
     * Switches between the front and back camera; a capturer that is not capturing reports a
     * mediaError.
     */
    public void switchCamera() {
        if (videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    Logger.d(TAG, "Camera switched, front: " + isFrontCamera);
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    ctx.getObserver().onError(new RemonException(RemonErrorCode.mediaError, errorDescription));
                }
            });
        }
    }

    /**
     * Remon keeps the manager after a soft close and drops it after close; the manager releases
     * the same in both.
     */
    public void softClose() {
        close();
    }

    /**
     * Closes the connection and releases the streams on the engine thread, after the work already
     * asked for, then calls the observer's onClose. Later calls do nothing.
     */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        executor.execute(() -> {
            pcClient.close();
            pcClient = null;
            if (localStream != null) {
                localStream.dispose();
            }
            if (remoteStream != null) {
                remoteStream.dispose();
            }
            Logger.d(TAG, "PeerConnectionManager close is done");
            ctx.getObserver().onClose();
        });
    }

    /**
     * Names the config's codecs, with their start bitrates, in a description the engine wrote.
     */
    private SessionDescription preferCodecs(SessionDescription sdp) {
        Config config = ctx.getConfig();
        String description = sdp.description
                .replace(" opus/48000/2", " " + config.getAudioCodec() + "/48000/2\r\na=fmtp:111 maxaveragebitrate="
                        + config.getAudioStartBitrate() * 1000)
                .replace(" VP8/90000", " " + config.getVideoCodec() + "/90000\r\na=fmtp:96 x-google-start-bitrate="
                        + config.getStartVideoBitrate());
        return new SessionDescription(sdp.type, description);
    }

    /**
     * A description the engine created is set as the local one; once set, a local description
     * goes to the peer and a remote offer is answered.
     */
    private class SdpHandler implements SdpObserver {
        private final SessionDescription sdp;
        private final boolean local;

        SdpHandler(SessionDescription sdp, boolean local) {
            this.sdp = sdp;
            this.local = local;
        }

        @Override
        public void onCreateSuccess(SessionDescription created) {
            SessionDescription description = preferCodecs(created);
            pcClient.getPeerConnection().setLocalDescription(new SdpHandler(description, true), description);
        }

        @Override
        public void onSetSuccess() {
            if (local) {
                ctx.getWebSocketClient().sendSdp(sdp, sdp.type == SessionDescription.Type.OFFER);
            } else if (sdp.type == SessionDescription.Type.OFFER) {
                pcClient.getPeerConnection().createAnswer(new SdpHandler(null, true), new MediaConstraints());
            }
        }

        @Override
        public void onCreateFailure(String error) {
            ctx.getObserver().onError(new RemonException(RemonErrorCode.connectError, error));
        }

        @Override
        public void onSetFailure(String error) {
            ctx.getObserver().onError(new RemonException(RemonErrorCode.connectError, error));
        }
    }

    /**
     * ICE connected makes the call COMPLETE and starts the stat reports; ICE failure reports an
     * iceError and makes it FAIL. The server hears of both before the observer.
     */
    private class PeerConnectionObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            ctx.getWebSocketClient().sendCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Logger.d(TAG, "IceConnectionState: " + newState);
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                ctx.setState(RemonState.COMPLETE);
                ctx.getWebSocketClient().sendStateChange(RemonState.COMPLETE);
                ctx.getObserver().onStateChange(RemonState.COMPLETE);
                ctx.getStatObserver().startReport(ctx.getConfig().getStatInterval());
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                ctx.getWebSocketClient().sendStateChange(RemonState.FAIL);
                ctx.getObserver().onError(new RemonException(RemonErrorCode.iceError, "ICE connection failed"));
                ctx.setState(RemonState.FAIL);
                ctx.getObserver().onStateChange(RemonState.FAIL);
            }
        }

        /**
         * The remote video goes to the remote view.
         */
        @Override
        public void onAddStream(MediaStream stream) {
            remoteStream = stream;
            SurfaceViewRenderer remoteView = ctx.getMediaManager().getRemoteView();
            if (remoteView != null) {
                for (VideoTrack track : stream.videoTracks) {
                    track.addRenderer(new VideoRenderer(remoteView));
                }
            }
            ctx.getObserver().onAddRemoteStream(stream);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            remoteStream = null;
        }
    }
}
