/*
 * Checks LinearInterpolation's resampling of short arrays between sample rates, upward and
 * downward.
 */
package com.draroria.sdk.core.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinearInterpolationTest {
    private final LinearInterpolation interpolation = new LinearInterpolation();

    @Test
    public void upsamplingDrawsLinesBetweenSamplesAndHoldsTheLast() {
        // 8000 to 16000 doubles the length: 4 samples become 8, midpoints are averaged and the
        // last sample is repeated.
        assertArrayEquals(new short[] {0, 50, 100, 150, 200, 250, 300, 300},
                interpolation.interpolate(8000, 16000, new short[] {0, 100, 200, 300}));
    }

    @Test
    public void downsamplingKeepsSamplesAtTheRatioAndScalesLongInputs() {
        // 48000 to 16000 keeps every third sample: indices 0, 3 and 6 give 0, -3 and 6.
        assertArrayEquals(new short[] {0, -3, 6},
                interpolation.interpolate(48000, 16000, new short[] {0, 1, 2, -3, 4, 5, 6, 7, 8}));
        // 480000 * 16000 does not fit in an int.
        assertEquals(160000, interpolation.interpolate(48000, 16000, new short[480000]).length);
    }
}
