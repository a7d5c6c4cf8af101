/*
 * STAND-IN, not a real device: these machines have no sound card. It stands in for a sound card's
 * microphone, holding its capture volume and handing out a capture line that "records" a given
 * stream at that volume, so that AGC and AudioInputStreamAGC can run in tests and the example.
 */
package soundcard;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.TargetDataLine;

import com.cyvarel.tools.agc.AudioDevice;
import com.cyvarel.tools.agc.AudioDeviceException;

/**
 * Stand-in sound card: a microphone capture volume (0 to 100) and a capture line.
 */
public class StandInSoundCard implements AudioDevice {

    /**
     * Mic capture volume, as a percentage.
     */
    private int volume;

    /**
     * Create a sound card whose capture volume starts at the given percentage.
     */
    public StandInSoundCard(final int volume) {
        this.volume = volume;
    }

    /**
     * Get the mic capture volume, as a percentage.
     */
    @Override
    public int getCaptureVolume() throws AudioDeviceException {
        return volume;
    }

    /**
     * Set the mic capture volume, as a percentage, and print the change.
     */
    @Override
    public void setCaptureVolume(final int volume)
            throws IllegalArgumentException, AudioDeviceException {
        if (volume < 0 || volume > 100)
            throw new IllegalArgumentException("Capture volume out of 0..100: " + volume);
        System.out.println("capture volume " + this.volume + " -> " + volume);
        this.volume = volume;
    }

    /**
     * Get a capture line that records the given 16-bit little-endian PCM stream through the mic:
     * each read hands on the stream's next bytes scaled by the capture volume at that moment.
     */
    public TargetDataLine getCaptureLine(final AudioInputStream recording) {
        return (TargetDataLine) Proxy.newProxyInstance(TargetDataLine.class.getClassLoader(),
                new Class<?>[] {TargetDataLine.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getFormat"))
                        return recording.getFormat();
                    if (method.getName().equals("read"))
                        return record(recording, (byte[]) args[0], (Integer) args[1], (Integer) args[2]);
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * Read the recording's next bytes into the buffer, scaled by the capture volume.
     * @return number of bytes read, or -1 at the end of the recording.
     */
    private int record(final AudioInputStream recording, final byte[] buffer, final int offset,
            final int length) throws IOException {
        final int read = recording.read(buffer, offset, length);
        for (int i = offset; i + 1 < offset + read; i += 2) {
            final int sample = ((buffer[i] & 0xFF) | (buffer[i + 1] << 8)) * volume / 100;
            buffer[i] = (byte) sample;
            buffer[i + 1] = (byte) (sample >> 8);
        }
        return read;
    }
}
