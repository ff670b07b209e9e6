/*
 * Variant of the common after-API-23 configurator that differs only in its default entry.
 */
package io.evsavia.configuration2.afterApi23

import io.evsavia.configuration2.model.Device

open class CommonAfterApi23Configurator2(
          data: List<Device>,
          api: Int,
          manufacturer: String,
          model: String
) : CommonAfterApi23Configurator(data, api, manufacturer, model) {

    /**
     * Takes the first entry matching "android_6_7_8_b"; first throws if none exists.
     */
    override fun configureDeviceDef(): Device =
            configurations.first { equalsManufacturer(it.manufacturer, "android_6_7_8_b") }
}
