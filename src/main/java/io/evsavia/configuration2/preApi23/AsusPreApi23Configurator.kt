package io.evsavia.configuration2.preApi23

import io.evsavia.configuration2.model.Device

/**
 * Overrides only the default entry; filtering, API checks and priority are inherited from
 * CommonPreApi23Configurator.
 */
class AsusPreApi23Configurator(
                                           data: List<Device>,
                                           api: Int,
                                           manufacturer: String,
                                           model: String
) :

        CommonPreApi23Configurator(data, api, manufacturer, model) {
        /**
         * Throws NoSuchElementException when no configuration matches this manufacturer key.
         */
        override fun configureDeviceDef() = configurations.first {
                    equalsManufacturer(it.manufacturer, "asus_android_5")
                }

}
