/*
 * Wraps an Android MediaRecorder behind the AudioRecorder interface, using a Parameters object
 * that subclasses fill in their init blocks. Callers use prepare, then start, then stop. prepare
 * pushes the options into the recorder, and start and stop set the state flag that the is-methods
 * report. stop releases the recorder, so one instance records at most once. The path, session id
 * and duration queries throw UnsupportedOperationException.
 */
package io.evsavia.recorder.old

import android.media.MediaRecorder

import io.evsavia.recorder.AudioRecorder

open class MediaRecorderExt(val options: Parameters) : AudioRecorder {

        /**
         * enum of the default states
         */
        protected enum class State { RECORD, PAUSE, STOP }

        /**
         * class used to store all the recorder options
         */
        class Parameters() {

                /**
                 * For channel, sample rate and bit rate, a value of zero or less makes prepare
                 * leave that recorder setting untouched.
                 */
                var audioSource: Int = 0
                var outputFormat: Int = 0
                var encoder: Int = 0
                var channel: Int = 0
                var sampleRateInHz: Int = 0
                var encodingBitRate: Int = 0
                var fileName: String = ""
                /**
                 * Extension appended to fileName to form the output path.
                 */
                var formatFile: String = ""
        }

        // current recording state
        protected var state: State = State.STOP
        // recorder used for recording
        protected val recorder: MediaRecorder = MediaRecorder()

        override fun getFilePath(): String = throw UnsupportedOperationException()

        override fun getAudioSessionId(): Int = throw UnsupportedOperationException()

        override fun prepare() {
                try {
                        // Prepare the recorder
                        recorder.setAudioSource(options.audioSource)
                        // MediaRecorder requires this order: source, then format, then encoder.
                        // Setting the encoder before the format raises IllegalStateException.
                        recorder.setOutputFormat(options.outputFormat)
                        recorder.setAudioEncoder(options.encoder)
                        if (options.channel > 0) {
                                recorder.setAudioChannels(options.channel)
                        }
                        if (options.sampleRateInHz > 0) {
                                recorder.setAudioSamplingRate(options.sampleRateInHz)
                        }
                        if (options.encodingBitRate > 0) {
                                recorder.setAudioEncodingBitRate(options.encodingBitRate)
                        }
                        // Set output file
                        recorder.setOutputFile(options.fileName+options.formatFile)
                        recorder.prepare()
                } catch (e: Exception)  {
                        // On any failure the recorder is reset and released, so this instance
                        // cannot be prepared again, and the exception is still rethrown to the
                        // caller.
                        recorder.reset()
                        recorder.release()
                        throw e
                }
        }

        override fun getDuration(): Long = throw UnsupportedOperationException()

        override fun start() {

                try {

                        // Start recording
                        recorder.start()
                        // Set current state as Recording
                        state = State.RECORD

                } catch (e: Exception) {
                        // A failed start releases the recorder and sets the state to STOP before
                        // rethrowing.
                        recorder.reset()
                        recorder.release()
                        state = State.STOP
                        throw e
                }
        }

        override fun stop() {
                // The state becomes STOP before recorder.stop runs, so isStopped is true even if
                // stopping throws; errors here are printed and not rethrown.
                try {
                        // Set current state as Stopped
                        state = State.STOP
                        // Stop recording
                        recorder.stop()
                        recorder.reset()
                } catch (e: IllegalStateException){
                        e.printStackTrace()
                } catch (e: Exception) {
                        e.printStackTrace()
                }
                // Runs whether or not stopping succeeded, ending the recorder's usable life.
                recorder.release()
        }

        override fun isRecorded(): Boolean = state == State.RECORD
        override fun isPaused(): Boolean = state == State.PAUSE
        override fun isStopped(): Boolean = state == State.STOP
}
