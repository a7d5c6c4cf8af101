import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.cyvarel.tools.agc.AGC;
import com.cyvarel.tools.agc.AudioInputStreamAGC;

import soundcard.StandInSoundCard;

/**
 * Example: levels a 16-bit PCM WAV file with AGC. Arguments: IN.wav OUT.wav [line]; with "line",
 * IN.wav is recorded through the stand-in sound card's capture line.
 */
public class LevelWav {

    /**
     * Level IN.wav into OUT.wav.
     */
    public static void main(final String[] args) throws Exception {
        final StandInSoundCard soundCard = new StandInSoundCard(50);
        final AGC agc = new AGC();
        agc.setAudioDevice(soundCard);

        final AudioInputStream in = AudioSystem.getAudioInputStream(new File(args[0]));
        final AudioInputStreamAGC levelled = args.length > 2 && args[2].equals("line")
                ? new AudioInputStreamAGC(agc, soundCard.getCaptureLine(in))
                : new AudioInputStreamAGC(agc, in);
        AudioSystem.write(levelled, AudioFileFormat.Type.WAVE, new File(args[1]));
    }
}
