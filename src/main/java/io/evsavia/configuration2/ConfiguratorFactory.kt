/*
 * Picks the configurator for a device from its manufacturer string and API level, and returns it
 * as an IConfigurator2<Device>. createConf tests the manufacturer against DeviceHelper's
 * predicates in a fixed order. It hands off to one per-maker method, or to createCommonConf when
 * none matches. Each per-maker method then splits on api, with 0..22 as the older band. The device
 * list, api, manufacturer and model pass unchanged into the chosen configurator's constructor, and
 * no mutable state is kept, so calls need no set order.
 */
package io.evsavia.configuration2

import io.evsavia.DeviceHelper
import io.evsavia.configuration2.afterApi23.AsusAfterApi23Configurator
import io.evsavia.configuration2.afterApi23.CommonAfterApi23Configurator
import io.evsavia.configuration2.afterApi23.CommonAfterApi23Configurator2
import io.evsavia.configuration2.afterApi23.HuaweiAfterApi23Configurator
import io.evsavia.configuration2.afterApi23.HuaweiApi26Configurator
import io.evsavia.configuration2.afterApi23.LgAfterApi23Configurator
import io.evsavia.configuration2.afterApi23.MotorolaAfterApi23Configurator
import io.evsavia.configuration2.afterApi23.OnePlusAfterApi23Configurator
import io.evsavia.configuration2.afterApi23.WikoAfterApi23Configurator
import io.evsavia.configuration2.model.Device
import io.evsavia.configuration2.preApi23.AsusPreApi23Configurator
import io.evsavia.configuration2.preApi23.CommonPreApi23Configurator
import io.evsavia.configuration2.preApi23.HtcPreApi23Configurator
import io.evsavia.configuration2.preApi23.HuaweiPreApi23Configurator
import io.evsavia.configuration2.preApi23.LenovoPreApi23Configurator
import io.evsavia.configuration2.preApi23.LgPreApi23Configurator
import io.evsavia.configuration2.preApi23.MicromaxPreApi23Configurator
import io.evsavia.configuration2.preApi23.SamsungPreApi23Configurator
import io.evsavia.configuration2.preApi23.SonyPreApi23Configurator
import io.evsavia.configuration2.preApi23.WikoPreApi23Configurator
import io.evsavia.configuration2.preApi23.WileyfoxPreApi23Configurator
import io.evsavia.configuration2.preApi23.ZopoPreApi23Configurator
import io.evsavia.configuration2.preApi23.ZtePreApi23Configurator

import java.security.NoSuchAlgorithmException

/**
 * As an object, one shared instance serves every call, and its only stored value, preApi23Range,
 * is read-only.
 */
object ConfiguratorFactory: IConfiguratorFactory {
    /**
     * Inclusive 0 through 22: api 22 falls inside it, while api 23 and any negative api fall
     * outside it and so take each method's later-API branch.
     */
    private val preApi23Range = 0..22

    /**
     * Predicates are tried top to bottom and the first true one wins, so a manufacturer string
     * that satisfied two of them would get the earlier maker's method. Exceptions thrown by a
     * per-maker method, such as the Huawei one, reach the caller unchanged.
     */
    override fun createConf(
            data: List<Device>,
            api: Int,
            manufacturer: String,
            model: String) = when {
        DeviceHelper.isSamsung(manufacturer) -> createSamsungConf(data, api, manufacturer, model)
        DeviceHelper.isSony(manufacturer) -> createSonyConf(data, api, manufacturer, model)
        DeviceHelper.isHtc(manufacturer) -> createHtcConf(data, api, manufacturer, model)
        DeviceHelper.isHuawei(manufacturer) -> createHuaweiConf(data, api, manufacturer, model)
        DeviceHelper.isOnePlus(manufacturer) -> createOnePlusConf(data, api, manufacturer, model)
        DeviceHelper.isAsus(manufacturer) -> createAsusConf(data, api, manufacturer, model)
        DeviceHelper.isLenovo(manufacturer) -> createLenovoConf(data, api, manufacturer, model)
        DeviceHelper.isLg(manufacturer) -> createLgConf(data, api, manufacturer, model)
        DeviceHelper.isMicromax(manufacturer) -> createMicromaxConf(data, api, manufacturer, model)
        DeviceHelper.isMotorola(manufacturer) -> createMotorolaConf(data, api, manufacturer, model)
        DeviceHelper.isWiko(manufacturer) -> createWikoConf(data, api, manufacturer, model)
        DeviceHelper.isWileyfox(manufacturer) -> createWileyfoxConf(data, api, manufacturer, model)
        DeviceHelper.isZopo(manufacturer) -> createZopoConf(data, api, manufacturer, model)
        DeviceHelper.isZte(manufacturer) -> createZteConf(data, api, manufacturer, model)
        else -> createCommonConf(data, api, manufacturer, model)
    }

