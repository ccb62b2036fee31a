package co.syvitro.opal.sdk.database

import androidx.annotation.Keep
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.DeviceHelper
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import app.usersession.UserSessionHelper

class Device : TBOpalDatabaseObject(Tables.TABLE_DEVICE) {

    override fun getType(): Int {
        // 2 is the type code this record reports to the database layer.
        return MODEL_TYPE_DEVICE
    }

    /**
     * @return the last inbox access time of the user
     */
    /**
     * @param lastInboxAccess the last inbox access time of the user
     */
    var lastInboxAccess: Long
        get() = contentValues.getAsLong("lastInboxAccess")
        set(lastInboxAccess) {
            contentValues.put("lastInboxAccess", lastInboxAccess)
        }

    /**
     * @return the device's UniqueID
     */
    /**
     * @param entityID the device's UniqueID
     */
    var entityID: String = ""
        get() {
            field = contentValues.getAsString("entityID")

            val applicationKey = TBOpalManager.getInstance().coreOptions?.applicationKey

            // An entity ID built from the current app key ends with the default user id
            if (applicationKey != null && field.startsWith(applicationKey)) {
                // The stored ID is the application key followed by the default user id, so the
                // last UUID_LENGTH characters are that user id.
                val uidIndex = field.length - Statics.UUID_LENGTH
                val defaultUserId = field.substring(uidIndex)
                // Reading entityID has side effects: each read for an ID built from the current
                // key resets the cached user id and re-announces the default user.
                UserSessionHelper.cachedUserId = defaultUserId
                Opal.userObservable.setDefaultUser(UserSessionHelper.cachedUserId!!)
            }

            return field
        }
        set(value) = contentValues.put("entityID", value)

    /**
     * @return the device's Android ID
     */
    /**
     * @param androidID the device's Android ID
     */
    var androidID: String?
        get() = contentValues.getAsString("androidID")
        set(androidID) {
            contentValues.put("androidID", androidID)
        }

    /**
     * @return the international mobile equipment identity of the device
     */
    /**
     * @param imei the international mobile equipment identity of the device
     */
    var imei: String?
        get() = contentValues.getAsString("imei")
        set(imei) {
            contentValues.put("imei", imei)
        }

    /**
     * @return opal log server device type
     */
    /**
     * @param deviceType opal log server device type
     */
    var deviceType: String?
        get() = contentValues.getAsString("deviceType")
        set(deviceType) {
            contentValues.put("deviceType", deviceType)
        }

    /**
     * @return opal log server device manufacturer
     */
    /**
     * @param deviceManufacturer opal log server device manufacturer
     */
    var deviceManufacturer: String?
        get() = contentValues.getAsString("deviceManufacturer")
        set(deviceManufacturer) {
            contentValues.put("deviceManufacturer", deviceManufacturer)
        }

    /**
     * @return opal log server device model
     */
    /**
     * @param deviceModel opal log server device model
     */
    var deviceModel: String?
        get() = contentValues.getAsString("deviceModel")
        set(deviceModel) {
            contentValues.put("deviceModel", deviceModel)
        }

    /**
     * @return opal log server device screen width
     */
    /**
     * @param screenWidth opal log server device screen width
     */
    var screenWidth: Int
        get() = contentValues.getAsInteger("screenWidth")
        set(screenWidth) {
            contentValues.put("screenWidth", screenWidth)
        }

    /**
     * @return opal log server device screen height
     */
    /**
     * @param screenHeight opal log server device screen height
     */
    var screenHeight: Int
        get() = contentValues.getAsInteger("screenHeight")
        set(screenHeight) {
            contentValues.put("screenHeight", screenHeight)
        }

    /**
     * @return opal log server device screen density factor
     */
    /**
     * @param screenDensity opal log server device screen density factor
     */
    var screenDensity: Float
        get() = contentValues.getAsFloat("screenDensity")
        set(screenDensity) {
            contentValues.put("screenDensity", screenDensity)
        }

