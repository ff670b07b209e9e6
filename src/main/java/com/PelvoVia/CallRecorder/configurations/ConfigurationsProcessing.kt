/*
 * Supplies the settings-specific pieces to the shared configuration processing: how a chosen
 * device is applied and where the auto-configuration flag is kept.
 */
package com.PelvoVia.CallRecorder.configurations

import android.content.Context

import com.PelvoVia.General.Settings

import io.evsavia.configuration2.model.Device
import io.evsavia.configuration2.processing.ConfigurationsProcessingBase

class ConfigurationsProcessing(val settings: Settings, context: Context): ConfigurationsProcessingBase(context) {
    /**
     * The two-argument call resolves to the package-level applyConfig in ConfigHelper, not to this
     * override, so it does not recurse.
     */
    override fun applyConfig(config: Device) {
        applyConfig(settings, config)
    }

    /**
     * Holds no state of its own and reads and writes straight through to settings.callRecord.
     */
    override var autoConfigurationIsComplete: Boolean
        get() {
            return settings.callRecord.autoConfigurationIsComplete
        }
        set(value) {
            settings.callRecord.autoConfigurationIsComplete = value
        }
}
