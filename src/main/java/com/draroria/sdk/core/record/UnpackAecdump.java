/*
 * Unpacks an audio-processing debug dump into a 16 kHz, 16-bit WAV file. The dump is read as
 * length-prefixed protobuf events from external storage. Sample rates and channel counts come from
 * INIT events. Output data from STREAM events and data from REVERSE_STREAM events fill two
 * separate buffers. The two buffers are then mixed into MIX_StreamBytes, resampled, and written
 * with a WAV header. Each step reads what the previous step left in MIX_StreamBytes. The listener
 * receives UNPACK_DONE, MIXING_DONE, RESAMPLING_DONE and WRITE_DONE in that order.
 */
package com.draroria.sdk.core.record;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import webrtc.audioproc.Debug;

public class UnpackAecdump {
    public interface OnRecordAudioStatusListener{
        void onStateChange(String state);
    }
    /**
     * These strings are the only values passed to the listener.
     */
    public static final String UNPACK_DONE = "UNPACK_DONE";
    public static final String MIXING_DONE = "MIXING_DONE";
    public static final String RESAMPLING_DONE = "RESAMPLING_DONE";
    public static final String WRITE_DONE = "WRITE_DONE";

    private static String TAG="UnpackAecdump";
    private int STREAM_samplingrate;
    private int REVERSE_samplingrate;

    public int STREAM_numChannels;
    public int REVERSE_numChannels;
    /**
     * Used both as the resampler bit depth and in the WAV header; the mixing step assumes 2-byte
     * samples as well.
     */
    private static int WAV_BIT_WIDTH = 16;
    private static int MIX_SAMPLINGRATE = 16000;
    /**
     * Reused as the 4-byte length prefix of every event.
     */
    public byte[] frameLengthBytes= new byte[4];
    public String filename;
    public InputStream in;

    public ByteArrayOutputStream STREAM_inputStreamBytes = new ByteArrayOutputStream();

    public ByteArrayOutputStream REVERSE_inputStreamBytes = new ByteArrayOutputStream();

    public int STREAM_frameCount=0;
    public int REVERSE_frameCount=0;

    private OnRecordAudioStatusListener onRecordAudioStatusListener;
    private String sourcePath = "";
    private String resultPath = "";
    private ByteArrayOutputStream MIX_StreamBytes = new ByteArrayOutputStream();

    public void start(String source, String result, OnRecordAudioStatusListener listener) throws IOException {
        this.sourcePath = source;
        this.resultPath = result;
        filename = Environment.getExternalStorageDirectory().getPath() + File.separator + sourcePath;
        in= new FileInputStream(filename);
        try {
            // Each event begins with a 4-byte little-endian length, followed by that many bytes of
            // serialized Debug.Event.
            while((in.read(frameLengthBytes)) > 0){
                int frameLength = byteToInteger(frameLengthBytes);
                // Rejects negative lengths, which come from a high byte of 0x80 or more, and
                // lengths beyond the bytes still available. This check runs before the event array
                // is allocated.
                if(frameLength < 0 || frameLength > in.available()){
                    throw new IOException("Invalid frame length: " + frameLength);
                }
                byte[] eventBytes = new byte[frameLength];
                in.read(eventBytes);
                Debug.Event event = Debug.Event.parseFrom(eventBytes);
                // The config is read but not stored.
                if(event.getType() == Debug.Event.Type.CONFIG){
                    event.getConfig();
                }else if(event.getType() == Debug.Event.Type.INIT){
                    System.out.println("INIT");
                    Debug.Init init = event.getInit();
                    // Only the stream rate is used later, as the resampling source rate.
                    STREAM_samplingrate = init.getSampleRate();
                    STREAM_numChannels = init.getNumInputChannels();
                    REVERSE_samplingrate = init.getReverseSampleRate();
                    REVERSE_numChannels = init.getNumReverseOutputChannels();

                }else if(event.getType() == Debug.Event.Type.STREAM){
                    // The counter counts every STREAM event, including events that carry no output
                    // data.
                    STREAM_frameCount++;
                    Debug.Stream stream = event.getStream();
                    if(stream.hasOutputData()){
                        STREAM_inputStreamBytes.write(stream.getOutputData().toByteArray());
                    }else if(stream.getOutputChannelCount() > 0){
                        Log.d(TAG,"stream.getOutputChannelCount() > 0");
                    }
                }else if(event.getType() == Debug.Event.Type.REVERSE_STREAM){
                    REVERSE_frameCount++;
                    Debug.ReverseStream stream = event.getReverseStream();
                    if(stream.hasData()) {
                        REVERSE_inputStreamBytes.write(stream.getData().toByteArray());
                    }else if(stream.getChannelCount() > 0){
                        Log.d(TAG,"stream.getChannelCount() > 0");
                    }
                }else{
                    Log.d(TAG,"unknown type");
                }
            }
            listener.onStateChange(UNPACK_DONE);
            mixing();
            listener.onStateChange(MIXING_DONE);
            reSampling();
            listener.onStateChange(RESAMPLING_DONE);
            // The channel count in the header comes from INIT. The data length is the resampled
            // buffer size.
            writeWav(MIX_StreamBytes, MIX_SAMPLINGRATE, STREAM_numChannels, MIX_StreamBytes.size());
            listener.onStateChange(WRITE_DONE);
        } finally {
            in.close();
        }
    }

