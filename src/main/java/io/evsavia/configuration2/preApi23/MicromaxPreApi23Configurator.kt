package io.evsavia.configuration2.preApi23

import io.evsavia.configuration2.model.Device

class MicromaxPreApi23Configurator(
                                               data: List<Device>,
                                               api: Int,
                                               manufacturer: String,
                                               model: String
) :

        CommonPreApi23Configurator(data, api, manufacturer, model) {
        /**
         * Throws NoSuchElementException if no configuration matches this key; every other rule
         * comes from the common class.
         */
        override fun configureDeviceDef() = configurations.first {
                    equalsManufacturer(it.manufacturer, "Micromax_Canvas_Android_4_5_6")
                }

}
