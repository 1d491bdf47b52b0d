/*
 * Holds one snapshot of call statistics written by RemonStatObserver and maps loss and round-trip
 * time to rating levels. Loss levels come from band lists supplied by the context, each band
 * giving a min, max and level; the four loss getters look up the band and write the resulting
 * value back into the field. getHealthRating takes the worst loss across the streams, rates it and
 * compares it with the RTT rating, returning the one with the higher level. StatResult reads all
 * of this when a report is uploaded.
 */
package com.draroria.sdk.stat;

import com.draroria.sdk.RemonContext;

import java.util.List;

public class RemonStatReport {

    /**
     * The context supplies the call type and the audio and video loss band lists used by the
     * ratings.
     */
    RemonContext ctx;
    private String localCandidate = "";
    private String remoteCandidate = "";
    private int localFrameWidth = 0;
    private int localFrameHeight = 0;
    private int remoteFrameWidth = 0;
    private int remoteFrameHeight = 0;
    private int localFrameRate = 0;
    private int remoteFrameRate = 0;
    private int availableSendBandwidth = 0;
    private int availableReceiveBandwidth = 0;
    private int rtt = 0;
    /**
     * Loss fields hold the 0..255 per-interval values set by the observer until a getter replaces
     * them with its band lookup value.
     */
    private int localAudioFractionLost = 0;
    private int localVideoFractionLost = 0;
    private int remoteAudioFractionLost = 0;
    private int remoteVideoFractionLost = 0;
    private long bytesReceived = 0;
    /**
     * Text of the last StatsReport in the latest batch.
     */
    private String fullStatReport = "";

    public RemonStatReport(RemonContext ctx) {
        this.ctx = ctx;
    }

    /**
     * A video call takes the maximum of four loss values and an audio call only the two audio
     * ones. Either maximum is rated with the video band list. For losses 3, 0, 20 and 5 the total
     * is 20. An rtt of 450 halves to 225, which gives level 2. The higher level is returned, and
     * on a tie the RTT rating wins.
     */
    public RatingValue getHealthRating() {

        // Calculate remon health rating
        float total = 0;

        if (ctx.getConfig().isVideoCall()) {     // Video Call
            float values[] = {remoteAudioFractionLost, localAudioFractionLost, localVideoFractionLost, remoteVideoFractionLost};
            total = getMaxLostValue(values);
        } else {      // Audio Call
            float values[] = {remoteAudioFractionLost, localAudioFractionLost};
            total = getMaxLostValue(values);
        }

        RatingValue fractionLost = getFractionLostLevel(ctx.getVideoFractionLost(), total);
        RatingValue rttRating = getRttRating();
        if (ctx.getConfig().isVideoCall()) {
            // A video call with no received frames is rated level 5 no matter what the loss or rtt
            // are.
            if (remoteFrameRate == 0) {
                return  new RatingValue(5, 0);
            }
            return (fractionLost.getLevel() > rttRating.getLevel() ? fractionLost: rttRating);
        } else {
            return (fractionLost.getLevel() > rttRating.getLevel() ? fractionLost: rttRating);
        }
    }

    /**
     * Each of these getters overwrites its field with the looked-up value, including the value of
     * a default RatingValue when no band matches, so later reads see that value.
     */
    public RatingValue getRemoteAudioFractionLost() {
        RatingValue ratingValue = getFractionLostLevel(ctx.getAudioFractionLost(), remoteAudioFractionLost);

        remoteAudioFractionLost = ratingValue.getValue();

        return ratingValue;
    }

    public RatingValue getLocalAudioFractionLost() {
        RatingValue ratingValue = getFractionLostLevel(ctx.getAudioFractionLost(), localAudioFractionLost);

        localAudioFractionLost = ratingValue.getValue();

        return ratingValue;
    }

    public RatingValue getLocalVideoFractionLost() {
        RatingValue ratingValue = getFractionLostLevel(ctx.getVideoFractionLost(), localVideoFractionLost);

        localVideoFractionLost = ratingValue.getValue();

        return ratingValue;
    }

    public RatingValue getRemoteVideoFractionLost() {
        RatingValue ratingValue = getFractionLostLevel(ctx.getVideoFractionLost(), remoteVideoFractionLost);

        remoteVideoFractionLost = ratingValue.getValue();

        return ratingValue;
    }

    /**
     * The search starts at 0, so negative loss values yield 0, and an empty array also yields 0.
     */
    private float getMaxLostValue(float lostValues[]) {
        float candidate = 0;

        for (int i = 0; i < lostValues.length; i ++) {
            if (lostValues[i] > candidate) {
                candidate = lostValues[i];
            }
        }
        return candidate;
    }

    /**
     * The thresholds apply to half the rtt with integer division: 1000 and above gives level 5,
     * 800 gives 4, 600 gives 3, 400 gives 2, and 999 halves to 499, which gives level 4. The
     * returned value is the full rtt.
     */
    public RatingValue getRttRating() {
         if (rtt/2 >= 500) {
            return new RatingValue(5, rtt * 1.0f);
        } else if (rtt/2 >= 400) {
            return new RatingValue(4, rtt * 1.0f);
        } else if (rtt/2 >= 300) {
            return new RatingValue(3, rtt * 1.0f);
        } else if (rtt/2 >= 200) {
            return new RatingValue(2, rtt * 1.0f);
        } else {
            return new RatingValue(1, rtt * 1.0f);
        }
    }

