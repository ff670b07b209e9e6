// Stand-in for the native call-recording library's recorder: a plain android.media.AudioRecord.
package com.nll.nativelibs.callrecording;

import android.content.Context;
import android.media.AudioRecord;

public class AudioRecordWrapper extends AudioRecord {
    public AudioRecordWrapper(Context context, long serial, String key, int audioSource, int sampleRateInHz,
                              int channelConfig, int audioFormat, int bufferSizeInBytes) {
        super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
    }
}
