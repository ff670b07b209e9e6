package io.evsavia.configuration2.preApi23

import io.evsavia.configuration2.model.Device

class LgPreApi23Configurator(
                                         data: List<Device>,
                                         api: Int,
                                         manufacturer: String,
                                         model: String
) :

        CommonPreApi23Configurator(data, api, manufacturer, model) {
        /**
         * Throws NoSuchElementException when this key is absent from the configurations; the other
         * rules are inherited.
         */
        override fun configureDeviceDef() = configurations.first {
                    equalsManufacturer(it.manufacturer, "LG_Android_4_5_6")
                }

}
