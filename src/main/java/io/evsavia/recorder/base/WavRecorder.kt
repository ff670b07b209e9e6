package io.evsavia.recorder.base

import android.content.Context
import android.media.AudioFormat
import java.io.RandomAccessFile

/**
 * Writes the 16-bit PCM that [AudioRecorderBase2] reads into a WAV file: a 44-byte header whose
 * sizes are filled in once the recording stops.
 */
class WavRecorder(context: Context, serial: Long, key: String, audioSource: Int, sampleRateInHz: Int,
                  channelConfig: Int, outputFile: String) :
        AudioRecorderBase2(context, serial, key, audioSource, sampleRateInHz, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, outputFile) {

    private var writer: Thread? = null

    override fun start() {
        super.start()
        writer = audioRecordingThread
    }

    override fun handleThread() {
        val record = audioRecord ?: return
        val buffer = ByteArray(bufferSizeInBytes)
        RandomAccessFile(outputFile, "rw").use { file ->
            file.setLength(0)
            file.write(ByteArray(HEADER_SIZE))
            var dataSize = 0L
            while (state == State.RECORD) {
                val read = record.read(buffer, 0, buffer.size)
                if (read <= 0) break
                file.write(buffer, 0, read)
                dataSize += read
            }
            file.seek(0)
            file.write(header(dataSize))
        }
    }

    /**
     * Waits for the writing thread, so that the file is complete when stop() returns.
     */
    override fun handleStop() {
        writer?.join()
        writer = null
    }

    private fun header(dataSize: Long): ByteArray {
        val channels = if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) 2 else 1
        val blockAlign = channels * 2
        val buffer = java.nio.ByteBuffer.allocate(HEADER_SIZE).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt((dataSize + HEADER_SIZE - 8).toInt()).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
        buffer.putInt(sampleRateInHz).putInt(sampleRateInHz * blockAlign).putShort(blockAlign.toShort()).putShort(16)
        buffer.put("data".toByteArray()).putInt(dataSize.toInt())
        return buffer.array()
    }

    companion object {
        private const val HEADER_SIZE = 44
    }
}
