package io.evsavia.configuration2.preApi23

import io.evsavia.configuration2.model.Device

class HtcPreApi23Configurator(
                                          data: List<Device>,
                                          api: Int,
                                          manufacturer: String,
                                          model: String
) :

        CommonPreApi23Configurator(data, api, manufacturer, model) {
        /**
         * Throws NoSuchElementException if no configuration carries this key; every other rule is
         * inherited from the common class.
         */
        override fun configureDeviceDef() = configurations.first {
                    equalsManufacturer(it.manufacturer, "HTC_android_5")
                }

}
