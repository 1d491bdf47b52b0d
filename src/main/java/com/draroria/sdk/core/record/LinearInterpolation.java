package com.draroria.sdk.core.record;

/**
 * Changes the sample rate of 16-bit PCM by drawing a straight line between neighbouring samples.
 */
public class LinearInterpolation {

    /**
     * Returns samples.length * targetRate / originalRate samples. Output sample i lies at
     * i * originalRate / targetRate in the input and takes its value from the two input samples
     * around that point; the last input sample stands for any point past the end.
     */
    public short[] interpolate(int originalRate, int targetRate, short[] samples) {
        int length = (int) ((long) samples.length * targetRate / originalRate);
        short[] result = new short[length];
        double step = (double) originalRate / targetRate;
        for (int i = 0; i < length; i++) {
            double position = i * step;
            int index = (int) position;
            int next = Math.min(index + 1, samples.length - 1);
            result[i] = (short) Math.round(samples[index] + (samples[next] - samples[index]) * (position - index));
        }
        return result;
    }
}
