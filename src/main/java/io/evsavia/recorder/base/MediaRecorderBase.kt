package io.evsavia.recorder.base

import android.media.MediaRecorder
import java.io.IOException

abstract class MediaRecorderBase(
    var audioSource: Int,
    var outputFormat: Int,
    var encoder: Int,
    var channel: Int,
    var sampleRateInHz: Int,
    var encodingBitRate: Int,
    var outputFile: String

) : RecorderBase() {

    var mediaRecorder: MediaRecorder

    /**
     * Preparing in the constructor means a failed setup throws from construction, with the
     * MediaRecorder already released.
     */
    init {
        mediaRecorder = MediaRecorder()
        prepare()
    }

    override fun getFilePath(): String = outputFile

    /**
     * Always -1 for this recorder.
     */
    override fun getAudioSessionId(): Int = -1

    @Throws(RecorderException::class)
    override fun prepare() {
        // MediaRecorder requires this order: source, format, encoder and audio options, output
        // file, then prepare(). Setters called out of order throw IllegalStateException.
        try {

            //Источник звука
            mediaRecorder.setAudioSource(audioSource)
            //Формат файла
            mediaRecorder.setOutputFormat(outputFormat)
            //Энкодер
            mediaRecorder.setAudioEncoder(encoder)
            //Канал записи
            if (channel > 0) {
                // A zero or negative channel count, sample rate or bit rate keeps the encoder's
                // default.
                mediaRecorder.setAudioChannels(channel)
            }
            //Устанавливаем SampleRate
            if (sampleRateInHz > 0) {
                mediaRecorder.setAudioSamplingRate(sampleRateInHz)
            }
            //Устанавливаем EncodingBitRate
            if (encodingBitRate > 0) {
                mediaRecorder.setAudioEncodingBitRate(encodingBitRate)
            }

            //Устанавливаем полный путь сохранения файла записи
            mediaRecorder.setOutputFile(outputFile)

            //Подготовка
            mediaRecorder.prepare()
        } catch (e: IOException) {
            // The recorder is released on failure, so this instance cannot be prepared or started
            // again.
            mediaRecorder.reset()
            mediaRecorder.release()
            throw RecorderException(String.format("Не удалось подготовить экземпляр класса MediaRecorder. Файл записи: %s", outputFile), e, RecorderBase.CodeError.ERROR_INITIALIZE_RECORDER)
        } catch (e: Exception) {
            mediaRecorder.reset()
            mediaRecorder.release()
            throw RecorderException(String.format("Не удалось подготовить экземпляр класса MediaRecorder. Файл записи: %s", outputFile), e, CodeError.ERROR_INITIALIZE_RECORDER)
        }
    }

    @Throws(RecorderException::class)
    override fun start() {
        //Попытаемся запустить MediaRecorder
        try {
            mediaRecorder.start()
            setStartTimeRecording(System.currentTimeMillis())

            //Переводим запись в состояние RECORD
            setState(State.RECORD)
        } catch (e: Exception) {
            mediaRecorder.reset()
            mediaRecorder.release()
            setState(RecorderBase.State.STOP)

            throw RecorderException(String.format("Не удалось запустить MediaRecorder. Файл записи: %s", outputFile), e, CodeError.ERROR_INITIALIZE_RECORDER)
        }
    }

    /**
     * The state becomes STOP before stop() is called, so it is set even if stop() throws.
     */
    override fun stop() {
        try {
            //Переводим запись в состояние STOP
            setState(RecorderBase.State.STOP)
            //Завершаем запись
            mediaRecorder.stop()
            //Освобождаем ресурсы
            mediaRecorder.reset()

        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Outside the try, so the recorder is released even when stop() or reset() fails.
        mediaRecorder.release()
    }

}