    /**
     * If either buffer is empty, the method returns and MIX_StreamBytes stays as it was.
     */
    private void mixing() throws IOException {
        if(STREAM_inputStreamBytes.size() ==0){
            return;
        }
        if(REVERSE_inputStreamBytes.size() ==0){
            return;
        }

        // Only the overlap is mixed. For example, with 3200 stream bytes and 2400 reverse bytes,
        // 2400 bytes (1200 samples) are mixed, and the remaining 800 stream bytes are dropped.
        int size = Math.min(STREAM_inputStreamBytes.size(), REVERSE_inputStreamBytes.size());
        byte[] src = STREAM_inputStreamBytes.toByteArray(); // local voice (-> Player Sound  + Voice)
        byte[] sub = REVERSE_inputStreamBytes.toByteArray(); // audio stream
        byte[] dest = new byte[size];

        for(int i = 0; i < size; i=i+2){
            // Each little-endian 16-bit pair is scaled to the range -1 up to just under 1.
            float srcSample = byteToShort(new byte[]{src[i], src[i+1]}) / 32768.0f;
            float subSample = byteToShort(new byte[] {sub[i], sub[i+1]}) / 32768.0f ;
            // The sum is scaled back and reduced by 0.8 to limit clipping. For example, 10000 +
            // 5000 gives 12000, while 20000 + 25000 gives 36000, which is clamped to 32767.
            float mixValue = (srcSample + subSample) * 32768.0f * 0.8f ;
            // The clamp is symmetric, so -32768 is never produced.
            if(mixValue>32767.0f) mixValue =32767.0f;
            if(mixValue<-32767.0f) mixValue = -32767.0f;
            short mixShort = (short) mixValue;
            dest[i] = (byte) (mixShort & 0xFF);
            dest[i + 1] = (byte) ((mixShort >> 8) & 0xFF);
        }

        MIX_StreamBytes.write(dest);
    }

    /**
     * Converts from the INIT stream rate to 16000 Hz. reset followed by write replaces the mixed
     * bytes with the resampled ones.
     */
    private void reSampling() throws IOException {
        Resampler resampler = new Resampler();
        byte[] resampledData = resampler.reSample(MIX_StreamBytes.toByteArray(), WAV_BIT_WIDTH, STREAM_samplingrate, MIX_SAMPLINGRATE);
        MIX_StreamBytes.reset();
        MIX_StreamBytes.write(resampledData);
    }

