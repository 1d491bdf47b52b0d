/*
 * Checks RemonStatReport.getHealthRating on reports built from a default Config that is set only
 * to an audio or a video call. The rating is the worse of the loss and RTT ratings, shown here as
 * "level value".
 */
package com.draroria.sdk.stat;

import static org.junit.Assert.assertEquals;

import com.draroria.sdk.Config;
import com.draroria.sdk.RemonContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The health rating against the context's default loss tables.
 */
@RunWith(RobolectricTestRunner.class)
public class RemonStatReportTest {
    private static RemonStatReport report(boolean videoCall) {
        Config config = new Config();
        config.setVideoCall(videoCall);
        return new RemonStatReport(new RemonContext(RuntimeEnvironment.getApplication(), config));
    }

    private static String health(RemonStatReport report) {
        RatingValue rating = report.getHealthRating();
        return rating.getLevel() + " " + rating.getValue();
    }

    @Test
    public void theWorseOfLossAndRttRatesAnAudioCall() {
        RemonStatReport report = report(false);
        report.setLocalAudioFractionLost(60);
        // Video loss doesn't count in an audio call.
        report.setRemoteVideoFractionLost(200);
        report.setRtt(850);
        // RTT 850 rates level 4, which is worse than the level 3 for a loss of 60, so the RTT
        // level and value are given.
        assertEquals("4 850", health(report));
        report.setRtt(100);
        // With RTT 100 the loss of 60 is now the worse rating and is the one reported.
        assertEquals("3 60", health(report));
        // On a tie the RTT rating is given.
        report.setRtt(600);
        assertEquals("3 600", health(report));
    }

    @Test
    public void aVideoCallWithoutRemoteFramesRatesWorst() {
        RemonStatReport report = report(true);
        report.setRemoteVideoFractionLost(45);
        // Without a remote frame rate set, the rating is the worst level, 5, with value 0,
        // whatever the loss of 45.
        assertEquals("5 0", health(report));
        report.setRemoteFrameRate(30);
        assertEquals("2 45", health(report));
    }
}
