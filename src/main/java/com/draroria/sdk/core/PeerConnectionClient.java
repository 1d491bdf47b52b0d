/*
 * Keeps at most one PeerConnection; close closes it and clears the field, so a repeated close, or
 * a close before any set, does nothing.
 */
package com.draroria.sdk.core;

import org.webrtc.PeerConnection;

/**
 * Holds the engine's PeerConnection that PeerConnectionManager works through.
 */
public class PeerConnectionClient {
    private PeerConnection peerConnection = null;

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void close() {
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
    }
}
