/*
 * Configures a MediaRecorderExt for AAC output by copying the constructor arguments into the
 * options object that the base class reads in prepare.
 */
package io.evsavia.recorder.old

class AacRecorder(
        val audioSource: Int,
        val outputFormat: Int,
        val encoder: Int,
        val channel: Int,
        val sampleRateInHz: Int,
        val encodingBitRate: Int,
        val fileName: String) : MediaRecorderExt(MediaRecorderExt.Parameters()) {

        object Const {
                const val FORMAT_FILE = ".aac"
        }

        init {

                options.audioSource  = audioSource
                options.outputFormat = outputFormat
                options.encoder      = encoder
                options.channel      = channel
                options.sampleRateInHz = sampleRateInHz
                options.encodingBitRate = encodingBitRate
                options.fileName = fileName
                // prepare appends this to fileName, so a fileName of "rec1" records to "rec1.aac".
                options.formatFile = Const.FORMAT_FILE

        }
}
