package io.evsavia.configuration2.preApi23

import io.evsavia.configuration2.model.Device

class SamsungPreApi23Configurator(
                                              data: List<Device>,
                                              api: Int,
                                              manufacturer: String,
                                              model: String
) :

        CommonPreApi23Configurator(data, api, manufacturer, model) {
        /**
         * Throws NoSuchElementException when no configuration matches this key; filtering and
         * priority are inherited unchanged.
         */
        override fun configureDeviceDef() = configurations.first {
                    equalsManufacturer(it.manufacturer, "Samsung_Android_4_5")
                }

}
