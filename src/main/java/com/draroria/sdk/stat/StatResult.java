/*
 * A flat copy of a RemonStatReport, pairing each loss value with its rating level. Gson serializes
 * it by reading these package-private fields directly, since there are no getters.
 */
package com.draroria.sdk.stat;

public class StatResult {
    int localAudioFractionLost;
    int localVideoFractionLost;
    int localVideoFractionRating;
    int localAudioFractionRating;
    String localCandidate;
    int localFrameHeight;
    int localFrameWidth;
    int fractionRating;
    int remoteVideoFractionRating;
    int availableReceiveBandwidth;
    int availableSendBandwidth;
    int remoteFrameRate;
    String remoteCandidate;
    int remoteFrameHeight;
    int remoteFrameWidth;
    int rtt;
    int rttRating;
    int remoteVideoFractionLost;
    int remoteAudioFractionLost;
    int remoteAudioFractionRating;
    int localFrameRate;

    public StatResult(RemonStatReport statData){

        // Each loss getter runs twice. The first call rewrites the report's field with the band
        // lookup value, and the second looks up that rewritten value again.
        localAudioFractionLost = statData.getLocalAudioFractionLost().getValue();
        localAudioFractionRating = statData.getLocalAudioFractionLost().getLevel();
        localVideoFractionLost = statData.getLocalVideoFractionLost().getValue();
        localVideoFractionRating = statData.getLocalVideoFractionLost().getLevel();
        availableReceiveBandwidth = statData.getAvailableReceiveBandwidth();
        availableSendBandwidth = statData.getAvailableSendBandwidth();
        remoteFrameRate = statData.getRemoteFrameRate();
        localCandidate = statData.getLocalCandidate();
        localFrameHeight = statData.getLocalFrameHeight();
        localFrameWidth = statData.getLocalFrameWidth();
        localFrameRate = statData.getLocalFrameRate();
        remoteAudioFractionLost = statData.getRemoteAudioFractionLost().getValue();
        remoteAudioFractionRating = statData.getRemoteAudioFractionLost().getLevel();
        remoteCandidate = statData.getRemoteCandidate();
        remoteFrameHeight = statData.getRemoteFrameHeight();
        remoteFrameWidth = statData.getRemoteFrameWidth();
        remoteVideoFractionLost = statData.getRemoteVideoFractionLost().getValue();
        remoteVideoFractionRating = statData.getRemoteVideoFractionLost().getLevel();
        rtt = statData.getRtt();
        rttRating = statData.getRttRating().getLevel();
        // The health rating is read last, so it sees loss fields already rewritten by the getters
        // above.
        fractionRating = statData.getHealthRating().getLevel();

    }
}
