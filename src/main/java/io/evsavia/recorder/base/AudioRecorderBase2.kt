package io.evsavia.recorder.base

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import com.nll.nativelibs.callrecording.AudioRecordWrapper

/**
 * [RecorderBase] class implementation based on AudioRecord class
 */
abstract class AudioRecorderBase2(context: Context, serial: Long, key: String, audioSource: Int, sampleRateInHz: Int,
                                channelConfig: Int, audioEncoding: Int, val outputFile: String) : RecorderBase() {
    var bufferSizeInBytes: Int = 0

    var audioRecord: AudioRecord? = null

    var audioRecordingThread:Thread?=null

    val context: Context
    val serial: Long
    val key: String

    val audioSource: Int

    val sampleRateInHz: Int

    val channelConfig: Int

    val audioEncoding: Int

    /**
     * Returns id of current audio record session, used for recording
     *
     *
     * [audioRecord]
     *
     * @return id of audio record session
     */
    override fun getAudioSessionId(): Int {
        // This throws NullPointerException when there is no recorder.
        return audioRecord!!.audioSessionId
    }

    @SuppressLint("NewApi")
    override fun prepare() {

        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioEncoding)

        // getMinBufferSize() returns a negative error code instead of throwing. The buffer passed
        // to the recorder is exactly this minimum size.
        if (bufferSizeInBytes != AudioRecord.ERROR
                && bufferSizeInBytes != AudioRecord.ERROR_BAD_VALUE) {
            try {
                // создание экземпляра класса AudioRecord
                audioRecord = AudioRecordWrapper(context, serial, key, audioSource, sampleRateInHz, channelConfig,
                        audioEncoding, bufferSizeInBytes)

            } catch (e: Exception) {
                throw RecorderException("Не удалось инициализировать экземпляр класса AudioRecord.", e, CodeError.ERROR_INITIALIZE_RECORDER)
            }

            // A recorder whose constructor returns normally can still be unusable. Only
            // STATE_INITIALIZED allows recording.
            if (audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
                throw RecorderException("Не удалось инициализировать экземпляр класса AudioRecord.", CodeError.ERROR_INITIALIZE_RECORDER)
            }
        } else {
            // Stereo gets its own error code because that is a likely cause of a failed size
            // query.
            if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                throw RecorderException(
                        "Неудалось получить минимальнй размера буфера. " + "Возможно устройство не поддерживает запись в стерео режиме.",
                        CodeError.ERROR_BUFFER_SIZE_STEREO)
            } else {
                throw RecorderException("Неудалось получить минимальнй размера буфера", CodeError.ERROR_BUFFER_SIZE)
            }
        }
    }

    override fun start() {
        if (audioRecord != null) {
            try {
                // запуск записи
                audioRecord!!.startRecording()
                // время начала записи устанавливаем в текущее время
                startTimeRecording = System.currentTimeMillis()
                // устанавливаем состояние соответствующие записи аудио данных
                setState(State.RECORD)
            } catch (e: Exception) {
                setState(State.STOP)

                audioRecord!!.release()

                throw RecorderException(
                        java.lang.String.format("Не удалось запустить AudioRecorder. " +
                                "Файл записи: %s", filePath),
                        e, CodeError.ERROR_INITIALIZE_RECORDER)
            }
            // A new reading thread is created on every successful start and runs handleThread().
            if (state == State.RECORD) {
                // создаем новый поток, который будет использоваться для записи данных.
                // Для запуска потока из Runnable вызывается метод start
                audioRecordingThread = Thread{ handleThread() }
                audioRecordingThread!!.start()
            }
        }
    }

    protected abstract fun handleThread()
    /**
     * Method implements stop recording
     */
    override fun stop() {
        if (audioRecord != null) {
            try {

                // The state is set first, so it becomes STOP even if stop() or release() throws.
                setState(State.STOP)

                audioRecord!!.stop()
                audioRecord!!.release()

            } catch (e: Exception) {
                e.printStackTrace()
            }
            // These are cleared even after a failure. A later start() then does nothing, and
            // getAudioSessionId() throws.
            audioRecord = null
            audioRecordingThread = null
            handleStop()
        }
    }
    protected abstract fun handleStop()

    /**
     * Returns full name of output file.
     *
     * @return full name of output file
     */
    override fun getFilePath(): String {
        return outputFile
    }

    init {
        this.context = context
        this.serial = serial
        this.key = key
        this.audioSource = audioSource
        this.sampleRateInHz = sampleRateInHz
        this.channelConfig = channelConfig
        this.audioEncoding = audioEncoding
        // prepare() runs from the base initializer, so it runs before any subclass property
        // initializers. The fields above must be assigned first because prepare() reads them.
        prepare()
    }
}