    /**
     * An empty buffer creates no file. After writing, the buffer is reset.
     */
    private void writeWav(ByteArrayOutputStream bytes, long sampleRate, int channel, long length) throws IOException {
        if(bytes.size() == 0){
            return;
        }
        // The result path is relative to the external storage root, the same as the source path.
        String savedFileName = Environment.getExternalStorageDirectory().getPath() + File.separator + resultPath;
        FileOutputStream outputStream = new FileOutputStream(savedFileName);
        try {
            writeWaveFileHeader(outputStream,sampleRate, channel,length);
            outputStream.write(bytes.toByteArray());
        } finally {
            outputStream.close();
        }
        bytes.reset();
    }

    private void writeWaveFileHeader(FileOutputStream outputStream, long sampleRate, int channel, long length) throws IOException {
        // For example, 16000 Hz, 16 bits and 1 channel give 16000*16*1/8 = 32000 bytes per second.
        long byteRate = sampleRate * WAV_BIT_WIDTH * channel /8 ;
        long totalAudioLen = length;
        // The header is 44 bytes. The RIFF size excludes the first 8 bytes (the "RIFF" id and the
        // size field), so it equals data length plus 36.
        long totalDataLen = totalAudioLen + 36;

        // Multi-byte fields are little-endian, and only the low 32 bits of each length are
        // written. The channel count takes a single byte.
        byte[] header = new byte[] {
                'R','I','F','F',                                // RIFF
                (byte) (totalDataLen & 0xff),                     // chunkSize
                (byte) ((totalDataLen >> 8) & 0xff),
                (byte) ((totalDataLen >> 16) & 0xff),
                (byte) ((totalDataLen >> 24)& 0xff),
                'W','A','V','E',                                // WAVE
                'f','m','t',' ',                                // fmt
                (byte)16,0,0,0,                                 // chunk 크기
                1, 0,                                           // format code (1: pcm)
                (byte)channel, 0,                     // 채널 개수 (1: mono, 2: stereo)
                (byte) (sampleRate & 0xff),                   // sample rate
                (byte) ((sampleRate >> 8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff),
                (byte) ((sampleRate >> 24)& 0xff),
                (byte) (byteRate & 0xff),                     // byte rate
                (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24)& 0xff),
                (byte)(channel * WAV_BIT_WIDTH / 8),0,          // blockAlign
                (byte)WAV_BIT_WIDTH, 0,                     // bit resolution (8: 8 bit)
                'd','a','t','a',                                // data
                (byte) (totalAudioLen & 0xff),                // data chunk size
                (byte) ((totalAudioLen >> 8) & 0xff),
                (byte) ((totalAudioLen >> 16) & 0xff),
                (byte) ((totalAudioLen >> 24)& 0xff)
        };

        outputStream.write(header,0,header.length);
    }

    /**
     * Assembles four bytes least significant first. For example, 0x10, 0, 0, 0 gives 16.
     */
    public int byteToInteger(byte[] bytes)
    {
        return (bytes[0] & 0xFF)
                | ((bytes[1] & 0xFF) << 8)
                | ((bytes[2] & 0xFF) << 16)
                | ((bytes[3] & 0xFF) << 24);
    }

    /**
     * The low byte comes first and the high byte supplies the sign. For example, 0xFF, 0xFF gives
     * -1.
     */
    public static short byteToShort(byte b[]) {
        short s = 0;
        short s0 = (short) (b[0] & 0xff);// 최low자리
        short s1 = (short) (b[1] & 0xff);
        s1 <<= 8;
        s = (short) (s0 | s1);
        return s;
    }

    /**
     * Writes the low byte into result[0] and the high byte into result[1], so result needs at
     * least two elements.
     */
    public static void shortToByte(short data, byte[] result) {
        result[0] = (byte)(data & 0xFF);
        result[1] = (byte)((data >> 8) & 0xFF);
    }

}
