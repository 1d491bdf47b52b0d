/*
 * Checks how Config takes its settings from a JSON string and from SharedPreferences. The JSON
 * test sets known keys, adds an unknown one, then feeds malformed and wrongly typed strings and
 * checks the earlier values hold. The preferences test stores text values such as "1280 x 720" and
 * shows how they are parsed into numbers, which settings take fallbacks when absent, and what an
 * unparseable resolution yields.
 */
package com.draroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void jsonStringAppliesTheKnownKeysAndIgnoresBadJson() {
        Config config = new Config();
        // The unknown "other" key is ignored without affecting the known ones.
        config.setConfig("{\"token\":\"t1\",\"disableHwAec\":false,\"audioCodec\":\"ISAC\",\"videoCodec\":\"VP9\",\"other\":1}");
        assertEquals("t1", config.getToken());
        assertFalse(config.isDisableBuiltInAEC());
        assertEquals("ISAC", config.getAudioCodec());
        assertEquals("VP9", config.getVideoCodec());

        // Malformed JSON must not throw.
        config.setConfig("{not json");
        config.setConfig("{\"token\":\"t2\",\"disableHwAec\":\"maybe\",\"videoCodec\":\"H264\"}");
        // With disableHwAec not a boolean, the H264 in the same string is not applied and VP9
        // stays.
        assertEquals("VP9", config.getVideoCodec());
    }

    @Test
    public void preferencesApplyWithTheirFallbacks() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("remon", Context.MODE_PRIVATE);
        // Resolution and fps are stored as "width x height" text; the fps entry yields 15 from "15
        // x 15".
        prefs.edit().putString("resolution_preference", "1280 x 720").putString("fps_preference", "15 x 15")
                .putString("startvideobitratevalue_preference", "900").putBoolean("aecdump_preference", true)
                .putString("speakerphone_preference", "on").commit();
        Config config = new Config();
        config.setConfig(prefs);
        assertEquals(1280, config.getVideoWidth());
        assertEquals(720, config.getVideoHeight());
        assertEquals(15, config.getVideoFps());
        assertEquals(900, config.getStartVideoBitrate());
        // No audio bitrate was stored, so 32 is the fallback; VP8 and camera2 are likewise applied
        // without a stored value.
        assertEquals(32, config.getAudioStartBitrate());
        assertEquals("VP8", config.getVideoCodec());
        assertEquals("on", config.getSpeakerPhone());
        assertTrue(config.isAecDump());
        assertTrue(config.isCamera2());

        // Text that is not numbers gives width and height 0, while fps still reads 15 with
        // "Default".
        prefs.edit().putString("resolution_preference", "wide x tall").putString("fps_preference", "Default").commit();
        config.setConfig(prefs);
        assertEquals(0, config.getVideoWidth());
        assertEquals(0, config.getVideoHeight());
        assertEquals(15, config.getVideoFps());
    }
}
