/*
 * Operations a signalling channel client must offer: connecting and disconnecting a channel, and
 * sending text, SDP, ICE candidates, stats and state changes. It also covers broadcast channel
 * creation, viewing, rejoining and simulcast viewing. Being package-private, the interface can be
 * named only within this package.
 */
package com.draroria.sdk.network;

import com.draroria.sdk.RemonState;
import com.draroria.sdk.stat.RemonStatReport;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

interface SignalingClient {
    void connectChannel(String key);
	void sendMessage(String message);
	void sendMessage(String message, String to);
	void sendSdp(SessionDescription sdp, boolean isOffer);
	void sendStat(RemonStatReport statReport);
	void sendStateChange(RemonState state);
	void sendCandidate(IceCandidate candidate);
	void disconnectionChannel();
	void close();

	boolean createBroadcastChannel(String key, String mirrorserviceid);
	boolean createBroadcastChannelView(String key, String id);
	boolean reJoinBroadcastChannelView(String key, String id);
	void sendDummySdp(String key);
	void sendDummyCasterSdp();
	void sendDummyViewerSdp();
	boolean simulcastChannelView(String key, String id, String opt);
}
