package com.cyvarel.tools.agc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import soundcard.StandInSoundCard;

/**
 * Tests of AGC on 16-bit little-endian byte buffers.
 */
public class AGCTest {

    /**
     * Speech-like chunk: a tone of the given amplitude, 800 samples long.
     */
    static byte[] speech(final int amplitude) {
        final byte[] chunk = new byte[1600];
        for (int i = 0; i < 800; i++)
            setSample(chunk, i, (int) (amplitude * Math.sin(i * 0.3)));
        return chunk;
    }

    /**
     * Chunk of 800 samples clipped at full scale.
     */
    static byte[] clipped() {
        final byte[] chunk = new byte[1600];
        for (int i = 0; i < 800; i++)
            setSample(chunk, i, 32767);
        return chunk;
    }

    /**
     * Read sample i of a 16-bit little-endian buffer.
     */
    static int sample(final byte[] buffer, final int i) {
        return (buffer[2 * i] & 0xFF) | (buffer[2 * i + 1] << 8);
    }

    /**
     * Write sample i of a 16-bit little-endian buffer.
     */
    static void setSample(final byte[] buffer, final int i, final int value) {
        buffer[2 * i] = (byte) value;
        buffer[2 * i + 1] = (byte) (value >> 8);
    }

    /**
     * AGC on the given stand-in sound card.
     */
    static AGC agc(final StandInSoundCard soundCard) {
        final AGC agc = new AGC();
        agc.setAudioDevice(soundCard);
        return agc;
    }

    /**
     * Quiet speech raises the volume and is scaled up, clipped speech lowers both, mute is lifted to 10.
     */
    @Test
    public void levelsQuietAndClippedSpeechAndUnmutes() throws Exception {
        final StandInSoundCard soundCard = new StandInSoundCard(50);
        final AGC agc = agc(soundCard);
        final byte[] first = speech(1000);
        agc.processAGC(first, 0, first.length);
        assertTrue(soundCard.getCaptureVolume() > 50);
        assertArrayEquals(speech(1000), first);
        final byte[] second = speech(1000);
        agc.processAGC(second, 0, second.length);
        assertTrue(Math.abs(sample(second, 5)) > 2 * Math.abs(sample(speech(1000), 5)));

        final int volume = soundCard.getCaptureVolume();
        final byte[] loud = clipped();
        agc.processAGC(loud, 0, loud.length);
        assertTrue(soundCard.getCaptureVolume() < volume);
        assertTrue(sample(loud, 0) < 20000 && sample(loud, 0) > 0);

        final StandInSoundCard muted = new StandInSoundCard(0);
        final byte[] chunk = speech(1000);
        agc(muted).processAGC(chunk, 0, chunk.length);
        assertEquals(10, muted.getCaptureVolume());
        assertArrayEquals(speech(1000), chunk);
    }

    /**
     * With processAudio off the volume moves and the samples stay.
     */
    @Test
    public void withoutProcessAudioOnlyTheVolumeMoves() throws Exception {
        final StandInSoundCard soundCard = new StandInSoundCard(50);
        final AGC agc = agc(soundCard);
        agc.setProcessAudio(false);
        final byte[] chunk = speech(1000);
        for (int i = 0; i < 3; i++)
            agc.processAGC(chunk, 0, chunk.length);
        assertEquals(100, soundCard.getCaptureVolume());
        assertArrayEquals(speech(1000), chunk);
    }

    /**
     * Progressive gain ramps from 1.0 towards the full gain where the volume changed.
     */
    @Test
    public void progressiveGainRampsWhereTheVolumeChanged() throws Exception {
        final AGC agc = agc(new StandInSoundCard(50));
        agc.setProgressive(true);
        final byte[] chunk = clipped();
        agc.processAGC(chunk, 0, chunk.length);
        assertEquals(32767, sample(chunk, 0));
        for (int i = 1; i < 800; i++)
            assertTrue(sample(chunk, i) <= sample(chunk, i - 1));
        assertEquals(32767 * 0.4, sample(chunk, 799), 100);
    }

    /**
     * At volume 100 the boost is in software only, capped at maxSwAmp times.
     */
    @Test
    public void softwareBoostAtFullVolumeIsCappedAtMaxSwAmp() throws Exception {
        final StandInSoundCard soundCard = new StandInSoundCard(100);
        final AGC agc = agc(soundCard);
        agc.setMaxSwAmp(2);
        agc.processAGC(speech(1000), 0, 1600);
        final byte[] chunk = speech(1000);
        agc.processAGC(chunk, 0, chunk.length);
        assertEquals(100, soundCard.getCaptureVolume());
        for (int i = 0; i < 800; i++)
            assertEquals(2 * sample(speech(1000), i), sample(chunk, i));
    }

    /**
     * After reset the same chunk gives what a fresh AGC gives.
     */
    @Test
    public void resetStartsAfresh() throws Exception {
        final AGC agc = agc(new StandInSoundCard(50));
        agc.processAGC(speech(1000), 0, 1600);
        agc.processAGC(clipped(), 0, 1600);
        agc.reset();
        final StandInSoundCard soundCard = new StandInSoundCard(50);
        agc.setAudioDevice(soundCard);
        final byte[] chunk = speech(1000);
        agc.processAGC(chunk, 0, chunk.length);
        agc.processAGC(chunk, 0, chunk.length);

        final StandInSoundCard freshCard = new StandInSoundCard(50);
        final AGC fresh = agc(freshCard);
        final byte[] freshChunk = speech(1000);
        fresh.processAGC(freshChunk, 0, freshChunk.length);
        fresh.processAGC(freshChunk, 0, freshChunk.length);
        assertEquals(freshCard.getCaptureVolume(), soundCard.getCaptureVolume());
        assertArrayEquals(freshChunk, chunk);
    }

    /**
     * A lone loud spike among quiet speech is not scaled past full scale.
     */
    @Test
    public void loneSpikeStaysUnderFullScale() throws Exception {
        final AGC agc = agc(new StandInSoundCard(50));
        for (int n = 0; n < 4; n++) {
            final byte[] chunk = speech(1000);
            setSample(chunk, 400, 16000);
            agc.processAGC(chunk, 0, chunk.length);
            assertTrue(sample(chunk, 400) > 0);
        }
    }
}
