/*
 * Declares the factory contract that ConfiguratorFactory fulfils: one entry point, a common
 * fallback, and one creator per handled manufacturer. All of them take the same device list, API
 * level, manufacturer and model and return an IConfigurator2<Device>. Because every creator is
 * public, a caller that already knows the maker can skip createConf's manufacturer matching and
 * call the per-maker method directly.
 */
package io.evsavia.configuration2

import io.evsavia.configuration2.model.Device

interface IConfiguratorFactory {
    /**
     * In ConfiguratorFactory this matches the manufacturer and delegates. It can throw whatever a
     * per-maker method throws, for example NoSuchAlgorithmException for a Huawei api outside
     * 0..26.
     */
    fun createConf(data: List<Device>, api: Int, manufacturer: String, model: String): IConfigurator2<Device>
    fun createCommonConf(data: List<Device>, api: Int, manufacturer: String, model: String): IConfigurator2<Device>
    fun createSamsungConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createSonyConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createHtcConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    /**
     * The only creator in ConfiguratorFactory with no fallback: it throws for any api outside
     * 0..26.
     */
    fun createHuaweiConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createOnePlusConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createAsusConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createLenovoConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createLgConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createMicromaxConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createMotorolaConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createWikoConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createWileyfoxConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createZopoConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
    fun createZteConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device>
}
