package io.evsavia.configuration2.preApi23

import io.evsavia.configuration2.model.Device

class ZtePreApi23Configurator(
                                          data: List<Device>,
                                          api: Int,
                                          manufacturer: String,
                                          model: String
) :

        CommonPreApi23Configurator(data, api, manufacturer, model) {
        /**
         * Throws NoSuchElementException if no configuration matches this key; the remaining rules
         * come from the common class.
         */
        override fun configureDeviceDef() = configurations.first {
                    equalsManufacturer(it.manufacturer, "ZTE_Android_5")
                }

}
