package io.evsavia.configuration2.processing

import android.content.Context
import android.os.Build
import io.evsavia.configuration2.ConfigurationHelper
import io.evsavia.configuration2.ConfiguratorFactory
import io.evsavia.configuration2.model.Device
import java.security.NoSuchAlgorithmException

/**
 * Applies, once, the preset from the bundled configurations that fits this device's maker and API.
 * A phone that has none (the factory throws NoSuchAlgorithmException) keeps its settings.
 */
abstract class ConfigurationsProcessingBase(val context: Context) {

    abstract fun applyConfig(config: Device)

    abstract var autoConfigurationIsComplete: Boolean

    fun configure() {
        if (autoConfigurationIsComplete) {
            return
        }
        val data = ConfigurationHelper.fromAssetJSONFileDef(context)
        try {
            applyConfig(ConfiguratorFactory.createConf(data, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL).configure())
        } catch (e: NoSuchAlgorithmException) {
        }
        autoConfigurationIsComplete = true
    }
}
