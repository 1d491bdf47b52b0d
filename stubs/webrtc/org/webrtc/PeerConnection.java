// Stand-in for the native WebRTC engine's PeerConnection: it writes SDP text from its own tracks,
// takes the peer's, and links with a peer connection in the same JVM so that each one's video
// reaches the other. The only reachable address is 127.0.0.1.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    /**
     * Only four callbacks, whereas WebRTC's Observer also reports signaling and gathering state,
     * data channels and renegotiation.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    private static final AtomicInteger nextPort = new AtomicInteger(50000);
    /** The open peer connections of this JVM by the port of their host candidate. */
    private static final Map<Integer, PeerConnection> connections = new ConcurrentHashMap<>();

    private final int port = nextPort.getAndIncrement();
    private final Observer observer;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile MediaStream remoteStream;
    private volatile boolean candidateGathered;
    /** System.nanoTime() when ICE connected, 0 before. */
    private volatile long connectedAt;
    private volatile PeerConnection linkedPeer;

    PeerConnection(Observer observer) {
        this.observer = observer;
        connections.put(port, this);
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * The constraints are ignored, and onCreateSuccess runs at once on the calling thread, whereas
     * WebRTC calls back later on its signaling thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeDescription()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeDescription()));
    }

    /** One m= section per local track; with no track, one receive-only audio and video section. */
    private String writeDescription() {
        // No ice-ufrag, ice-pwd or fingerprint attributes are written, though WebRTC's own
        // descriptions carry them.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + port + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int sections = 0;
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\na=msid:")
                        .append(stream.label()).append(' ').append(track.id()).append("\r\n");
                sections++;
            }
            for (VideoTrack track : stream.videoTracks) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\na=msid:")
                        .append(stream.label()).append(' ').append(track.id()).append("\r\n");
                sections++;
            }
        }
        if (sections == 0) {
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\na=recvonly\r\n")
                    .append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\na=recvonly\r\n");
        }
        return sdp.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        gatherCandidate();
    }

    /** The stream that the remote text's a=msid lines describe replaces any earlier one. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // onSetFailure is never called here, unlike WebRTC, which reports a description it can't
        // apply through it.
        remoteDescription = sdp;
        MediaStream previous = remoteStream;
        remoteStream = readStream(sdp.description);
        if (previous != null) {
            observer.onRemoveStream(previous);
        }
        if (remoteStream != null) {
            observer.onAddStream(remoteStream);
        }
        sdpObserver.onSetSuccess();
        gatherCandidate();
    }

    private static MediaStream readStream(String description) {
        MediaStream stream = null;
        boolean video = false;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                video = line.startsWith("m=video");
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                if (stream == null) {
                    stream = new MediaStream(ids[0]);
                }
                if (video) {
                    stream.addTrack(new VideoTrack(ids[1], null));
                } else {
                    stream.addTrack(new AudioTrack(ids[1]));
                }
            }
        }
        return stream;
    }

    /** Gathers one host candidate once both descriptions are set. */
    private void gatherCandidate() {
        // Waits for the remote description too, whereas WebRTC starts gathering after
        // setLocalDescription alone.
        if (localDescription != null && remoteDescription != null && !candidateGathered) {
            candidateGathered = true;
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        }
    }

    /**
     * Refused before both descriptions are set. A candidate at 127.0.0.1 connects, and links with
     * the peer connection of this JVM whose port it names; any other address fails.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (localDescription == null || remoteDescription == null) {
            return false;
        }
        String[] fields = candidate.sdp.split(" ");
        if (!fields[4].equals("127.0.0.1")) {
            observer.onIceConnectionChange(IceConnectionState.FAILED);
            return true;
        }
        PeerConnection peer = connections.get(Integer.parseInt(fields[5]));
        if (peer != null && peer != this) {
            linkedPeer = peer;
            peer.linkedPeer = this;
            forward(this, peer);
            forward(peer, this);
        }
        if (connectedAt == 0) {
            connectedAt = System.nanoTime();
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
        return true;
    }

    /** Sends the local video of one peer connection to the remote video tracks of the other. */
    private static void forward(PeerConnection from, PeerConnection to) {
        MediaStream remote = to.remoteStream;
        if (remote == null) {
            return;
        }
        for (MediaStream stream : from.localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                track.sinks.addAllAbsent(remote.videoTracks);
            }
        }
    }

    /** Unlinks from the peer, which sees its connection drop. */
    public void close() {
        connections.remove(port);
        PeerConnection peer = linkedPeer;
        MediaStream remote = remoteStream;
        if (peer != null) {
            for (MediaStream stream : peer.localStreams) {
                for (VideoTrack track : stream.videoTracks) {
                    if (remote != null) {
                        track.sinks.removeAll(remote.videoTracks);
                    }
                }
            }
            peer.linkedPeer = null;
            linkedPeer = null;
            peer.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        }
    }

    /**
     * Reports computed from the tracks: video from their frames, audio as one 20 ms packet per
     * frame since ICE connected (received only from a linked peer), and no loss on this machine.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // The track argument is ignored and every report is returned at once on the calling
        // thread, whereas WebRTC limits the reports to the given track.
        List<StatsReport> reports = new ArrayList<>();
        long audioPackets = connectedAt == 0 ? 0 : (System.nanoTime() - connectedAt) / 20000000;
        int sendBitrate = 0;
        int receiveBitrate = 0;
        for (MediaStream stream : localStreams) {
            for (AudioTrack audio : stream.audioTracks) {
                reports.add(report("ssrc_" + reports.size() + "_send", "ssrc", "packetsSent", audioPackets,
                        "packetsLost", 0, "googRtt", 0));
            }
            for (VideoTrack video : stream.videoTracks) {
                reports.add(report("ssrc_" + reports.size() + "_send", "ssrc",
                        "googFrameWidthSent", video.frameWidth(), "googFrameHeightSent", video.frameHeight(),
                        "googFrameRateSent", video.frameRate(), "packetsSent", video.packets(),
                        "packetsLost", 0, "googRtt", 0));
                sendBitrate += video.bitrate();
            }
        }
        MediaStream remote = remoteStream;
        if (remote != null) {
            for (AudioTrack audio : remote.audioTracks) {
                reports.add(report("ssrc_" + reports.size() + "_recv", "ssrc", "packetsReceived",
                        linkedPeer == null ? 0 : audioPackets, "packetsLost", 0));
            }
            for (VideoTrack video : remote.videoTracks) {
                reports.add(report("ssrc_" + reports.size() + "_recv", "ssrc",
                        "googFrameWidthReceived", video.frameWidth(), "googFrameHeightReceived", video.frameHeight(),
                        "googFrameRateReceived", video.frameRate(), "packetsReceived", video.packets(),
                        "packetsLost", 0, "bytesReceived", video.bytes()));
                receiveBitrate += video.bitrate();
            }
        }
        reports.add(report("Conn-0-0", "googCandidatePair", "googActiveConnection", connectedAt != 0,
                "googLocalCandidateType", "local", "googRemoteCandidateType", "local"));
        reports.add(report("bweforvideo", "VideoBwe", "googAvailableSendBandwidth", sendBitrate,
                "googAvailableReceiveBandwidth", receiveBitrate));
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    private static StatsReport report(String id, String type, Object... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value((String) namesAndValues[2 * i], String.valueOf(namesAndValues[2 * i + 1]));
        }
        return new StatsReport(id, type, System.currentTimeMillis(), values);
    }
}