    override fun createCommonConf(
            data: List<Device>,
            api: Int,
            manufacturer: String,
            model: String): IConfigurator2<Device> {
        // A negative api misses 0..22 and so gets CommonAfterApi23Configurator, as it does for
        // most makers below.
        return if(api in preApi23Range)
            CommonPreApi23Configurator(data, api, manufacturer, model)
        else
            CommonAfterApi23Configurator(data, api, manufacturer, model)
    }

    /**
     * Samsung is the only maker here whose later branch builds CommonAfterApi23Configurator2
     * rather than CommonAfterApi23Configurator; for example, api 28 leads to
     * CommonAfterApi23Configurator2.
     */
    override fun createSamsungConf(
            data: List<Device>,
            api: Int,
            manufacturerDevice: String,
            model: String): IConfigurator2<Device> = when {
        api in preApi23Range ->
            SamsungPreApi23Configurator(data, api, manufacturerDevice, model)
        else ->
            CommonAfterApi23Configurator2(data, api, manufacturerDevice, model)
    }

    override fun createSonyConf(
            data: List<Device>,
            api: Int,
            manufacturerDevice: String,
            model: String): IConfigurator2<Device> {
        // Same split as createCommonConf; only the class built for 0..22 differs.
        return if(api in preApi23Range)
            SonyPreApi23Configurator(data, api, manufacturerDevice, model)
        else
            CommonAfterApi23Configurator(data, api, manufacturerDevice, model)
    }

    override fun createHtcConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device> {
        return when {
            api in preApi23Range ->
                HtcPreApi23Configurator(data, api, manufacturerDevice, model)
            else -> CommonAfterApi23Configurator(data, api, manufacturerDevice, model)
        }
    }

    override fun createHuaweiConf(
            data: List<Device>,
            api: Int,
            manufacturerDevice: String,
            model: String): IConfigurator2<Device> {
        // Branches are checked in order: 0..22, then 23..25, then exactly 26, so api 24 leads to
        // HuaweiAfterApi23Configurator and api 26 to HuaweiApi26Configurator. No branch falls back
        // to a common configurator, so api 27 or above, or a negative api, throws
        // NoSuchAlgorithmException out through createConf.
        return when {
            api in preApi23Range ->
                HuaweiPreApi23Configurator(data, api, manufacturerDevice, model)
            api in 23..25 ->
                HuaweiAfterApi23Configurator(data, api, manufacturerDevice, model)
            api == 26 ->
                HuaweiApi26Configurator(data, api, manufacturerDevice, model)
            // No Huawei configurator for any other API level
            else -> throw NoSuchAlgorithmException()
        }
    }

    override fun createOnePlusConf(
            data: List<Device>,
            api: Int,
            manufacturerDevice: String,
            model: String): IConfigurator2<Device> {
        return when {
            api in preApi23Range ->
                CommonPreApi23Configurator(data, api, manufacturerDevice, model)
            // This test runs only after 0..22 is ruled out, so it picks the OnePlus class for api
            // 25 and above and for negative api. Api 23 and 24 reach the else: for example, api 24
            // gets the common class and api 25 gets OnePlusAfterApi23Configurator.
            api !in 23..24 ->
                OnePlusAfterApi23Configurator(data, api, manufacturerDevice, model)
            else -> CommonAfterApi23Configurator(data, api, manufacturerDevice, model)
        }
    }

