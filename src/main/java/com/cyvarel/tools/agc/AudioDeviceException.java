/*
 * A checked exception for audio device failures that can hold a second exception in its own field
 * instead of as the standard cause. Each printStackTrace overload prints this exception's trace
 * first and then, when that field is set, the held exception's trace to the same target.
 */
package com.cyvarel.tools.agc;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Wraps exceptions thrown by the audio device.
 */
@SuppressWarnings("serial")
public class AudioDeviceException extends Exception {
    private Exception passedException;

    public AudioDeviceException() {
        super();
    }

    public AudioDeviceException(String message) {
        super(message);
    }

    /**
     * Leaves the message null, and getCause stays null. The wrapped exception is reachable only
     * through getPassedException or the printed traces.
     */
    public AudioDeviceException(Exception passedException) {
        this.passedException = passedException;
    }
    
    public AudioDeviceException(String message, Exception passedException) {
        super(message);
        this.passedException = passedException;
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
        if (passedException != null)
            passedException.printStackTrace();
    }

    @Override
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (passedException != null)
            passedException.printStackTrace(s);
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (passedException != null)
            passedException.printStackTrace(s);
    }
    
    public Exception getPassedException() {
        return passedException;
    }
}
