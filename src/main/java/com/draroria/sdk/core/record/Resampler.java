/*
 * Converts little-endian PCM bytes to a different sample rate. Bytes are packed into shorts, the
 * short array is rate-converted by LinearInterpolation, and the result is written back as bytes at
 * the same bit depth.
 */
package com.draroria.sdk.core.record;

public class Resampler {

    public byte[] reSample(byte[] src, int bitDepth, int originalRate, int targetRate) {

        byte[] targetPCMArray;

        // One short is made per bitDepth/8 bytes; any bytes left over at the end are ignored.
        short[] samples = new short[src.length / (bitDepth/8)];
        int idx = 0;
        for(int i =0; i<samples.length; i++){
            short sample= 0;
            for(int j =0; j<bitDepth/8; j++){
                // Byte j is shifted left by 8*j, so the pair 0x34, 0x12 gives 0x1234.
                sample= (short) ((sample) | (src[idx]& 0x00ff)<<(8*j));
                idx++;
            }

            samples[i]=sample;
        }

        samples = new LinearInterpolation().interpolate(originalRate , targetRate , samples);
        int length = samples.length;
        if(bitDepth / 8 == 1){

            targetPCMArray = new byte[length];
            for (int i = 0; i < length; i++) {
                targetPCMArray[i] = (byte)samples[i];
            }

        }else{

            // Two bytes per sample are written, low byte first, matching the input byte order.
            targetPCMArray = new byte[length*2];
            for (int i = 0; i < samples.length; i++) {
                targetPCMArray[2 * i] = (byte) (samples[i] & 0x00FF);
                targetPCMArray[2 * i + 1] = (byte) ((samples[i] >> 8) & 0x00FF);
            }

        }

        return targetPCMArray;

    }

}
