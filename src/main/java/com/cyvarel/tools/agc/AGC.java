package com.cyvarel.tools.agc;

/**
 * AGC (Automatic Gain Control).
 */
public class AGC {
    /**
     * Target level of speech amplitude.
     */
    public static final int WANTED_VAL = 5242;

    /**
     * Target amplitude for individual spikes (80% of max PCM amplitude).
     */
    public static final int PEAK_WANTED = 26213;

    /**
     * Number of previous chunks to include in running average.
     */
    public static final int CHUNCK_HISTORY = 6;

    /**
     * Threshold for voice inactivity.
     * RATIO BELOW IS CONSIDERED AS VOICE INACTIVITY
     */
    public static final double VOICE_INACTIVITY_COEF = 0.4;

    /**
     * Threshold for voice activity.
     * RATIO ABOVE IS CONSIDERED AS VOICE SPIKE
     */
    public static final double VOICE_ACTIVITY_COEF = 1.4;

    /**
     * Running average multiplier for gain decrease.
     * if 1, quick reaction of AGC: strong spike -> low volume level
     * if 0 no reaction (to 0 divider)
     */
    public static final double DECREASE_FILTER = 0.7;

    /**
     * Running average multiplier for gain increase.
     */
    public static final double INCREASE_FILTER = 1.2;

    //----------------------------------------------
    // Variables used by the AGC algorithm.
    //----------------------------------------------
    private int gainState;
    private int avgLevel;
    private double peakLevel;
    private int blockCount;
    private int spikeCount;
    private int loudCount;
    private long totalSamples;
    private int chunkCount;
    private int flatChunks;
    /**
     * Software gain in percent still owed after the volume change; it is additive, not
     * multiplicative.
     */
    private int currentGain;

    /**
     * Audio device (sound card).
     */
    private AudioDevice audioDevice;

    /**
     * True if mic audio stream should be processed by AGC.
     * If false, only changes mic volume.
     */
    private boolean processAudio = true;

    /**
     * If true, progressively adjust the gain over a series of samples.
     */
    private boolean progressive = false;

    /**
     * Default limit for the software gain, as a multiple of the applied volume change.
     */
    public static final int DEFAULT_MAX_SW_AMP = 3;
    private int maxSwAmp = DEFAULT_MAX_SW_AMP;

    /**
     * Create a new AGC object.
     */
    public AGC() {
        reset();
    }

    /**
     * Reset internal variables.
     */
    public void reset() {
        // State 3 marks a fresh start and lets the first chunks boost without loud evidence.
        gainState = 3;
        peakLevel = 0.0;
        blockCount = 0;
        avgLevel = 0;
        spikeCount = 0;
        loudCount = 0;
        totalSamples = 0;   //number of samples since beginning of agc
        chunkCount = 0;
        flatChunks = 0;
        // 100 means no pending software gain.
        currentGain = 100;
    }

    /**
     * Set the audio device for this AGC.
     */
    public void setAudioDevice(AudioDevice audioDevice) {
        this.audioDevice = audioDevice;
    }

    /**
     * Set whether audio should be processed.
     */
    public void setProcessAudio(boolean processAudio) {
        this.processAudio = processAudio;
    }

    /**
     * Apply appropriate AGC to the passed audio data.
     * The buffer is read as 16 bit little-endian samples.
     * Will return data in same format as it received.
     */
    public void processAGC(final byte buffer[], final int position, final int length)
            throws AudioDeviceException {
        // Get the audio data.
        final int[] values = new int[length >> 1];
        // Masks the low byte to 0..255 and keeps the sign of the high byte, so each value is a
        // signed 16-bit sample (bytes 0x00, 0xFF give -256). An odd trailing byte is ignored.
        for (int i = 0; i < values.length; i++)
            values[i] = (buffer[position + i * 2] & 0xFF) | (buffer[position + i * 2 + 1] << 8);

        processAGC(values, 0, values.length);

        // Copy the values back to the audio data.
        if (processAudio)
            for (int i = 0; i < values.length; i++){
                // Only the low 16 bits of each processed value are stored back.
                buffer[position + i * 2] = (byte)(values[i] & 0xFF);
                buffer[position + i * 2 + 1] = (byte)((values[i] >> 8) & 0xFF);
            }
    }

