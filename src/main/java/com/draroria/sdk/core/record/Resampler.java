package com.draroria.sdk.core.record;

public class Resampler {

    public byte[] reSample(byte[] src, int bitDepth, int originalRate, int targetRate) {

        byte[] targetPCMArray;

        // Reads little-endian samples of bitDepth/8 bytes each; trailing bytes that do not fill a
        // whole sample are dropped.
        short[] sData = new short[src.length / (bitDepth/8)];
        int idx = 0;
        for(int i =0; i<sData.length; i++){
            short buf= 0;
            for(int j =0; j<bitDepth/8; j++){
                buf= (short) ((buf) | (src[idx]& 0x00ff)<<(8*j));
                idx++;
            }

            sData[i]=buf;
        }

        sData = new LinearInterpolation().interpolate(originalRate , targetRate , sData);
        int length = sData.length;
        // Output is one byte per sample for 8-bit depth, otherwise two little-endian bytes per
        // sample.
        if(bitDepth / 8 == 1){

            targetPCMArray = new byte[length];
            for (int i = 0; i < length; i++) {
                targetPCMArray[i] = (byte)sData[i];
            }

        }else{

            targetPCMArray = new byte[length*2];
            for (int i = 0; i < sData.length; i++) {
                targetPCMArray[2 * i] = (byte) (sData[i] & 0x00FF);
                targetPCMArray[2 * i + 1] = (byte) ((sData[i] >> 8) & 0x00FF);
            }

        }

        return targetPCMArray;

    }

}
