/*
 * Gathers facts about the device, locale, app and OS as plain values, mostly through the context
 * held in Opal.ctx. Opal.ctx must be set before calling any method that dereferences it, or that
 * call throws a NullPointerException. All functions sit in a companion object and keep no state
 * between calls; screen values are taken from UiHelper. Several lookups report failure as null, -1
 * or an empty string instead of throwing.
 */
package co.syvitro.opal.sdk.util.helper

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.telephony.TelephonyManager
import android.view.WindowManager

import androidx.annotation.Keep
import androidx.core.content.pm.PackageInfoCompat

import co.syvitro.opal.sdk.Opal

import java.io.File
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal class DeviceHelper {

    @Keep
    internal companion object {

        /**
         * Kotlin's infix and binds tighter than >=, so only the size bits are compared:
         * SCREENLAYOUT_SIZE_NORMAL (2) gives "smartphone", while LARGE (3) and XLARGE (4) give
         * "tablet".
         */
        fun getDeviceType(): String {
                return if (Opal.ctx!!.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                    "tablet"
                else
                    "smartphone"
            }

        /**
         * Uppercasing with Locale.US keeps the result the same whatever the device language is; an
         * empty manufacturer string yields null.
         */
        fun getDeviceManufacturer(): String? {
                val manufacturer = Build.MANUFACTURER

                return if (!UtilitiesHelper.isEmpty(manufacturer)) {
                    manufacturer.uppercase(Locale.US)
                }
                else {
                    null
                }
            }

        fun getDeviceModel(): String {
                return Build.MODEL
            }

        fun getScreenWidth(): Int {
               return UiHelper.screenWidth
            }

        fun getScreenHeight(): Int {
                return UiHelper.screenHeight
            }

        fun getScreenDensity(): Float {
                return UiHelper.screenDensity
            }

        /**
         * Any exception from getting the telephony service or reading the SIM operator is printed
         * and turned into null.
         */
        fun getNetworkOperator(): String? {

                try {
                    val manager = Opal.ctx!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                        ?: return null

                    return manager.simOperator
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }

        /**
         * Uses the country of the network the device is registered on, not the SIM's; unlike
         * getNetworkOperator, this one has no try, so exceptions reach the caller.
         */
        fun getCountry(): String? {
                val manager = Opal.ctx!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

                return if (manager != null && !UtilitiesHelper.isEmpty(manager.networkCountryIso)) {
                    manager.networkCountryIso.uppercase(Locale.US)

                }
                else {
                    null
                }
            }

        fun getOperatingSystemVersion(): String {
                return Build.VERSION.RELEASE
            }

        fun getLanguage(): String? {
                return Locale.getDefault().language
            }

        /**
         * Falls back to "ZZ" when the default locale has no country part.
         */
        fun getRegion(): String {

                var countryCode = "ZZ"

                val locale = Locale.getDefault()
                if (locale != null && !UtilitiesHelper.isEmpty(locale.country)) {
                    countryCode = locale.country

                }

                if (UtilitiesHelper.isEmpty(countryCode)) {
                    return "ZZ"
                }
                else {
                    return countryCode
                }
            }

        /**
         * getOffset returns milliseconds for the current instant, daylight saving included, and
         * two divisions turn that into minutes: a +05:30 zone gives 19800000 / 1000 / 60 = 330.
         */
        fun getUtcOffset(): Long {
                return (TimeZone.getDefault().getOffset(Date().time) / 1000 / 60).toLong()
            }

        fun getOperatingSystemAPILevel(): Int {
                return Build.VERSION.SDK_INT
            }

        /**
         * Only checks whether a file named su exists in each listed directory, returning true at
         * the first hit; nothing is executed.
         */
        fun isRooted(): Boolean {
                val paths = arrayOf(
                    "/sbin/",
                    "/system/bin/",
                    "/system/xbin/",
                    "/data/local/xbin/",
                    "/data/local/bin/",
                    "/system/sd/xbin/",
                    "/system/bin/failsafe/",
                    "/data/local/"
                )
                for (path in paths) {
                    if (File(path + "su").exists()) return true
                }
                return false
            }

        fun getApplicationPackage(): String {
                return Opal.ctx!!.packageName
            }

        /**
         * Returns null when the package lookup fails, when a NullPointerException is raised, or
         * when the package has no versionName.
         */
        fun getApplicationVersion(): String? {

                try {
                    val packageInfo = Opal.ctx!!.packageManager.getPackageInfo(Opal.ctx!!.packageName, 0)
                    return packageInfo?.versionName
                }
                catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                catch (e: NullPointerException) {
                    e.printStackTrace()
                }

                return null
            }

        /**
         * PackageInfoCompat reads the full long version code on every API level; -1 marks a failed
         * lookup.
         */
        fun getApplicationBuild(): Long {

                try {
                    val packageManager = Opal.ctx!!.packageManager
                    val packageInfo =packageManager.getPackageInfo(Opal.ctx!!.packageName, 0)

                    return PackageInfoCompat.getLongVersionCode(packageInfo)
                }
                catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                catch (e: NullPointerException) {
                    e.printStackTrace()
                }

                return -1
            }

        fun getSdkVersion(): String {
                return TBOpalConfig.VERSION_NAME
            }

        fun getApplicationName(): String {
                val packageManager = Opal.ctx!!.packageManager
                var applicationInfo: ApplicationInfo? = null

                try {
                    val packageName = Opal.ctx!!.applicationInfo.packageName
                    applicationInfo = packageManager.getApplicationInfo(packageName, 0)
                }
                catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

                // When the lookup fails the label is an empty string; a styled label is read as its
                // plain text.
                val appName = (if (applicationInfo != null) packageManager.getApplicationLabel(applicationInfo) else "").toString()

                return appName
            }

        /**
         * Returns the display's Surface rotation constant (0 to 3 for 0, 90, 180 and 270 degrees),
         * or -1 if any exception occurs.
         */
        fun getRotation(): Int {
                try {
                    val windowManager: WindowManager = Opal.ctx!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    return windowManager.defaultDisplay.rotation
                }
                catch (e: Exception) {
                    return -1
                }
            }

        fun generateUUID(): String {
            return UUID.randomUUID().toString()
        }

        /**
         * Joins the two parts with a double colon: appId "a1" and uuid "u9" give "a1::u9".
         */
        fun createEntityId(appId: String, uuid: String): String {
            return appId + "::" + uuid
        }
    }
}