    /**
     * Apply appropriate AGC to the passed audio data.
     * @param buffer buffer with frame values.
     * @param offset offset of the first value to process.
     * @param length number of values to proceed.
     */
    public void processAGC(final int buffer[], final int offset, final int length)
            throws AudioDeviceException {
        //a muted device is raised to a low volume and the chunk is skipped
        if(audioDevice.getCaptureVolume() == 0) {
            // A muted device is raised to 10 and the chunk is neither analysed nor counted in
            // totalSamples, even when it is empty.
            audioDevice.setCaptureVolume(10);
            return;
        }

        final int historyChunks = CHUNCK_HISTORY;  //number of previous chunks to take into calculation of average

        if(length <=0) return;

        totalSamples += length;

        int samplesAboveThreshold = 0;
        int samplesBelowThreshold = 0;
        long numberClipped = 0;
        long numberReachingPeak = 0;
        double avgLevelDouble = 0;
        double avgSpeechLevel = 0;
        double avgSpeechPeak = 0;
        double peakN = 0;
        int avgN = 0;
        // maxVal holds the largest absolute sample of the chunk.
        double maxVal = 0;
        // Counts samples between 0.4 and 1.4 times the average.
        long countInRegion = 0;


        for (int i = 0; i < length; ++i) {
            int currentSample = Math.abs(buffer[i + offset]);
            // n/(n+1) weighting keeps avgSpeechLevel equal to the plain mean of the absolute
            // samples so far: 4 then 8 gives 4, then 6.
            final double weight = (double) avgN / (avgN + 1);
            avgN++;
            avgSpeechLevel = weight * avgSpeechLevel + currentSample * (1 - weight);

            // Blends the stored level, weighted by up to 6 earlier chunks, with this chunk's mean:
            // avgLevel 1000 and mean 1700 give (6000+1700)/7 = 1100.
            if(chunkCount < historyChunks)
                avgLevelDouble = (chunkCount * avgLevel + avgSpeechLevel) / (chunkCount + 1);
            else
                avgLevelDouble = (historyChunks * avgLevel + avgSpeechLevel) / (historyChunks + 1);
            //determine voice state
            if(currentSample < VOICE_INACTIVITY_COEF * avgLevelDouble)
                samplesBelowThreshold++;
            else if (currentSample > VOICE_ACTIVITY_COEF * avgLevelDouble) {
                samplesAboveThreshold++;
                loudCount++;
                // Same incremental mean, taken over loud samples only.
                final double peakWeight = peakN / (peakN + 1.0);
                peakN += 1.0;
                avgSpeechPeak = peakWeight * avgSpeechPeak + currentSample * (1.0 - peakWeight);
            }
            else
                countInRegion++;

            //store maximum peak
            if(currentSample > maxVal)
                maxVal = currentSample;

            //number clipped
            if(currentSample >= 0.99d * 32767)
                numberClipped++;

            //count the number of pegged amplitudes
            if(currentSample >= WANTED_VAL)
                numberReachingPeak++;
            //countInRegion  - count number of samples, which can not be qualified as break or voice
            //maxVal - max value for this frame
            //avgSpeechLevel - average value for all samples of this frame
            //avgLevelDouble - average value with history
        }
        //calculate running average
        avgLevel = (int)avgLevelDouble;

        //calculate running average peak based on samples above threshold
        if(avgSpeechPeak < avgSpeechLevel)
            avgSpeechPeak = avgSpeechLevel;

        if(chunkCount < historyChunks)
            peakLevel = (peakLevel * chunkCount + avgSpeechPeak ) / (chunkCount +1);
        else
            peakLevel = (peakLevel * historyChunks + avgSpeechPeak) / (historyChunks + 1);

        // Incremented after both averages, so the first chunk gives history zero weight.
        chunkCount++;

        boolean noiseFilter = false;  //no noise for start, no fake talk spurt
        // A chunk is flat when at least 99% of its samples sit between the two thresholds.
        if(countInRegion >= 0.99 * length) {
            flatChunks++;
            // A second flat chunk at a volume below 20 forces the boost branch.
            if(audioDevice.getCaptureVolume() < 20 && flatChunks > 1) {
                noiseFilter = true;
            } else {
                if(currentGain != 100) {
                    int tempGain = currentGain;
                    double tempSampVal = maxVal * tempGain / 100.0d;
                    //here the current max value for this frame is amplified according to gain multiplier(current)
                    if(tempSampVal > 32767) //if it is still grater than max than...
                        tempGain = (int)(100.0 + ((int)(PEAK_WANTED * 100.0 / (maxVal + 1)) - 100) * 0.5);

                    applyGain(tempGain, buffer, offset, length);
                }
            }
        }

        // Suppress when samples at or above 99% of full scale exceed 5% of the loud samples or of
        // the chunk. With no loud samples, one clipped sample is enough.
        if(	( numberClipped > 0.05 * samplesAboveThreshold) ||
                ( numberClipped > 0.05 * length) ) {
            //suppress
            gainState = 1;
            // peakLevel 10000 gives 100 + (52 - 100) * 0.7 = 66.
            int newGain = (int)(100.0 + ((int)(WANTED_VAL * 100.0 / (peakLevel + 1)) - 100.0) * DECREASE_FILTER);
            // Keeps this branch lowering the level even when the peak is under WANTED_VAL.
            if(newGain > 100) newGain = 95;

            int lastVol = audioDevice.getCaptureVolume();
            int newVolume = setVolumeGain(newGain);
            int diff = audioDevice.getCaptureVolume() - lastVol;
            // Rescales the history by the volume change actually applied, so later chunks compare
            // against the new level.
            avgLevel = (newVolume * avgLevel)/100;

            // Ramping happens only if the hardware volume really changed.
            if(newGain < 98)
                applyGain(newGain, buffer, offset, length, diff != 0);

            if(currentGain != 100)
                currentGain = 100;

        } else if (noiseFilter || (countInRegion < 0.99 * length && peakLevel < 4979.9 &&
                (samplesAboveThreshold > 0.05  *(length - countInRegion) || gainState == 3))) {
            //boost
            int newGain = (int)((100.0 + ((int)(WANTED_VAL * 100.0 / (peakLevel+1))- 100.0) * INCREASE_FILTER));
            // Boost runs on non-flat chunks with peakLevel under 4979.9 (95% of WANTED_VAL).
            // peakLevel 2000 gives 100 + 161 * 1.2 = 293. Any result below 100 becomes 110, so
            // boosting never lowers the level.
            if(newGain < 100)
                newGain = 110;

            // Caps the gain so the loudest sample lands near PEAK_WANTED.
            if(maxVal * newGain / 100.0d > 32767) {
                newGain = (int)(PEAK_WANTED * 100.0 / (maxVal+1));
            }

            // After a suppress sets state 1, every later boost is halved, because only states 2
            // and 3 reach the line that sets state 2.
            if ((gainState != 2) && (gainState != 3))
                newGain = (int)(100 + (newGain - 100) * 0.5);
            else
                gainState = 2;

            // Gains of 103 or less are skipped as too small to matter.
            if(newGain > 103) {  //avoid near zero attempts
                int lastVol = audioDevice.getCaptureVolume();
                int newVolume = setVolumeGain(newGain);
                int diff = audioDevice.getCaptureVolume() - lastVol;
                // The part not delivered by the volume change is kept as software gain: newGain
                // 150 with volume up 20% leaves 130.
                currentGain = newGain - (newVolume - 100);
                avgLevel = (newVolume * avgLevel) / 100;

                // The first chunk gets no software gain. Otherwise the gain is capped at maxSwAmp
                // times the volume percentage, e.g. 3 * 110 = 330.
                if(chunkCount > 1) {
                    //limit the maximum amplitude
                    if (newGain > (maxSwAmp * newVolume))
                        newGain = maxSwAmp * newVolume;

                    applyGain(newGain, buffer, offset, length, diff != 0);
                }
            }
        } else {
            //else leave gain unchanged
            int loudLimit = (int)(0.02 * totalSamples);
            // loudCount and totalSamples accumulate since reset. Under 2% loud samples at a volume
            // below 10 jumps the volume to 75.
            if(loudCount < loudLimit && audioDevice.getCaptureVolume() < 10)
                audioDevice.setCaptureVolume(75);
            else {
                // Re-applies the pending software gain, as in the flat-chunk case.
                if(currentGain != 100) {
                    int tempGain = currentGain;
                    double tempSampVal = maxVal * tempGain / 100.0d;
                    if(tempSampVal > 32767)
                        tempGain = (int)(100.0 + ((int)(PEAK_WANTED * 100.0 / (maxVal + 1)) - 100) * 0.5);

                    applyGain(tempGain, buffer, offset, length);
                }
            }
        }
    }

