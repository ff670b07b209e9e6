package io.evsavia.configuration2.base

import io.evsavia.configuration2.IConfigurator2
import io.evsavia.configuration2.model.Device

/**
 * Picks, from the configurations, the maker's own entry for this API level; else the maker's entry
 * for other levels weighed against the default by caseByPriority; else the default.
 */
abstract class BaseConfigurator2<T : Device>(
        data: List<T>,
        val api: Int,
        val manufacturer: String,
        val model: String
) : IConfigurator2<T> {

    object Const {
        /** Separates the API levels in Device.api. */
        val splitter = ","
    }

    val configurations: List<T> = data

    /** The configurations of this device's manufacturer. */
    val dataBaseFiltering: List<T>
        get() = configurations.filter { equalsManufacturer(it.manufacturer, manufacturer) }

    fun equalsManufacturer(manufacturer1: String, manufacturer2: String): Boolean =
            manufacturer1.trim().equals(manufacturer2.trim(), ignoreCase = true)

    abstract fun configureDeviceDef(): T
    abstract fun configureByOthersApi(): T?
    abstract fun equalsApi(api: String): Boolean
    abstract fun caseByPriority(deviceOtherApi: T, deviceDef: T): T

    override fun configure(): T {
        val deviceDef = configureDeviceDef()
        val device = dataBaseFiltering.firstOrNull { equalsApi(it.api) }
        if (device != null) {
            return device
        }
        val deviceOtherApi = configureByOthersApi() ?: return deviceDef
        return caseByPriority(deviceOtherApi, deviceDef)
    }
}