    override fun createAsusConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device> {
        return when {
            api in preApi23Range ->
                AsusPreApi23Configurator(data, api, manufacturerDevice, model)
            // Only api 23 gets the Asus-specific later configurator; api 24 and above share the
            // common one.
            api == 23 ->
                AsusAfterApi23Configurator(data, api, manufacturerDevice, model)
            else -> CommonAfterApi23Configurator(data, api, manufacturerDevice, model)
        }
    }

    override fun createLenovoConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device> {
        return when {
            // Lenovo-specific below 23; every other api goes to the common later configurator.
            api in preApi23Range ->
                LenovoPreApi23Configurator(data, api, manufacturerDevice, model)
            else -> CommonAfterApi23Configurator(data, api, manufacturerDevice, model)
        }
    }

    override fun createLgConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device> {
        return when {
            api in preApi23Range ->
                LgPreApi23Configurator(data, api, manufacturerDevice, model)
            // As with Asus, only api 23 gets the LG-specific later class; api 24 and above get
            // CommonAfterApi23Configurator.
            api == 23 ->
                LgAfterApi23Configurator(data, api, manufacturerDevice, model)
            else -> CommonAfterApi23Configurator(data, api, manufacturerDevice, model)
        }
    }

    override fun createMicromaxConf(
            data: List<Device>,
            api: Int,
            manufacturerDevice: String,
            model: String): IConfigurator2<Device> {
        // This uses 0..23 rather than preApi23Range, so api 23 still gets
        // MicromaxPreApi23Configurator; only api 24 and above, or a negative api, get the common
        // later class.
        return if(api in 0..23)
            MicromaxPreApi23Configurator(data, api, manufacturerDevice, model)
        else
            CommonAfterApi23Configurator(data, api, manufacturerDevice, model)
    }

    override fun createMotorolaConf(
            data: List<Device>,
            api: Int,
            manufacturerDevice: String,
            model: String): IConfigurator2<Device> {
        return when {
            // This is the reverse of most makers: the common class serves 0..22, and every api
            // outside that range gets the Motorola-specific one.
            api in preApi23Range ->
                CommonPreApi23Configurator(data, api, manufacturerDevice, model)
            else -> MotorolaAfterApi23Configurator(data, api, manufacturerDevice, model)
        }
    }

    override fun createWikoConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device> {
        return when {
            // Wiko has its own class on both sides of the split, so no Wiko api reaches a common
            // configurator.
            api in preApi23Range ->
                WikoPreApi23Configurator(data, api, manufacturerDevice, model)
            else -> WikoAfterApi23Configurator(data, api, manufacturerDevice, model)
        }
    }

    override fun createWileyfoxConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device> {
        return when {
            // Wileyfox, Zopo and ZTE share one shape: a maker-specific class for 0..22 and
            // CommonAfterApi23Configurator for everything else.
            api in preApi23Range ->
                WileyfoxPreApi23Configurator(data, api, manufacturerDevice, model)
            else -> CommonAfterApi23Configurator(data, api, manufacturerDevice, model)
        }
    }

    override fun createZopoConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device> {
        return when {
            api in preApi23Range ->
                ZopoPreApi23Configurator(data, api, manufacturerDevice, model)
            else -> CommonAfterApi23Configurator(data, api, manufacturerDevice, model)
        }
    }

    override fun createZteConf(data: List<Device>, api: Int, manufacturerDevice: String, model: String): IConfigurator2<Device> {
        return when {
            // api 22 gives ZtePreApi23Configurator; api 23 and any negative api give
            // CommonAfterApi23Configurator.
            api in preApi23Range ->
                ZtePreApi23Configurator(data, api, manufacturerDevice, model)
            else -> CommonAfterApi23Configurator(data, api, manufacturerDevice, model)
        }
    }
}
