package io.evsavia.configuration2.preApi23

import io.evsavia.configuration2.base.BaseConfigurator2
import io.evsavia.configuration2.model.Device

/**
 * Base for the pre-23 configurators, keyed on the split API list. Subclasses swap only the default
 * configuration's manufacturer key.
 */
open class CommonPreApi23Configurator(
        data: List<Device>,
        api: Int,
        manufacturer: String,
        model: String
) :

        BaseConfigurator2<Device>(data, api, manufacturer, model) {
    /**
     * Throws NoSuchElementException if no configuration matches the key, so that entry must exist
     * in the data.
     */
    override fun configureDeviceDef() = configurations.first {
        equalsManufacturer(
                it.manufacturer,
                "android_4_5"
        )
    }

    // Devices whose API list contains at least one level of 23 or above
    override fun configureByOthersApi(): Device? =
            dataBaseFiltering
                    .filter {
                        // The API field may hold several values joined by the splitter, which is
                        // applied as a regex pattern.
                        it.api.split(BaseConfigurator2.Const.splitter.toPattern())
                                .any { value ->
                                    value >= 23.toString()
                                }
                    }
                    .firstOrNull()

    override fun equalsApi(api: String) = api.split(BaseConfigurator2.Const.splitter.toPattern())
            .any {
                it < 23.toString()
            }

    /**
     * Always returns the default; the other-API device is ignored.
     */
    override fun caseByPriority(deviceOtherApi: Device, deviceDef: Device) = deviceDef
}
