/*
 * Plays a short beep on the notification stream at full volume, stopping any tone still sounding
 * first.
 */
package app.tone;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class ToneBeeper extends ToneGenerator {

    public ToneBeeper() {
        super(AudioManager.STREAM_NOTIFICATION, 100);
    }

    public void playBeep() {
        stopTone();
        startTone(ToneGenerator.TONE_PROP_BEEP);
    }
}