    /**
     * @return opal log server device carrier
     */
    /**
     * @param networkOperator opal log server device carrier
     */
    var networkOperator: String?
        get() = contentValues.getAsString("networkOperator")
        set(networkOperator) {
            contentValues.put("networkOperator", networkOperator)
        }

    /**
     * @return opal log server device country code
     */
    /**
     * @param countryCode opal log server device country code
     */
    var countryCode: String?
        get() = contentValues.getAsString("countryCode")
        set(countryCode) {
            contentValues.put("countryCode", countryCode)
        }

    /**
     * @return the device's Advertising ID
     */
    /**
     * @param advertisingID the device's Advertising ID
     */
    var advertisingID: String?
        get() = contentValues.getAsString("advertisingID")
        set(advertisingID) {
            contentValues.put("advertisingID", advertisingID)
            // Changing the advertising ID marks the record as not synced with the server and
            // persists it at once, unlike the other setters, which only change memory until save()
            // is called.
            setStatusFalse()
            save()
        }

    /**
     * @return the operating system API level of the device
     */
    /**
     * @param operatingSystemAPILevel the operating system API level of the device
     */
    var operatingSystemAPILevel: Int
        get() = contentValues.getAsInteger("operatingSystemAPILevel")
        set(operatingSystemAPILevel) {
            contentValues.put("operatingSystemAPILevel", operatingSystemAPILevel)
        }

    /**
     * @return true if the device is rooted, else false
     */
    /**
     * @param rooted true if the device is rooted, else false
     */
    var isRooted: Boolean
        get() = contentValues.getAsInteger("isRooted") == 1
        set(rooted) {
            // Stored as 1 or 0; any other stored value reads as false.
            contentValues.put("isRooted", if (rooted) 1 else 0)
        }

    /**
     * @return the operating system version of the device
     */
    /**
     * @param osVersion the operating system version of the device
     */
    var osVersion: String
        get() = contentValues.getAsString("osVersion")!!
        set(osVersion) {
            contentValues.put("osVersion", osVersion)
        }

    /**
     * @return the language
     */
    /**
     * @param language the language
     */
    var language: String?
        get() = contentValues.getAsString("language")
        set(language) {
            contentValues.put("language", language)
        }

    /**
     * @return the region
     */
    /**
     * @param region the region
     */
    var region: String
        get() = contentValues.getAsString("region")!!
        set(region) {
            contentValues.put("region", region)
        }

    /**
     * @return the utc offset of this device
     */
    /**
     * @param utcOffset the utc offset of this device
     */
    var utcOffset: Long
        get() = contentValues.getAsLong("utcOffset")
        set(utcOffset) {
            contentValues.put("utcOffset", utcOffset)
        }

    var createdAt: Long
        get() = if (contains("createdAt")) {
            contentValues.getAsLong("createdAt")
        } else 0
        set(createdAt) {
            contentValues.put("createdAt", createdAt)
        }

    /**
     * @return the application package that this device belongs to.
     */
    /**
     * @param appPackage the application package that this device belongs to.
     */
    var appPackage: String
        get() = contentValues.getAsString("appPackage")!!
        set(appPackage) {
            contentValues.put("appPackage", appPackage)
        }

    /**
     * @return the application version
     */
    /**
     * @param appVersion the application version
     */
    var appVersion: String?
        get() = contentValues.getAsString("appVersion")
        set(appVersion) {
            contentValues.put("appVersion", appVersion)
        }

    /**
     * @return the application build
     */
    /**
     * @param appBuild the application build
     */
    var appBuild: Long
        get() = contentValues.getAsLong("appBuild")
        set(appBuild) {
            contentValues.put("appBuild", appBuild)
        }

    /**
     * @return the sdk version
     */
    /**
     * @param sdkVersion the sdk version
     */
    var sdkVersion: String
        get() = contentValues.getAsString("sdkVersion")!!
        set(sdkVersion) {
            contentValues.put("sdkVersion", sdkVersion)
        }

