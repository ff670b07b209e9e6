/*
 * Chooses a device record and combinations-settings id for devices below API 23, working on the
 * data list and filtered list passed to BaseConfigurator. It offers three candidates: the default
 * device, a device with settings for API 23 or above, and the first settings key below API 23.
 * When both a default and an other-API result exist, caseByPriority picks the other-API one, and
 * the manufacturer subclasses override only that choice.
 */
package io.evsavia.configuration.preApi23

import io.evsavia.configuration.base.BaseConfigurator
import io.evsavia.configuration.model.Device
import io.evsavia.configuration.model.Result

open class CommonPreApi23Configurator (data: MutableList<Device>, api: Int, manufacturer: String, model: String) : BaseConfigurator(data, api, manufacturer, model) {

    override fun configureDeviceDef() : Result {
        // Finds the default entry by matching manufacturer case-insensitively; first() throws if
        // there is none.
        val deviceDef = data.filter { it.manufacturer.toLowerCase() == "pref_Device_def_k".toLowerCase() }.first()
        // Takes the first id in map iteration order, and throws if the map is empty.
        val settingsId = deviceDef.combinationsSettingsIds.values.first()
        return Result(deviceDef, settingsId)
    }

    override fun configureByOthersApi() : Result? {
        // Keys are compared as strings, so for example "24" passes and "22" does not.
        val deviceOtherApi = dataBaseFiltering.filter { it.combinationsSettingsIds.keys.any { it >= 23.toString() } }.firstOrNull()
        return if (deviceOtherApi != null) {
            // The id of the key that matched, not the map's first one.
            Result(deviceOtherApi, deviceOtherApi.combinationsSettingsIds.entries.first { it.key >= 23.toString() }.value)
        } else {
            null
        }
    }

    override fun equalsApiCombinationSettings(combinationsSettingsIds: MutableSet<String>): String? {
        // Returns null when no key sorts below "23".
        return combinationsSettingsIds.filter { it < 23.toString() }.firstOrNull()
    }

    override fun caseByPriority(deviceOtherApi: Result, deviceDef: Result) : Result {
        return deviceOtherApi
    }


}
