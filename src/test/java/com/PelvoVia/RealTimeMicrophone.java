package com.PelvoVia;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone of the recording tests: it gives silence at about real time, as a device's does
 * (Robolectric's own answers at once, and a recorder would fill the disk).
 */
public class RealTimeMicrophone implements ShadowAudioRecord.AudioRecordSource {

    public static void install() {
        ShadowAudioRecord.setSource(new RealTimeMicrophone());
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            return 0;
        }
        return sizeInBytes;
    }
}