    /**
     * Checks the first five bands in order, inclusive at both ends, and the first match wins. A
     * list shorter than five throws IndexOutOfBoundsException when no earlier band matched, and a
     * value outside every band returns a default RatingValue.
     */
    private RatingValue getFractionLostLevel(List<FractionLost> fractions, float fractionLost) {
        for (int i = 0; i < 5; i++) {
            FractionLost fraction = fractions.get(i);
            if (fractionLost >= fraction.getMin() && fractionLost <= fraction.getMax()) {
                return new RatingValue(fraction.getLevel(), fractionLost);
            }
        }
        return new RatingValue();
    }

    public RemonContext getCtx() {
        return ctx;
    }

    public void setCtx(RemonContext ctx) {
        this.ctx = ctx;
    }

    public String getLocalCandidate() {
        return localCandidate;
    }

    public void setLocalCandidate(String localCandidate) {
        this.localCandidate = localCandidate;
    }

    public String getRemoteCandidate() {
        return remoteCandidate;
    }

    public void setRemoteCandidate(String remoteCandidate) {
        this.remoteCandidate = remoteCandidate;
    }

    public int getLocalFrameWidth() {
        return localFrameWidth;
    }

    public void setLocalFrameWidth(int localFrameWidth) {
        this.localFrameWidth = localFrameWidth;
    }

    public int getLocalFrameHeight() {
        return localFrameHeight;
    }

    public void setLocalFrameHeight(int localFrameHeight) {
        this.localFrameHeight = localFrameHeight;
    }

    public int getRemoteFrameWidth() {
        return remoteFrameWidth;
    }

    public void setRemoteFrameWidth(int remoteFrameWidth) {
        this.remoteFrameWidth = remoteFrameWidth;
    }

    public int getRemoteFrameHeight() {
        return remoteFrameHeight;
    }

    public void setRemoteFrameHeight(int remoteFrameHeight) {
        this.remoteFrameHeight = remoteFrameHeight;
    }

    public int getLocalFrameRate() {
        return localFrameRate;
    }

    public void setLocalFrameRate(int localFrameRate) {
        this.localFrameRate = localFrameRate;
    }

    public int getRemoteFrameRate() {
        return remoteFrameRate;
    }

    public void setRemoteFrameRate(int remoteFrameRate) {
        this.remoteFrameRate = remoteFrameRate;
    }

    public int getAvailableSendBandwidth() {
        return availableSendBandwidth;
    }

    public void setAvailableSendBandwidth(int availableSendBandwidth) {
        this.availableSendBandwidth = availableSendBandwidth;
    }

    public int getAvailableReceiveBandwidth() {
        return availableReceiveBandwidth;
    }

    public void setAvailableReceiveBandwidth(int availableReceiveBandwidth) {
        this.availableReceiveBandwidth = availableReceiveBandwidth;
    }

    public int getRtt() {
        return rtt;
    }

    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    public void setLocalAudioFractionLost(int localAudioFractionLost) {
        this.localAudioFractionLost = localAudioFractionLost;
    }

    public void setLocalVideoFractionLost(int localVideoFractionLost) {
        this.localVideoFractionLost = localVideoFractionLost;
    }

    public void setRemoteAudioFractionLost(int remoteAudioFractionLost) {
        this.remoteAudioFractionLost = remoteAudioFractionLost;
    }

    public void setRemoteVideoFractionLost(int remoteVideoFractionLost) {
        this.remoteVideoFractionLost = remoteVideoFractionLost;
    }

    public String getFullStatReport() {
        return fullStatReport;
    }

    public void setFullStatReport(String fullStatReport) {
        this.fullStatReport = fullStatReport;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    @Override
    public String toString() {
        return "RemonStatReport{" +
                "ctx=" + ctx +
                ", localCandidate='" + localCandidate + '\'' +
                ", remoteCandidate='" + remoteCandidate + '\'' +
                ", localFrameWidth=" + localFrameWidth +
                ", localFrameHeight=" + localFrameHeight +
                ", remoteFrameWidth=" + remoteFrameWidth +
                ", remoteFrameHeight=" + remoteFrameHeight +
                ", localFrameRate=" + localFrameRate +
                ", remoteFrameRate=" + remoteFrameRate +
                ", availableSendBandwidth=" + availableSendBandwidth +
                ", availableReceiveBandwidth=" + availableReceiveBandwidth +
                ", rtt=" + rtt +
                ", localAudioFractionLost=" + localAudioFractionLost +
                ", localVideoFractionLost=" + localVideoFractionLost +
                ", remoteAudioFractionLost=" + remoteAudioFractionLost +
                ", remoteVideoFractionLost=" + remoteVideoFractionLost +
                ", bytesReceived=" + bytesReceived +
                ", fullStatReport='" + fullStatReport + '\'' +
                '}';
    }
}
