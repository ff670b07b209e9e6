package io.evsavia.services.old

import android.os.Handler

import io.evsavia.recorder.AudioRecorder

interface ICallRecorder
{
    object Constants
    {
        var ACTION_RECEIVER_UPDATE_NOTIFICATION = "ACTION_RECEIVER_UPDATE_NOTIFICATION"
    }

    // Holds the same audio settings as the matching fields in CallRecorderServiceBaseV3.
    // typeRecorder stays null until a format is chosen.
    class Parameters
    {
        var typeRecorder: CallRecorderServiceBaseV3.TypeRecorder? = null

        var formatFile: String = ""
        var outputFormat: Int = 0
        var encoder: Int = 0

        var samplingRate: Int = 0
        var stereoChannel: Boolean = false
        var audioEncodingBitRate: Int = 0
        var filePathNoFormat: String = ""
    }

    val recorderRun: Runnable
    val recHandler: Handler
    val recorder: AudioRecorder?
}
