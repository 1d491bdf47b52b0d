/*
 * Builds aecdump files in memory from protobuf Debug events, each one after a 4-byte little-endian
 * length, and saves them under Robolectric's external storage. UnpackAecdump turns each file into
 * a WAV that the tests read back. unpack writes an INIT event with 48 kHz mono near-end and
 * far-end rates, then two pairs of STREAM and REVERSE_STREAM events, each pair 10 ms of constant
 * audio, and collects the states the unpacker reports. The tests check the order of those states,
 * the WAV header, the mixed sample values, clamping, and the IOException for a length that runs
 * past the data.
 */
package com.draroria.sdk.core.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webrtc.audioproc.Debug;

@RunWith(RobolectricTestRunner.class)
public class UnpackAecdumpTest {

    /** Ten milliseconds of 48 kHz mono audio, every sample the same. */
    private static ByteString frame(short value) {
        // 960 bytes are 480 16-bit samples, which is 10 ms at 48 kHz mono.
        ByteBuffer buffer = ByteBuffer.allocate(960).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            buffer.putShort(value);
        }
        return ByteString.copyFrom(buffer.array());
    }

    private static void write(ByteArrayOutputStream dump, int length, byte[] event) throws IOException {
        // The length comes in separately from the event bytes, so a test can write a prefix that
        // doesn't match the data.
        dump.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(length).array());
        dump.write(event);
    }

    private static void write(ByteArrayOutputStream dump, Debug.Event event) throws IOException {
        write(dump, event.getSerializedSize(), event.toByteArray());
    }

    private static File save(String name, ByteArrayOutputStream dump) throws IOException {
        // start resolves its relative names under this same external storage folder, so the dump
        // is saved there.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // The dump subfolder has to exist before the file can be opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            dump.writeTo(out);
        }
        return file;
    }

    /** Unpacks a dump of 20 ms of constant near-end and far-end audio, with its states, to a WAV. */
    private static ByteBuffer unpack(short near, short far, List<String> states) throws IOException {
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        write(dump, Debug.Event.newBuilder().setType(Debug.Event.Type.INIT).setInit(Debug.Init.newBuilder()
                .setSampleRate(48000).setNumInputChannels(1).setReverseSampleRate(48000).setNumReverseOutputChannels(1)).build());
        for (int i = 0; i < 2; i++) {
            write(dump, Debug.Event.newBuilder().setType(Debug.Event.Type.STREAM)
                    .setStream(Debug.Stream.newBuilder().setOutputData(frame(near))).build());
            write(dump, Debug.Event.newBuilder().setType(Debug.Event.Type.REVERSE_STREAM)
                    .setReverseStream(Debug.ReverseStream.newBuilder().setData(frame(far))).build());
        }
        save("dump/audio.aecdump", dump);
        // states::add collects each state the unpacker reports, in order.
        new UnpackAecdump().start("dump/audio.aecdump", "dump/audio.wav", states::add);
        // WAV fields are little-endian, so the buffer reads them in that order.
        return ByteBuffer.wrap(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "dump/audio.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void dumpBecomesSixteenKilohertzWav() throws IOException {
        List<String> states = new ArrayList<>();

        ByteBuffer wav = unpack((short) 1000, (short) 2000, states);

        // Unpacking, mixing, resampling and writing each report once, in that order.
        assertEquals(Arrays.asList(UnpackAecdump.UNPACK_DONE, UnpackAecdump.MIXING_DONE,
                UnpackAecdump.RESAMPLING_DONE, UnpackAecdump.WRITE_DONE), states);
        // 20 ms mixed at 48 kHz is 960 samples, 320 at 16 kHz: 640 data bytes after the 44-byte header.
        assertEquals(44 + 640, wav.capacity());
        byte[] tag = new byte[4];
        wav.get(tag);
        assertArrayEquals("RIFF".getBytes(), tag);
        // The RIFF size field counts the 640 data bytes plus the 36 header bytes after it: 676.
        assertEquals(640 + 36, wav.getInt(4));
        // Offsets 22, 24, 28 and 34 hold channels, sample rate, byte rate (16000 × 2) and bits per
        // sample; offset 40 holds the data size.
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(32000, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        assertEquals(640, wav.getInt(40));
        // (1000 + 2000) * 0.8
        assertEquals(2400, wav.getShort(44));
        // The last sample, at byte 44 + 638, equals the first, so every sample in the file carries
        // the same mix.
        assertEquals(2400, wav.getShort(44 + 638));
    }

    @Test
    public void loudSumsClampToTheShortRange() throws IOException {
        // (30000 + 30000) * 0.8 is past the largest short; so is its negative past the smallest.
        assertEquals(32767, unpack((short) 30000, (short) 30000, new ArrayList<>()).getShort(44));
        // The negative sum clamps to -32767 in the output.
        assertEquals(-32767, unpack((short) -30000, (short) -30000, new ArrayList<>()).getShort(44));
    }

    @Test(expected = IOException.class)
    public void corruptFrameLengthThrows() throws IOException {
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        // The prefix claims 1000 bytes while only 10 follow, so start must throw IOException.
        write(dump, 1000, new byte[10]);
        save("dump/corrupt.aecdump", dump);
        new UnpackAecdump().start("dump/corrupt.aecdump", "dump/corrupt.wav", state -> { });
    }
}
