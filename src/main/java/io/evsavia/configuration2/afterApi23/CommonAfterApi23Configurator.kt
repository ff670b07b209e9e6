/*
 * Shared behaviour for the after-API-23 configurators: a default entry, string-based API checks on
 * split values, and a priority rule that returns the default.
 */
package io.evsavia.configuration2.afterApi23

import io.evsavia.configuration2.base.BaseConfigurator2
import io.evsavia.configuration2.model.Device
import java.util.regex.Pattern

open class CommonAfterApi23Configurator(
          data: List<Device>,
          api: Int,
          manufacturer: String,
          model: String
) : BaseConfigurator2<Device>(data, api, manufacturer, model) {

    override fun configureDeviceDef(): Device =
            configurations.first { equalsManufacturer(it.manufacturer, "android_6_7_8_a") }

    override fun configureByOthersApi(): Device? =
            dataBaseFiltering.filter {
                // Pieces are compared as strings, e.g. "21" < "23" holds; firstOrNull gives null
                // when no entry qualifies.
                it.api.split(Pattern.compile(Const.splitter)).any { it < 23.toString() }
            }.firstOrNull()

    override fun equalsApi(api: String): Boolean {
        // True when any piece compares at or above "23" as a string, e.g. "24".
        return api.split(Pattern.compile(Const.splitter)).any { it >= 23.toString() }
    }

    override fun caseByPriority(deviceOtherApi: Device, deviceDef: Device): Device {
        // The other-API match is ignored and the default entry wins.
        return deviceDef
    }
}