    /**
     * @return true if the device has already been updated
     */
    private val isUpdated: Boolean
        get() {
            Logger.internal().d(TAG, "Device server status: " + serverStatus!!.status)

            val isUpdated = !serverStatus!!.isFalse
            Logger.internal().d(TAG, "Device is updated: $isUpdated")

            return isUpdated
        }

    /**
     * @return true if the device has changed its data
     */
    private val hasChanged: Boolean
        get() {
            // The first mismatch ends the check. Screen size, density and advertising ID are not
            // compared, so changes to them alone do not trigger a refresh.
            if (!UtilitiesHelper.compareStringParameters(DeviceHelper.getDeviceType(), deviceType)) {
                return true
            }
            if (!UtilitiesHelper.compareStringParameters(DeviceHelper.getDeviceManufacturer(), deviceManufacturer)) {
                return true
            }
            if (!UtilitiesHelper.compareStringParameters(DeviceHelper.getDeviceModel(), deviceModel)) {
                return true
            }
            if (!UtilitiesHelper.compareStringParameters(DeviceHelper.getNetworkOperator(), networkOperator)) {
                return true
            }
            if (!UtilitiesHelper.compareStringParameters(DeviceHelper.getCountry(), countryCode)) {
                return true
            }
            if (!UtilitiesHelper.compareStringParameters(DeviceHelper.getOperatingSystemVersion(), osVersion)) {
                return true
            }
            if (!UtilitiesHelper.compareStringParameters(DeviceHelper.getLanguage(), language)) {
                return true
            }
            if (!UtilitiesHelper.compareStringParameters(DeviceHelper.getRegion(), region)) {
                return true
            }
            if (!UtilitiesHelper.compareLongParameters(DeviceHelper.getUtcOffset(), utcOffset)) {
                return true
            }
            if (!UtilitiesHelper.compareIntParameters(DeviceHelper.getOperatingSystemAPILevel(), operatingSystemAPILevel)) {
                return true
            }
            if (!UtilitiesHelper.compareBooleanParameters(DeviceHelper.isRooted(), isRooted)) {
                return true
            }
            if (!UtilitiesHelper.compareStringParameters(DeviceHelper.getApplicationPackage(), appPackage)) {
                return true
            }
            if (!UtilitiesHelper.compareStringParameters(DeviceHelper.getApplicationVersion(), appVersion)) {
                return true
            }
            if (!UtilitiesHelper.compareLongParameters(DeviceHelper.getApplicationBuild(), appBuild)) {
                return true
            }
            return if (!UtilitiesHelper.compareStringParameters(DeviceHelper.getSdkVersion(), sdkVersion)) {
                true
            } else false

        }

    /**
     * @return true if the device is not updated or has changed its data, otherwise it returns false
     */
    fun needsUpdate(): Boolean {
        // hasChanged is checked first; if it is true, isUpdated is not read and its log lines are
        // skipped. Either way a true result refreshes and saves all fields before returning.
        val needsUpdate = hasChanged || !isUpdated

        if (needsUpdate) {
            updateDeviceInfo()
        }

        return needsUpdate
    }

    /**
     * Checks whether the major version of the stored SDK version differs from the current one
     */
    fun sdkVersionChanged(): Boolean {
        // Only the first character is compared. For example, "4.1.0" gives false and "3.9.2" gives
        // true, but "40.0" would also count as unchanged.
        val sdkVersionFirstDigit = sdkVersion.substring(0, 1)
        return "4" != sdkVersionFirstDigit
    }

