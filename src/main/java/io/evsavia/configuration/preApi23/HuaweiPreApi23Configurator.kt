/*
 * Specializes the pre-API-23 configurator for one manufacturer, inheriting the default-device
 * lookup and the parent's priority rule unchanged.
 */
package io.evsavia.configuration.preApi23

import io.evsavia.configuration.model.Device
import io.evsavia.configuration.model.Result

class HuaweiPreApi23Configurator(data: MutableList<Device>, api: Int, manufacturer: String, model: String) : CommonPreApi23Configurator(data, api, manufacturer, model) {

    override fun configureDeviceDef() : Result {
        return super.configureDeviceDef()
    }

    /**
     * As in the parent, the other-API match is returned and the default result is dropped.
     */
    override fun caseByPriority(deviceOtherApi: Result, deviceDef: Result) : Result {
        return deviceOtherApi
    }
}
