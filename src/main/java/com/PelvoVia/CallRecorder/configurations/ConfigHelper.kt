/*
 * Copies the device settings chosen from a configuration into the app's call-recording settings,
 * and turns a list of devices into two arrays for display and selection. The copy changes only the
 * fields that the device actually supplies, so a partial configuration never overwrites a value it
 * lacks.
 */
package com.PelvoVia.CallRecorder.configurations

import com.PelvoVia.General.Settings

import io.evsavia.configuration2.model.Device

/**
 * Each field is written only when it is set: strings must be non-null and non-empty, and integers
 * must be -1 or greater. So 0 is applied, but -1 or -5 leaves the current value. The audio source
 * and pause are split into incoming and outgoing pairs.
 */
fun applyConfig(settings: Settings, config: Device) {
    val callRecord = settings.callRecord
    if (!config.formatFile.isNullOrEmpty()) callRecord.formatFile = config.formatFile!!
    if (config.audioSourceInc > -1) callRecord.audioSourceInc = config.audioSourceInc
    if (config.pauseBeforeRecInc > -1) callRecord.pauseBeforeRecordInc = config.pauseBeforeRecInc
    if (config.audioSourceOut > -1) callRecord.audioSourceOut = config.audioSourceOut
    if (config.pauseBeforeRecOut > -1) callRecord.pauseBeforeRecordOut = config.pauseBeforeRecOut
    if (!config.qualityAac.isNullOrEmpty()) callRecord.qualityAAC = config.qualityAac!!
    if (!config.qualityWav.isNullOrEmpty()) callRecord.qualityWAV = config.qualityWav!!
}

/**
 * Builds titles and gid strings in the same list order, so index i of this array and of
 * devicesToListValue refer to the same device.
 */
fun devicesToListKey(list: List<Device>): Array<CharSequence> = list.map { it.title as CharSequence }.toTypedArray()
fun devicesToListValue(list: List<Device>): Array<CharSequence> = list.map { it.gid.toString() as CharSequence }.toTypedArray()
