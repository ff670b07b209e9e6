package io.evsavia.configuration2

/**
 * Picks the configuration of T that fits this device.
 */
interface IConfigurator2<T> {
    fun configure(): T
}
