package io.evsavia.configuration2.model

/**
 * One preset of the call-recording settings, read from ConfigurationsManual.json. manufacturer is a
 * maker's name (Build.MANUFACTURER) or the key of a default preset; api lists API levels joined by
 * BaseConfigurator2.Const.splitter. -1, null or "" keeps the current setting.
 */
open class Device(
        val gid: Int,
        val title: String,
        val manufacturer: String,
        val api: String,
        val formatFile: String?,
        val audioSourceInc: Int,
        val pauseBeforeRecInc: Int,
        val audioSourceOut: Int,
        val pauseBeforeRecOut: Int,
        val qualityAac: String?,
        val qualityWav: String?
)
