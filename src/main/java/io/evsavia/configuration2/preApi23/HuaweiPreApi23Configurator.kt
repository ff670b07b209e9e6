package io.evsavia.configuration2.preApi23

import io.evsavia.configuration2.model.Device

class HuaweiPreApi23Configurator(
                                             data: List<Device>,
                                             api: Int,
                                             manufacturer: String,
                                             model: String
) :

        CommonPreApi23Configurator(data, api, manufacturer, model) {
        /**
         * Throws NoSuchElementException when no configuration matches this key; the other rules
         * come from the common class.
         */
        override fun configureDeviceDef() = configurations.first {
                    equalsManufacturer(it.manufacturer, "huawei_android_4_5")
                }

}
