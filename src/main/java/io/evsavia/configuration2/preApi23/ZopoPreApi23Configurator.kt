package io.evsavia.configuration2.preApi23

import io.evsavia.configuration2.model.Device

class ZopoPreApi23Configurator(
                                          data: List<Device>,
                                          api: Int,
                                          manufacturer: String,
                                          model: String
) :

        CommonPreApi23Configurator(data, api, manufacturer, model) {
        /**
         * Throws NoSuchElementException when this key is absent; every other rule is inherited
         * from the common class.
         */
        override fun configureDeviceDef() = configurations.first {
                    equalsManufacturer(it.manufacturer, "Zopo_Android_4")
                }

}
