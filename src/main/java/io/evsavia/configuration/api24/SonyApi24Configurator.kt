/*
 * Keeps the inherited default-device lookup. Unlike the API 23 Sony class, it prefers the
 * other-API result on priority and discards the default-device result.
 */
package io.evsavia.configuration.api24

import io.evsavia.configuration.model.Device
import io.evsavia.configuration.model.Result

class SonyApi24Configurator(data: List<Device>,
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
