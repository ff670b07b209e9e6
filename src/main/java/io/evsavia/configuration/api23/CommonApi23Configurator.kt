/*
 * Supplies the API 23 lookups: a fixed default device, a device whose settings keys sort below
 * "23", and a key at or above "23". The other-API result wins on priority.
 */
package io.evsavia.configuration.api23

import io.evsavia.configuration.base.BaseConfigurator
import io.evsavia.configuration.model.Device
import io.evsavia.configuration.model.Result

open class CommonApi23Configurator(data: List<Device>,
                                   api: Int,
                                   manufacturer: String,
                                   model: String) : BaseConfigurator(data, api, manufacturer, model) {

    override fun configureDeviceDef(): Result {
        // The match ignores case. first() throws if no such device exists, and the id is the map's
        // first value.
        val device = data.filter { it.manufacturer.toLowerCase() == "Android_6".toLowerCase() }.first()
        val settingsId = device.combinationsSettingsIds.values.first()
        return Result(device, settingsId)
    }

    override fun configureByOthersApi(): Result? {
        // Keys compare as strings: "22" and "100" sort below "23", but "9" does not.
        val device = dataBaseFiltering.filter { device -> device.combinationsSettingsIds.keys.any { it < 23.toString() } }.firstOrNull()
        return device?.let {
            // The id of the key that matched, not the map's first one.
            val settingsId = device.combinationsSettingsIds.entries.first { it.key < 23.toString() }.value
            Result(it, settingsId)
        }
    }

    override fun equalsApiCombinationSettings(combinationsSettingsIds: Set<String>): String? {
        // Returns null when no key qualifies. "3" passes and "100" fails.
        return combinationsSettingsIds.firstOrNull { it >= 23.toString() }
    }

    override fun caseByPriority(deviceOtherApi: Result, deviceDef: Result): Result {
        return deviceOtherApi
    }

}
