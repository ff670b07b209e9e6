/*
 * Inherits all after-API-23 rules and overrides only which entry serves as default.
 */
package io.evsavia.configuration2.afterApi23

import io.evsavia.configuration2.model.Device

open class HuaweiApi26Configurator(
          data: List<Device>,
          api: Int,
          manufacturer: String,
          model: String
) : CommonAfterApi23Configurator(data, api, manufacturer, model) {

    /**
     * First entry matching "huawei_android_8" becomes the default; first throws otherwise.
     */
    override fun configureDeviceDef(): Device =
            configurations.first { equalsManufacturer(it.manufacturer, "huawei_android_8") }
}