    /**
     * Sets the information of the Device in the persistent memory
     */
    private fun setDeviceInfo(appKey: String) {
        // Create the Client Unique ID
        if (!contains("entityID")) {
            // A new ID is made only when none is stored, so an existing device keeps its identity
            // and default user across sessions.
            val defaultUserId = DeviceHelper.generateUUID()
            UserSessionHelper.cachedUserId = defaultUserId
            Opal.userObservable.setDefaultUser(UserSessionHelper.cachedUserId!!)
            // The companion's entityId is updated here and not when an existing device is loaded.
            entityId = DeviceHelper.createEntityId(appKey, defaultUserId)
            contentValues.put("entityID", entityId)
        }

        // Init inbox access time if not present
        if (!contains("lastInboxAccess")) {
            // Starts at 0 so the non-null lastInboxAccess getter has a value on a new device.
            contentValues.put("lastInboxAccess", 0)
        }

        // Then populate all the fields with DeviceHelper
        // We do this to always have an updated list of Device Info
        updateDeviceInfo()
    }

    /**
     * Updates public info of the Device in the persistent memory
     */
    private fun updateDeviceInfo() {
        // Update fields
        appBuild = DeviceHelper.getApplicationBuild()
        appPackage = DeviceHelper.getApplicationPackage()
        appVersion = DeviceHelper.getApplicationVersion()
        countryCode = DeviceHelper.getCountry()
        deviceManufacturer = DeviceHelper.getDeviceManufacturer()
        deviceModel = DeviceHelper.getDeviceModel()
        deviceType = DeviceHelper.getDeviceType()
        isRooted = DeviceHelper.isRooted()
        language = DeviceHelper.getLanguage()
        networkOperator = DeviceHelper.getNetworkOperator()
        operatingSystemAPILevel = DeviceHelper.getOperatingSystemAPILevel()
        osVersion = DeviceHelper.getOperatingSystemVersion()
        region = DeviceHelper.getRegion()
        screenDensity = DeviceHelper.getScreenDensity()
        screenHeight = DeviceHelper.getScreenHeight()
        screenWidth = DeviceHelper.getScreenWidth()
        sdkVersion = DeviceHelper.getSdkVersion()
        utcOffset = DeviceHelper.getUtcOffset()

        // Save values with updated fields
        save()
    }

    @Keep
    companion object {

        private const val TAG = "Device"

        var entityId: String? = null

        private var instance: Device? = null

        val oldDevices: List<Device>
            get() {
                val values = arrayOf(instance!!.entityID)
                // This lists every stored device except the current one. It needs an instance from
                // createDevice or getDeviceWithId before use.
                return TBOpalBaseDatabaseObject.select(Device::class.java, Tables.TABLE_DEVICE, "entityID != ?", values) as List<Device>
            }

        fun getDeviceWithId(id: Long?): Device {
            // The cached instance is reused only when its id matches; a different id loads from
            // the database and replaces the cache.
            if (instance != null && instance!!.id == id) {
                return instance!!
            }

            // A null id fails here, before any query runs.
            val values = arrayOf(id!!.toString())
            instance = TBOpalBaseDatabaseObject.selectSingle(Device::class.java, Tables.TABLE_DEVICE, "Id = ?", values, null) as Device
            // This read is for its side effect only: it restores the cached default user id from
            // the loaded device before the device is handed out.
            instance!!.entityID
            return instance!!
        }

        fun getDeviceWithEntityId(entityID: String): Device? {
            var previousDevicePersisted: Device? = null
            // An empty ID returns null without querying.
            if (UtilitiesHelper.isEmpty(entityID)) {
                return previousDevicePersisted
            }
            val values = arrayOf(entityID)
            previousDevicePersisted = TBOpalBaseDatabaseObject.selectSingle(Device::class.java, Tables.TABLE_DEVICE, "entityID = ?", values, null) as Device
            return previousDevicePersisted
        }

        /**
         * Creates the device once at the beginning of the session and updates always the same one
         */
        internal fun createDevice(appKey: String): Device {
            // A new instance replaces any cached one. setDeviceInfo saves first, then the server
            // status is set, and the second save stores that status.
            instance = Device()
            instance!!.setDeviceInfo(appKey)
            instance!!.setServerStatus()
            instance!!.save()
            return instance!!
        }
    }
}
