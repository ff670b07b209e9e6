package io.evsavia.recorder.base

/**
 * The MediaRecorder recorder for the AMR and MP4 (AAC) formats.
 */
class MediaRecorderImpl(audioSource: Int, outputFormat: Int, encoder: Int, channel: Int, sampleRateInHz: Int,
                        encodingBitRate: Int, outputFile: String) :
        MediaRecorderBase(audioSource, outputFormat, encoder, channel, sampleRateInHz, encodingBitRate, outputFile)
