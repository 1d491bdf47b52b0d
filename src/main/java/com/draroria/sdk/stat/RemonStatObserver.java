/*
 * Polls WebRTC statistics on a timer and turns each batch into a RemonStatReport that goes to the
 * context's observer and, optionally, to a REST "health" log. startReport creates the report and
 * REST handler, resets the packet baselines and schedules StatTimerTask. That task asks the peer
 * connection manager for stats with this object as the callback. onComplete parses the batch,
 * computes per-interval loss from the change since the previous callback, notifies the observer
 * and posts the upload. onComplete needs startReport to have run first, because reportData and
 * restServiceHandler are only created there.
 */
package com.draroria.sdk.stat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.util.Logger;
import com.draroria.sdk.util.TaskSynchronizer;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Stats Observer API
 */
public class RemonStatObserver implements StatsObserver {
    private static final String TAG = "RemonStatObserver";
    /**
     * One report object is reused by every callback, so a value that a batch does not set keeps
     * its earlier value; the posted upload task also reads this same instance.
     */
    private RemonStatReport reportData;
    /**
     * Cumulative packet and loss counters seen in the previous callback, kept per media kind and
     * direction; onComplete subtracts them to get the packets of the last interval only.
     */
    private int videoBeforePacketsSent = 0;
    private int videoBeforePacketsSentLost = 0;
    private int audioBeforePacketsSent = 0;
    private int audioBeforePacketsSentLost = 0;
    private int videoBeforePacketsReceived = 0;
    private int videoBeforePacketsReceivedLost = 0;
    private int audioBeforePacketsReceived = 0;
    private int audioBeforePacketsReceivedLost = 0;
    private RemonContext ctx = null;
    /**
     * Null whenever no reporting is scheduled.
     */
    private Timer statsTimer = null;
    private RestServiceHandler restServiceHandler;
    public RemonStatObserver(RemonContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Each call replaces the report and handler, and drops any earlier timer. The interval is in
     * milliseconds, and the first poll happens one interval after the call.
     */
    public void startReport(long interval) {
        Logger.i(TAG, "startReport: "+interval);
        reportData = new RemonStatReport(ctx);
        restServiceHandler = new RestServiceHandler(ctx);
        // Cancelling first keeps two timers from polling the same observer and both moving the
        // shared baselines.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }

        // Intervals shorter than two seconds are raised to it, so 500 becomes 2000.
        if (interval < 2000) {
            interval = 2000;
        }

        // With zeroed baselines, the first callback's deltas equal the full cumulative counters
        // reported so far.
        videoBeforePacketsSent = 0;
        videoBeforePacketsSentLost = 0;
        audioBeforePacketsSent = 0;
        audioBeforePacketsSentLost = 0;
        videoBeforePacketsReceived = 0;
        videoBeforePacketsReceivedLost = 0;
        audioBeforePacketsReceived = 0;
        audioBeforePacketsReceivedLost = 0;

        statsTimer = new Timer();
        statsTimer.scheduleAtFixedRate(new StatTimerTask(), interval, interval);
    }

    /**
     * Does nothing when no timer is running; reportData is kept, so getReportData still returns
     * the last values.
     */
    public void stopReport() {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    /**
     * When there is no peer connection manager the tick is skipped and no callback follows.
     */
    public class StatTimerTask extends TimerTask {
        @Override
        public void run() {
            if (ctx.getPeerConnectionManager() != null) {
                ctx.getPeerConnectionManager().getStats(RemonStatObserver.this);
            }
        }
    }

    @Override
    public void onComplete(StatsReport[] statsReports) {
        Logger.i(TAG, "stat report is comming");
        int vSndPkt = 0;
        int vSndPktLost = 0;
        int aSndPkt = 0;
        int aSndPktLost = 0;
        int vRcvPkt = 0;
        int vRcvPktLost = 0;
        int aRcvPkt = 0;
        int aRcvPktLost = 0;

        for (StatsReport report : statsReports) {
            // Overwritten for each report, so it ends up holding the text of the last report in
            // the batch.
            reportData.setFullStatReport(report.toString());
            // Only a pair whose googActiveConnection is "true" updates the candidate types; if no
            // pair is active, the previous types stay in the report.
            if (report.type.equals("googCandidatePair")) {
                int isConnect = 0;
                String localCandidate = "";
                String remoteCandidate = "";
                for (StatsReport.Value value : report.values) {
                    if (value.name.equals("googActiveConnection")) {
                        if (value.value.equals("true")) {
                            isConnect = 1;
                        }
                    } else if (value.name.equals("googLocalCandidateType")) {
                        localCandidate = value.value;
                    } else if (value.name.equals("googRemoteCandidateType")) {
                        remoteCandidate = value.value;
                    }
                }

                if (isConnect == 1) {
                    reportData.setLocalCandidate(localCandidate);
                    reportData.setRemoteCandidate(remoteCandidate);
                }
            } else if (report.type.equals("ssrc")) {
                boolean isLocalSent = false;
                // An id ending in "send" is read as an outgoing stream, and every other ssrc
                // report as incoming.
                if (report.id.endsWith("send")) {
                    isLocalSent = true;
                }

                int pktSentNum = 0;
                int pktSentLost = 0;
                int pktReceivedNum = 0;
                int pktReceivedLost = 0;
                // Only a frame width value marks the stream as video
                boolean isVideo = false;
                // Values are parsed with Integer.parseInt or Long.parseLong, so a non-numeric
                // value throws NumberFormatException and ends this callback before the observer is
                // notified.
                for (StatsReport.Value value : report.values) {
                    if (isLocalSent) {
                        if (value.name.equals("googFrameWidthSent")) {
                            isVideo = true;
                            reportData.setLocalFrameWidth(Integer.parseInt(value.value));
                        } else if (value.name.equals("googFrameHeightSent")) {
                            reportData.setLocalFrameHeight(Integer.parseInt(value.value));
                        } else if (value.name.equals("googFrameRateSent")) {
                            reportData.setLocalFrameRate(Integer.parseInt(value.value));
                        } else if (value.name.equals("packetsSent")) {
                            pktSentNum = Integer.parseInt(value.value);
                        } else if (value.name.equals("packetsLost")) {
                            pktSentLost = Integer.parseInt(value.value);
                        } else if (value.name.equals("googRtt")) {
                            reportData.setRtt(Integer.parseInt(value.value));
                        }
                    } else {
                        if (value.name.equals("googFrameWidthReceived")) {
                            isVideo = true;
                            reportData.setRemoteFrameWidth(Integer.parseInt(value.value));
                        } else if (value.name.equals("googFrameHeightReceived")) {
                            reportData.setRemoteFrameHeight(Integer.parseInt(value.value));
                        } else if (value.name.equals("googFrameRateReceived")) {
                            reportData.setRemoteFrameRate(Integer.parseInt(value.value));
                        } else if (value.name.equals("packetsReceived")) {
                            pktReceivedNum = Integer.parseInt(value.value);
                        } else if (value.name.equals("packetsLost")) {
                            pktReceivedLost = Integer.parseInt(value.value);
                        } else if (value.name.equals("bytesReceived")) {
                            reportData.setBytesReceived(Long.parseLong(value.value));
                        }
                    }
                }

                // A report without a frame width value is counted as audio.
                if (isVideo) {
                    if (isLocalSent) {
                        vSndPkt = pktSentNum;
                        vSndPktLost = pktSentLost;
                    } else {
                        vRcvPkt = pktReceivedNum;
                        vRcvPktLost = pktReceivedLost;
                    }

                } else {
                    if (isLocalSent) {
                        aSndPkt = pktSentNum;
                        aSndPktLost = pktSentLost;
                    } else {
                        aRcvPkt = pktReceivedNum;
                        aRcvPktLost = pktReceivedLost;
                    }
                }
            }

            if (report.type.equals("VideoBwe")) {
                for (StatsReport.Value value : report.values) {
                    if (value.name.equals("googAvailableSendBandwidth")) {
                        reportData.setAvailableSendBandwidth(Integer.parseInt(value.value));
                    } else if (value.name.equals("googAvailableReceiveBandwidth")) {
                        reportData.setAvailableReceiveBandwidth(Integer.parseInt(value.value));
                    }
                }
            }
        }
        // Loss is scaled to 0..255 per interval. With a previous sent 1000 and lost 10, and now
        // 1200 and 16, the loss is 6 of 200 packets, and 6/200*255 = 7.65 is cast down to 7.
        int videoLoss = vSndPktLost - videoBeforePacketsSentLost;
        int videoPacketCnt = vSndPkt - videoBeforePacketsSent;
        float videoFractionLost = 0;
        // With no new packets the value stays 0 instead of dividing by zero; if the counters drop
        // below the baseline, the deltas and the result go negative.
        if (videoPacketCnt != 0) {
            videoFractionLost = ( ((float)videoLoss / (float)videoPacketCnt) *255);
        }
        reportData.setLocalVideoFractionLost((int)videoFractionLost);

        int audioLoss = aSndPktLost - audioBeforePacketsSentLost;
        int audioPacketCnt = aSndPkt - audioBeforePacketsSent;
        float audioFractionLost = 0;
        if (audioPacketCnt != 0) {
            audioFractionLost = ( ((float)audioLoss / (float)audioPacketCnt) *255);
        }
        reportData.setLocalAudioFractionLost((int)audioFractionLost);

        videoLoss = vRcvPktLost - videoBeforePacketsReceivedLost;
        videoPacketCnt = vRcvPkt - videoBeforePacketsReceived;

        videoFractionLost = 0;
        if (videoPacketCnt != 0) {
            videoFractionLost = ( ((float)videoLoss / (float)videoPacketCnt) *255);
        }
        reportData.setRemoteVideoFractionLost((int)videoFractionLost);

        audioLoss = aRcvPktLost - audioBeforePacketsReceivedLost;
        audioPacketCnt = aRcvPkt - audioBeforePacketsReceived;
        audioFractionLost = 0;
        if (audioPacketCnt != 0) {
            audioFractionLost = ( ((float)audioLoss / (float)audioPacketCnt) *255);
        }
        reportData.setRemoteAudioFractionLost((int)audioFractionLost);

        // The baselines are updated only after all four deltas are computed, so each delta
        // compares against the previous callback.
        videoBeforePacketsSent = vSndPkt;
        videoBeforePacketsSentLost = vSndPktLost;
        audioBeforePacketsSent = aSndPkt;
        audioBeforePacketsSentLost = aSndPktLost;

        videoBeforePacketsReceived = vRcvPkt;
        videoBeforePacketsReceivedLost = vRcvPktLost;
        audioBeforePacketsReceived = aRcvPkt;
        audioBeforePacketsReceivedLost = aRcvPktLost;

        // The observer receives the shared reportData instance, not a copy.
        if (ctx.getObserver() != null) {
            ctx.getObserver().onStatReport(reportData);
        }

        if (ctx.getObserver() != null && ctx.getWebSocketClient() != null && ctx.getWebSocketClient().isEnabled()) {
            // The upload runs later through TaskSynchronizer.post, so the StatResult is built from
            // reportData as it is when the task runs. Building it also rewrites the report's loss
            // fields through the rating getters.
            TaskSynchronizer.post(() -> {
                StatResult statResult = new StatResult(reportData);
                String msg = new Gson().toJson(statResult,StatResult.class);

                // Each field is sent as the string of its JSON value, so 6 becomes "6" and the
                // string host stays "host".
                JsonObject respObj = (JsonObject) new JsonParser().parse(msg);
                JsonObject sendObj = new JsonObject();
                for(Map.Entry<String,JsonElement> entry : respObj.entrySet()) {
                    sendObj.addProperty(entry.getKey(), entry.getValue().getAsString());
                }
                // Channel and config identifiers are added after the stat fields, so they sit
                // alongside the stringified values in one flat object.
                sendObj.addProperty("msType", ctx.getChannel().getMsType());
                sendObj.addProperty("chType", ctx.getChannel().getType().getType());
                sendObj.addProperty("chId", ctx.getChannel().getId());
                sendObj.addProperty("svcId", ctx.getConfig().getServiceId());
                sendObj.addProperty("pId", ctx.getConfig().getToken());
                restServiceHandler.sendLog("health", sendObj);

            });
        }
    }

    /**
     * Before startReport this returns a new empty report on each call, and that report is not
     * stored.
     */
    public RemonStatReport getReportData() {
        if (reportData != null) {
            return  reportData;
        }

        return new RemonStatReport(ctx);
    }
}
