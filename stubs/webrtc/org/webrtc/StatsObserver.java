// Stand-in for the native WebRTC engine's StatsObserver: receives the reports of getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
