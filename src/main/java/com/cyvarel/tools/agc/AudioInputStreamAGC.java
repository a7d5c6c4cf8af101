/*
 * Wraps a Java Sound input stream so that each block of bytes returned by the three-argument read
 * goes through an AGC object first. That AGC adjusts the device capture volume and, when enabled,
 * rewrites the samples in place before the caller sees them.
 */
package com.cyvarel.tools.agc;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.TargetDataLine;

/**
 * Allows you to run AGC on a sound stream read using the Java Sound API.
 */
public class AudioInputStreamAGC extends AudioInputStream {

    private final AGC agc;

    public AudioInputStreamAGC(
            final AGC agc,
            final InputStream inputStream,
            final AudioFormat format,
            final long length) {

        super(inputStream, format, length);
        this.agc = agc;
    }

    public AudioInputStreamAGC(
            final AGC agc,
            final AudioInputStream inputStream) {

        this(agc, inputStream, inputStream.getFormat(),
                inputStream.getFrameLength());
    }

    public AudioInputStreamAGC(
            final AGC agc,
            final TargetDataLine targetDataLine) {

        super(targetDataLine);
        this.agc = agc;
    }

    @Override
    public int read(byte[] buffer, int offset, int length)
            throws IOException {

        final int read = super.read(buffer, offset, length);

        if (read != -1) {
            try {
                // Only the bytes actually read are passed on, and AGC treats them as 16-bit
                // little-endian pairs.
                agc.processAGC(buffer, offset, read);
            } catch (AudioDeviceException e) {
                // read may throw only IOException, so the checked device exception is rethrown
                // unchecked.
                throw new RuntimeException("processAGC() failed.", e);
            }
        }
        return read;
    }
}
