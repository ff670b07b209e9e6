/*
 * Matches a device manufacturer string against known vendor names, ignoring case by lowercasing
 * both sides. Each check takes the manufacturer as an argument, except the argument-free isHtc,
 * which uses Build.MANUFACTURER as read once when the object is first initialized.
 */
package io.evsavia

import android.os.Build

object DeviceHelper {

    private val MANUFACTURER = Build.MANUFACTURER
    /**
     * Every literal is already lowercase, so only the argument's case changes; the comparison is
     * exact equality, so a value with extra text or spaces, such as "Samsung Inc", does not match.
     */
    fun isSamsung(manufacturer: String): Boolean = manufacturer.toLowerCase() == "samsung".toLowerCase()
    fun isHtc(manufacturer: String): Boolean = manufacturer.toLowerCase() == "htc".toLowerCase()
    fun isHuawei(manufacturer: String): Boolean = manufacturer.toLowerCase() == "huawei".toLowerCase()
    fun isNexus(manufacturer: String): Boolean = manufacturer.toLowerCase() == "nexus".toLowerCase()
    fun isSony(manufacturer: String): Boolean = manufacturer.toLowerCase() == "sony".toLowerCase()
    fun isOnePlus(manufacturer: String): Boolean = manufacturer.toLowerCase() == "oneplus".toLowerCase()
    fun isAsus(manufacturer: String): Boolean = manufacturer.toLowerCase() == "asus".toLowerCase()
    fun isLenovo(manufacturer: String): Boolean = manufacturer.toLowerCase() == "lenovo".toLowerCase()
    /**
     * Accepts both "lg" and "lge" as spellings of this vendor.
     */
    fun isLg(manufacturer: String): Boolean = manufacturer.toLowerCase() == "lg".toLowerCase() || manufacturer.toLowerCase() == "lge".toLowerCase()
    fun isMicromax(manufacturer: String): Boolean = manufacturer.toLowerCase() == "micromax".toLowerCase()
    fun isMotorola(manufacturer: String): Boolean = manufacturer.toLowerCase() == "motorola".toLowerCase()
    fun isWiko(manufacturer: String): Boolean = manufacturer.toLowerCase() == "wiko".toLowerCase()
    fun isWileyfox(manufacturer: String): Boolean = manufacturer.toLowerCase() == "wileyfox".toLowerCase()
    fun isZopo(manufacturer: String): Boolean = manufacturer.toLowerCase() == "zopo".toLowerCase()
    fun isZte(manufacturer: String): Boolean = manufacturer.toLowerCase() == "zte".toLowerCase()

    fun isHtc(): Boolean = isHtc(MANUFACTURER.toLowerCase())

}