    /**
     * Apply specified gain to buffer.
     *
     * @param gain Gain factor represented as integer percentage
     *              i.e. 100 = 100% = 1.0.
     * @param buffer array of samples.
     * @param offset offset of the first sample.
     * @param length number of samples.
     */
    private void applyGain(final int gain, final int[] buffer, final int offset, final int length) {
        applyGain(gain, buffer, offset, length, false);
    }

    /**
     * Method to apply specified gain to buffer. Progressive for level changes if
     * that option is set.
     *
     * @param gain Gain factor represented as integer percentage
     *              i.e. 100 = 100% = 1.0.
     * @param buffer array of samples.
     * @param offset offset of the first sample.
     * @param length number of samples.
     * @param progressive If true, progressively adjust the gain over the series of samples.
     */
    private void applyGain(final int gain, final int[] buffer, final int offset, final int length, final boolean progressive) {
        // Does nothing when processAudio is false. Ramping needs both the field and the argument
        // to be true.
        if(processAudio)
            if(this.progressive && progressive) {
                rampSamples(gain, buffer, offset, length);
            }
            else {
                scaleSamples(gain, buffer, offset, length);
            }
    }
    
    /**
     * Scale the samples by the given factor.
     * @param gain gain value
     * @param buffer array with samples
     * @param offset offset of the first sample
     * @param length number of samples
     */
    private void scaleSamples(final int gain, final int[] buffer, final int offset, final int length) {
        final float gainFactor = gain / 100f;
        for(int i = 0; i < length; ++i) {
            // The product is truncated toward zero and is not clamped here.
            buffer[offset + i] = (int)(buffer[offset + i] * gainFactor);
        }
    }
    
