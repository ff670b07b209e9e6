package io.evsavia.services.processing

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Handler
import android.os.Looper
import com.PelvoVia.CallRecorder.configurations.ConfigurationsProcessing
import com.PelvoVia.General.Settings
import io.evsavia.recorder.base.MediaRecorderImpl
import io.evsavia.recorder.base.RecorderBase
import io.evsavia.recorder.base.WavRecorder

/**
 * Records one call for the service that hands it its lifecycle: the first start checks the rules,
 * waits the pause and starts the recorder; later starts with FORCED_START start it at once; the
 * destroy stops it.
 */
abstract class ProcessingBase(val service: Service) : IProcessing {

    object TypeCall {
        val INC = 1
        val OUT = 2
    }

    object IntentKey {
        val PHONE_NUMBER = "PHONE_NUMBER"
        val TYPE_CALL = "TYPE_CALL"
        val FORCED_START = "FORCED_START"
    }

    object CodeError {
        val ERROR_CREATE_FOLDER = 4
        val ERROR_PATH_IS_EMPTY = 5
        val ERROR_FILE_IS_EXIST = 6
        val ERROR_CREATE_FILE = 7
    }

    enum class TypeRecorder {
        AMR,
        MP4,
        WAV,
        WAV2,
        NATIVE_WAV
    }

    class ProcessingException(message: String, val code: Int) : Exception(message)

    val context: Context = service

    var phoneNumber: String = ""
    var typeCall: Int = -1

    var recorder: RecorderBase? = null
    var recordingStartedFlag: Boolean = false

    var serial: Long = 0
    var key: String = ""
    var audioSource: Int = 0
    var outputFormat: Int = 0
    var encoder: Int = 0
    var samplingRate: Int = 0
    var audioEncodingBitRate: Int = 0
    var stereoChannel: Boolean = false
    var typeRecorder: TypeRecorder? = null
    var filePathNoFormat: String = ""
    var formatFile: String = ""

    @JvmField
    protected val recHandler: Handler = Handler(Looper.getMainLooper())

    private val recorderRun = Runnable {
        try {
            startRecorder()
        } catch (e: RecorderBase.RecorderException) {
            onRecorderError(e)
            stopThisService()
        } catch (e: ProcessingException) {
            onRecorderError(e)
            stopThisService()
        } catch (e: Exception) {
            onRecorderError(e)
            stopThisService()
        }
    }

    abstract fun isServiceOn(): Boolean
    abstract fun getPauseBeforeRecord(): Int
    abstract fun getCheckRulesRecord(): Boolean
    abstract fun prepareAudioPreferences()
    abstract fun stopThisService()

    /**
     * Creates the output file and returns its path without the extension.
     */
    @Throws(ProcessingException::class)
    abstract fun makeOutputFile(): String

    override fun onCreate() {
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (!isServiceOn()) {
            stopThisService()
            return Service.START_NOT_STICKY
        }
        if (startId <= 1) {
            return handleFirstStart(intent)
        }
        handleNoFirstStart(intent)
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        recHandler.removeCallbacks(recorderRun)
        val rec = recorder
        if (rec != null && rec.isRecorded) {
            rec.stop()
            onStopRecord()
        }
    }

    protected open fun handleFirstStart(intent: Intent): Int {
        prepareService(intent)
        ConfigurationsProcessing(Settings(context), context).configure()
        if (!getCheckRulesRecord()) {
            onCheckRulesRecord(false)
            return Service.START_NOT_STICKY
        }
        startRecord(getPauseBeforeRecord())
        return Service.START_REDELIVER_INTENT
    }

    /**
     * A later start with FORCED_START (the Record button, a shake) starts the recording now.
     */
    protected open fun handleNoFirstStart(intent: Intent) {
        if (intent.getBooleanExtra(IntentKey.FORCED_START, false) && !recordingStartedFlag) {
            startRecord(0)
        }
    }

    protected open fun prepareService(intent: Intent) {
        phoneNumber = intent.getStringExtra(IntentKey.PHONE_NUMBER) ?: ""
        typeCall = intent.getIntExtra(IntentKey.TYPE_CALL, -1)
    }

    /**
     * Starts the recorder after sec seconds (at once for 0).
     */
    protected open fun startRecord(sec: Int) {
        onPreStartRecord(sec)
        recHandler.removeCallbacks(recorderRun)
        if (sec > 0) {
            onWaitStartRecord(sec)
            recHandler.postDelayed(recorderRun, sec * 1000L)
        } else {
            recHandler.post(recorderRun)
        }
    }

    @Throws(Exception::class)
    private fun startRecorder() {
        prepareAudioPreferences()
        makeOutputFile()
        val path = if (formatFile.isEmpty()) filePathNoFormat else "$filePathNoFormat.$formatFile"
        val rec = when (typeRecorder) {
            TypeRecorder.AMR, TypeRecorder.MP4 -> MediaRecorderImpl(audioSource, outputFormat, encoder,
                    if (stereoChannel) 2 else 1, samplingRate, audioEncodingBitRate, path)
            else -> WavRecorder(context, serial, key, audioSource, samplingRate,
                    if (stereoChannel) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO, path)
        }
        recorder = rec
        rec.start()
        recordingStartedFlag = true
        onStartRecord()
    }

    protected open fun onCheckRulesRecord(check: Boolean) {}

    protected open fun onPreStartRecord(sec: Int) {}

    protected open fun onWaitStartRecord(sec: Int) {}

    protected open fun onStartRecord() {}

    protected open fun onStopRecord() {}

    protected open fun onRecorderError(e: RecorderBase.RecorderException) {}

    protected open fun onRecorderError(e: ProcessingException) {}

    protected open fun onRecorderError(e: Exception) {}
}
