package io.evsavia.configuration2.preApi23

import io.evsavia.configuration2.model.Device

class WileyfoxPreApi23Configurator(
                                               data: List<Device>,
                                               api: Int,
                                               manufacturer: String,
                                               model: String
) :

        CommonPreApi23Configurator(data, api, manufacturer, model) {
        /**
         * Throws NoSuchElementException if no configuration matches this key; filtering and
         * priority come from the common class.
         */
        override fun configureDeviceDef() = configurations.first {
                    equalsManufacturer(it.manufacturer, "Wileyfox_Android_5")
                }

}