    /**
     * Ramp the gain from 100% towards the given gain across the samples.
     * @param gain gain value
     * @param buffer array with samples
     * @param offset offset of the first sample
     * @param length number of samples
     */
    private void rampSamples(final int gain, final int[] buffer, final int offset, final int length) {
        float gainFactor = 1.0f;
        // The factor starts at 1.0 and never quite reaches the target: gain 200 over 100 samples
        // ends at 1.99.
        float gainFactorinc = (gain - 100f)/(length * 100f);
        if(processAudio) {
            for(int x=0; x < length;++x) {
                buffer[offset + x] = (int)(buffer[offset + x] * gainFactor);
                gainFactor += gainFactorinc;
            }        
        }
    }

    /**
     * Scale the capture volume by the given gain and return the applied
     * volume change as a percentage.
     * 
     * @param gain gain value to change
     */
    private int setVolumeGain(int gain) throws AudioDeviceException {
        final int currVolume = audioDevice.getCaptureVolume();
        // The result is truncated: volume 50 with gain 66 gives 33.
        int newVol = (int)((float)currVolume * gain / 100.0f);
        //clamp the volume to the valid range
        if(newVol < 1) newVol = 1;
        else if(newVol > 100) newVol = 100;
        
        if (newVol != currVolume)
            audioDevice.setCaptureVolume(newVol);
        
        // Returns the applied change in percent, truncated: volume 80 with gain 150 is clamped to
        // 100 and returns 125. A zero volume divides by 1.
        return (newVol*100)/(currVolume ==0 ? 1: currVolume);
    }

    /**
     * Get a flag indicating whether gain should be applied progressively.
     */
    public boolean isProgressive() {
        return progressive;
    }

    /**
     * Set a flag indicating whether gain should be applied progressively.
     */
    public void setProgressive(boolean progressive) {
        this.progressive = progressive;
    }

    /**
     * Get the maximum software amplification factor.
     */
    public int getMaxSwAmp() {
        return maxSwAmp;
    }

    /**
     * Set the maximum software amplification factor.
     */
    public void setMaxSwAmp(int maxSwAmp) {
        this.maxSwAmp = maxSwAmp;
    }
}
