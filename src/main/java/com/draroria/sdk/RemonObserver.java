/*
 * Callback base class that the factories pass to Remon.init and report creation failures to; most
 * defaults do nothing, so a subclass overrides only the events it needs. Setters hold the owning
 * Remon, its context and a peer connection manager.
 */
package com.draroria.sdk;

import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.util.Logger;

import java.util.List;

import org.webrtc.MediaStream;

public class RemonObserver {
	
    static final String TAG = "RemonObserver";
    Remon remon = null;

    RemonContext recon = null;
    PeerConnectionManager pcMgr = null;

    public void setRemon(Remon remon) {
        this.remon = remon;
    }

    public Remon getRemon() {
        return remon;
    }
    public void setRecon(RemonContext recon) {
        this.recon = recon;
    }
    public RemonContext getRecon() {
        return recon;
    }

    /**
     * The default body dereferences recon, so setRecon must have run before a remote stream
     * arrives or this throws NullPointerException; overriding without calling super avoids that.
     */
    public void onAddRemoteStream(MediaStream remoteStream) {
        recon.getMediaManager().printAudioManagerStatus();
    }

	public void onAddLocalStream(MediaStream localStream) {
	}

	public void onError(RemonException ex) {
	}

    /**
     * Unless overridden, each report is logged at info level through its string form.
     */
    public void onStatReport(RemonStatReport report) {
        Logger.i(TAG, "Stat:"+report);
	}

    public void setPeerConnectionManager(PeerConnectionManager pcMgr) {
        this.pcMgr = pcMgr;
    }

    public void onInit(String connId) {
	}

    public void onCreateChannel(Channel channel) {
    }

    public void onClose() {
    }

    public void onStateChange(RemonState state) {

    }

    public void onConnectChannel(Channel channel) {
	}

    public void onDisconnectChannel(String id) {
	}

	public void onSearchChannels(List<Channel> channels) {
	}

    public void onSearchRooms(List<Room> rooms) {
	}

	public void onMessage(String message) {
	}

    public void onMessage(String message, String channel) {
    }

}
