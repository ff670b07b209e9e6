/*
 * Uses the default-device lookup inherited through the API 24 base. When weighing priorities, it
 * returns the other-API result and ignores the default-device one.
 */
package io.evsavia.configuration.api24

import io.evsavia.configuration.model.Device
import io.evsavia.configuration.model.Result

class HtcApi24Configurator(data: List<Device>,
                           api: Int,
                           manufacturer: String,
                           model: String) : CommonApi24Configurator(data, api, manufacturer, model) {

    override fun configureDeviceDef(): Result {
        return super.configureDeviceDef()
    }

    override fun caseByPriority(deviceOtherApi: Result, deviceDef: Result): Result {
        return deviceOtherApi
    }
}
