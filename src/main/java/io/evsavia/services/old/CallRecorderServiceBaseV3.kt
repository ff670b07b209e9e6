package io.evsavia.services.old

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder

import io.evsavia.recorder.AudioRecorder
import io.evsavia.recorder.RecorderFactory
import io.evsavia.recorder.RecorderHelper

abstract class CallRecorderServiceBaseV3 : Service()
{
    object Constants
    {
        var ACTION_RECEIVER_UPDATE_NOTIFICATION = "ACTION_RECEIVER_UPDATE_NOTIFICATION"
    }

    /**
     * Runs on recHandler's thread. Any exception while starting is printed, passed to
     * onRecorderError, and then the service stops itself.
     */
    inner class RecorderRunnable : Runnable
    {
        override fun run()
        {
            try
            {
                startRecorder()
            }
            catch (e: Exception)
            {
                e.printStackTrace()
                onRecorderError(e)
                stopThisService()
            }
        }
    }

    protected object TypeCall
    {
        val INC = 1
        val OUT = 2
    }

    protected object IntentKey
    {
        val PHONE_NUMBER = "PHONE_NUMBER"
        val TYPE_CALL = "TYPE_CALL"
    }

    enum class TypeRecorder
    {
        AMR,
        MP4,
        WAV
    }

    /**
     * A single instance, so removeCallbacks(recorderRun) can cancel a pending start.
     */
    protected val recorderRun = RecorderRunnable()
    lateinit var recHandler: Handler
    protected var recorder: AudioRecorder? = null

    protected var phoneNumber = ""
    /**
     * -1 means the intent carried no TYPE_CALL. Otherwise it holds TypeCall.INC or TypeCall.OUT.
     */
    protected var typeCall: Int = -1

    protected var typeRecorder: TypeRecorder? = null

    protected var formatFile: String = ""
    protected var outputFormat: Int = 0
    protected var encoder: Int = 0

    protected var audioSource = -1
    protected var samplingRate: Int = 0
    protected var stereoChannel: Boolean = false
    protected var audioEncodingBitRate: Int = 0
    protected var filePathNoFormat: String = ""

    abstract val pauseBeforeRecord: Int
    abstract val classThisService: Class<*>
    abstract val checkRulesRecord: Boolean

    abstract fun prepareAudioPreferences()
    abstract fun makeFilePath()
    abstract fun makeFileName()

    /**
     * The name is made before the path.
     */
    private fun makeOutputFile()
    {
        makeFileName()
        makeFilePath()
    }

    @Throws(Exception::class)
    private fun startRecorder()
    {
        val rh = RecorderHelper.getInstance()
        val context: Context = this
        rh.startFixHTC(context)
        makeOutputFile()
        prepareAudioPreferences()
        // Set only when the call recorder fix was applied, so it is released only in that case.
        var uncoupleSoundRecord = false
        if (typeRecorder != null)
        {
            when (typeRecorder)
            {
                TypeRecorder.AMR ->
                {
                    recorder = RecorderFactory.createAmrRecorder(audioSource, outputFormat, encoder, filePathNoFormat)
                }
                TypeRecorder.MP4 ->
                {
                    val recChannel = if (stereoChannel) 2 else 1
                    recorder = RecorderFactory.createMp4Recorder(audioSource, outputFormat, encoder, recChannel, samplingRate, audioEncodingBitRate, filePathNoFormat)
                }
                TypeRecorder.WAV ->
                {
                    val recChannel = if (stereoChannel) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
                    recorder = RecorderFactory.createWavRecorder(audioSource, samplingRate, recChannel, AudioFormat.ENCODING_PCM_16BIT, filePathNoFormat)
                    // WAV on API 16+ applies the call recorder fix to the session until recording has started
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        rh.startFixCallRecorder(context, recorder!!.audioSessionId)
                        uncoupleSoundRecord = true
                    }
                }
            }
        }

        // If typeRecorder is null and no recorder exists yet, this throws, and RecorderRunnable
        // handles it.
        try {
            recorder!!.start()
            onStartRecord()
        } finally {
            // The fix is kept until start() and onStartRecord() have both run, or one has thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && uncoupleSoundRecord)
                rh.stopFixCallRecorder()
        }
    }

    private fun stopRecorder()
    {
        if (recorder == null)
            return
        // stopFixHTC and onStopRecord run only if the recorder is actually recording.
        if (recorder!!.isRecorded)
        {
            recorder!!.stop()
            RecorderHelper.getInstance().stopFixHTC(this)
            onStopRecord()
        }
    }

    private fun stopThisService()
    {
        stopService(Intent(applicationContext, classThisService))
    }

    protected open fun onStartRecord() { }

    protected open fun onStopRecord() { }

    protected open fun onRecorderError(e: Exception) { }

    protected open fun onCheckRulesRecord(check: Boolean) { }

    protected open fun prepareService(intent: Intent)
    {
        val number: String? = intent.getStringExtra(IntentKey.PHONE_NUMBER)
        // A missing number becomes an empty string.
        phoneNumber = if (number == null || number.isEmpty()) "" else number
        typeCall = intent.getIntExtra(IntentKey.TYPE_CALL, -1)
    }

    override fun onBind(intent: Intent): IBinder?
    {
        return null
    }

    override fun onCreate()
    {
        super.onCreate()
        // Handler() uses the looper of the creating thread, so the recorder starts on that thread.
        recHandler = Handler()
    }

    protected open fun handleNoFirstStart(intent: Intent)
    {

    }

    protected open fun handleFirstStart(intent: Intent): Int
    {
        prepareService(intent)
        if (pauseBeforeRecord == 0)
        {
        }

        // When the rules fail, no recording is scheduled and the system is told not to restart the
        // service.
        if (!checkRulesRecord)
        {
            onCheckRulesRecord(false)
            return Service.START_NOT_STICKY
        }
        // The pause is in seconds and the delay is in ms. For example, 3 becomes 3000.
        startRecord(pauseBeforeRecord * 1000)
        // A redelivered intent restores the phone number and call type after a restart.
        return Service.START_REDELIVER_INTENT
    }

    protected open fun startRecord(delayMS: Int)
    {
        // Drops any pending start, so at most one start is ever queued.
        recHandler.removeCallbacks(recorderRun)
        if (delayMS == 0)
            recHandler.post(recorderRun)
        else
            recHandler.postDelayed(recorderRun, delayMS.toLong())
    }

    protected open fun stopRecord()
    {
        recHandler.removeCallbacks(recorderRun)
        stopRecorder()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int
    {
        super.onStartCommand(intent, flags, startId)
        if (!isServiceOn)
        {
            stopThisService()
            return Service.START_NOT_STICKY
        }
        // Only the first start of this instance begins a recording. Later starts go to
        // handleNoFirstStart.
        if (isFirstStart(startId))
            return handleFirstStart(intent)
        else
            handleNoFirstStart(intent)
        return Service.START_NOT_STICKY
    }

    private fun isFirstStart(startId: Int): Boolean
    {
        return startId <= 1
    }

    abstract val isServiceOn: Boolean

    override fun onDestroy()
    {
        // Cancels a delayed start first, so the recorder cannot start after the service is
        // destroyed.
        stopRecord()
        super.onDestroy()
    }
}
