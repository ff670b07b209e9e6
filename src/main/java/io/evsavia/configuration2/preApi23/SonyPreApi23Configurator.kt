package io.evsavia.configuration2.preApi23

import io.evsavia.configuration2.model.Device

class SonyPreApi23Configurator(
                                           data: List<Device>,
                                           api: Int,
                                           manufacturer: String,
                                           model: String
) :

        CommonPreApi23Configurator(data, api, manufacturer, model) {
        /**
         * Throws NoSuchElementException if this key is absent; all other selection rules come from
         * the common class.
         */
        override fun configureDeviceDef() = configurations.first {
                    equalsManufacturer(it.manufacturer, "Sony_Android_4_5")
                }

}
