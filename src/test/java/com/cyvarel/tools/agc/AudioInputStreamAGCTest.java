package com.cyvarel.tools.agc;

import static com.cyvarel.tools.agc.AGCTest.agc;
import static com.cyvarel.tools.agc.AGCTest.sample;
import static com.cyvarel.tools.agc.AGCTest.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Test;

import soundcard.StandInSoundCard;

/**
 * Tests of AGC run on Java Sound streams.
 */
public class AudioInputStreamAGCTest {

    /**
     * Stream of three quiet speech-like chunks, 16 kHz mono 16-bit little-endian PCM.
     */
    static AudioInputStream recording() {
        final byte[] bytes = new byte[4800];
        for (int i = 0; i < 3; i++)
            System.arraycopy(speech(1000), 0, bytes, i * 1600, 1600);
        // The frame length 2400 is 4800 bytes over 2 bytes per mono 16-bit frame, so the stream
        // runs out after exactly three 1600-byte reads.
        return new AudioInputStream(new ByteArrayInputStream(bytes),
                new AudioFormat(16000, 16, 1, true, false), 2400);
    }

    /**
     * Reading hands back levelled bytes, then -1 at the end.
     */
    @Test
    public void readsLevelledBytesThenEnd() throws Exception {
        final AudioInputStreamAGC stream = new AudioInputStreamAGC(agc(new StandInSoundCard(50)), recording());
        final byte[] chunk = new byte[1600];
        assertEquals(1600, stream.read(chunk, 0, 1600));
        assertEquals(1600, stream.read(chunk, 0, 1600));
        // Scaling shows on the second chunk, since AGCTest shows the first chunk is handed back
        // unchanged.
        assertTrue(Math.abs(sample(chunk, 5)) > 2 * Math.abs(sample(speech(1000), 5)));
        assertEquals(1600, stream.read(chunk, 0, 1600));
        assertEquals(-1, stream.read(chunk, 0, 1600));
    }

    /**
     * Through the capture line, the volume that AGC raises reaches the samples read after it.
     */
    @Test
    public void captureLineRecordsAtTheRaisedVolume() throws Exception {
        final StandInSoundCard soundCard = new StandInSoundCard(50);
        final AGC agc = agc(soundCard);
        agc.setProcessAudio(false);
        final AudioInputStreamAGC stream = new AudioInputStreamAGC(agc, soundCard.getCaptureLine(recording()));
        final byte[] chunk = new byte[1600];
        stream.read(chunk, 0, 1600);
        // The capture line scales by volume/100 as it reads, so at volume 50 sample 5 comes back
        // halved, and with processAudio off AGC leaves it so.
        assertEquals(sample(speech(1000), 5) / 2, sample(chunk, 5));
        stream.read(chunk, 0, 1600);
        // By the second read the volume has reached 100, so that chunk is recorded unscaled.
        assertEquals(100, soundCard.getCaptureVolume());
        assertEquals(sample(speech(1000), 5), sample(chunk, 5));
    }

    /**
     * A device failure comes out of read wrapped, and prints its passed exception after itself.
     */
    @Test
    public void deviceFailureComesOutOfRead() throws Exception {
        final AudioDeviceException failure = new AudioDeviceException("unplugged", new IOException("gone"));
        // Every getCaptureVolume call throws, so the first read fails inside processAGC.
        final AGC agc = agc(new StandInSoundCard(50) {
            @Override
            public int getCaptureVolume() throws AudioDeviceException {
                throw failure;
            }
        });
        try {
            new AudioInputStreamAGC(agc, recording()).read(new byte[1600], 0, 1600);
            fail();
        } catch (RuntimeException e) {
            assertEquals("processAGC() failed.", e.getMessage());
            // The device exception travels as the cause of the RuntimeException that read throws.
            assertSame(failure, e.getCause());
        }
        final StringWriter trace = new StringWriter();
        failure.printStackTrace(new PrintWriter(trace));
        final String printed = trace.toString();
        // The cause's message "gone" must print after the exception's own message "unplugged".
        assertTrue(printed.indexOf("gone") > printed.indexOf("unplugged"));
    }
}
