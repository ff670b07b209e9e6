/*
 * Singleton IRecorderFactory that builds a new AMR or AAC recorder on each call and passes the
 * arguments through unchanged; WAV recording is not provided.
 */
package io.evsavia.recorder.old

import io.evsavia.recorder.AudioRecorder
import io.evsavia.recorder.IRecorderFactory

object RecorderFactory: IRecorderFactory {

    override fun createAmrRecorder(audioSource: Int, outputFormat: Int, encoder: Int, channel: Int, sampleRateInHz: Int, encodingBitRate: Int, fileName: String): AudioRecorder {
        return AmrRecorder(audioSource, outputFormat, encoder, channel, sampleRateInHz, encodingBitRate, fileName)
    }

    override fun createAacRecorder(audioSource: Int, outputFormat: Int, encoder: Int, channel: Int, sampleRateInHz: Int, encodingBitRate: Int, fileName: String): AudioRecorder {
        return AacRecorder(audioSource, outputFormat, encoder, channel, sampleRateInHz, encodingBitRate, fileName)
    }

    /**
     * A request for a WAV recorder throws UnsupportedOperationException instead of returning one.
     */
    override fun createWavRecorder(): AudioRecorder = throw UnsupportedOperationException("not implemented")
}
