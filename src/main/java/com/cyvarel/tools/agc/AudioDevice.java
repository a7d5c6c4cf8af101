package com.cyvarel.tools.agc;

/**
 * Represents an audio device with a gain value.
 */
public interface AudioDevice {
    /**
     * Get the mic capture volume, as a percentage.
     */
    public int getCaptureVolume() throws AudioDeviceException;

    /**
     * Set the mic capture volume, as a percentage.
     */
    public void setCaptureVolume(int volume) 
            throws IllegalArgumentException, AudioDeviceException;
}
