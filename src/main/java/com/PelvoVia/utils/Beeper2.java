package com.PelvoVia.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Short tones played into the call, so that both sides hear that it is recorded.
 */
public class Beeper2 {

    private static final int DURATION_MIDDLE_BEEP = 200;

    public void generateMiddleBeep(Context context) {
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, DURATION_MIDDLE_BEEP);
        // Releasing stops the tone, so it waits until the tone has played.
        new Handler(Looper.getMainLooper()).postDelayed(tone::release, DURATION_MIDDLE_BEEP * 2);
    }
}
