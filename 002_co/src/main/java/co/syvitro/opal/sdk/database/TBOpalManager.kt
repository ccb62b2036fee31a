/*
 * Keeps one process-wide manager that holds the SDK's CoreOptions, registers the kits those
 * options enable and starts the SDK. init must run first: it records the context and starts the
 * executor. On that executor it takes options from opal_sdk.properties, from the options passed
 * in, or from a local properties copy, and then calls startOpal. startOpal creates the
 * application, sets the log level, ensures an active user, updates the device record when needed
 * and initializes the registered kits. forceStart, performMaintenance and setAdvertisingId queue
 * their work on the same executor.
 */
package co.syvitro.opal.sdk.database

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import app.usersession.CoreOptionsParser
import app.usersession.UserSessionHelper
import co.syvitro.opal.sdk.InitializationMode
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.config.CoreOptions
import co.syvitro.opal.sdk.exception.TBOpalConfigurationException
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.exception.TBOpalNotInitializedException
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.util.Extensions
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.ManifestValidator
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

class TBOpalManager private constructor() {

    /**
     * Loaded from opal_sdk_local.properties on the first read while null, which needs Opal.ctx to
     * have been set by init. The assignment inside the getter goes through the default setter. If
     * the load yields null, it is tried again on every read.
     */
    var coreOptions: CoreOptions? = null
        get() {
            if (field == null) {
                coreOptions = CoreOptionsParser.load(Opal.ctx!!, "opal_sdk_local.properties")
            }
            return field
        }

    /**
     * Throws a NullPointerException when no current application exists, whereas
     * currentApplicationOrThrow throws a TBOpalNotInitializedException instead.
     */
    val currentApplication: Application
        get() = Application.getCurrentApplication()!!

    val activeUser: User?
        get() = currentApplication.activeUser

    val currentApplicationOrThrow: Application
        @Throws(TBOpalException::class)
        get() {
            val currentApplication = Application.getCurrentApplication()
            return if (currentApplication != null) {
                currentApplication
            } else {
                throw TBOpalNotInitializedException(TBOpalNotInitializedException.NOT_INITIALIZED)
            }
        }

    @Throws(TBOpalException::class)
    fun getActivePushGateway(senderId: String, initializationMode: InitializationMode): PushGateway {
        // An empty senderId is rejected with MISSING_FCM_SENDER_ID before any gateway lookup.
        // Otherwise the gateway for the current application is fetched or created.
        if (!UtilitiesHelper.isEmpty(senderId)) {
            return PushGateway.getOrCreatePushGateway(currentApplication, senderId, initializationMode)
        } else {
            throw TBOpalConfigurationException(TBOpalConfigurationException.MISSING_FCM_SENDER_ID)
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private fun addKits(options: CoreOptions?) {
        // CoreKit is always registered first. Every other kit is added only when its flag is
        // enabled and getKitWithName finds it, so a missing kit is skipped without error. Only the
        // push kit lookup receives senderId, and null options register nothing.
        if (options != null) {
            Logger.internal().d(TAG, "addKits")
            val kits = ArrayList<TBOpalKit>()
            kits.add(CoreKit.getInstance())

            if (options.isAnalyticsKitEnabled) {
                val kit = TBOpalKit.getKitWithName(TBOpalKit.KIT_ANALYTICS)
                if (kit != null) {
                    kits.add(kit)
                }
            }
            if (options.isPushKitEnabled) {
                val kit = TBOpalKit.getKitWithName(TBOpalKit.KIT_PUSH, options.senderId)
                if (kit != null) {
                    kits.add(kit)
                }
            }
            if (options.isPlacesKitEnabled) {
                val kit = TBOpalKit.getKitWithName(TBOpalKit.KIT_PLACES)
                if (kit != null) {
                    kits.add(kit)
                }
            }
            if (options.isInAppKitEnabled) {
                val kit = TBOpalKit.getKitWithName(TBOpalKit.KIT_IN_APP)
                if (kit != null) {
                    kits.add(kit)
                }
            }
            TBOpalKit.registerKits(kits)
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private fun addKits(kitsSet: HashSet<String>?, senderId: String?) {
        // Works like the options overload but is driven by kit names and passes senderId to every
        // lookup. Names that getKitWithName cannot resolve are dropped.
        if (kitsSet != null) {
            Logger.internal().d(TAG, "addKits")
            val kits = ArrayList<TBOpalKit>()
            kits.add(CoreKit.getInstance())
            for (kitName in kitsSet) {
                val kit = TBOpalKit.getKitWithName(kitName, senderId)
                if (kit != null) {
                    kits.add(kit)
                }
            }
            TBOpalKit.registerKits(kits)
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private fun startOpal(force: Boolean = false, restart: Boolean = true): Boolean {
        Logger.internal().d(TAG, "startOpal")

        // The version and manifest checks run before the try block, so only a TBOpalException
        // thrown inside the try becomes a false result.
        TBOpalKit.validateKitVersions()

        ManifestValidator.validateManifest()

        return try {
            // Missing options are reported through the catch below, which logs the message and
            // returns false.
            if (coreOptions == null) {
                throw TBOpalNotInitializedException("coreOptions == null")
            }

            val app = Application.getOrCreateApplication(coreOptions!!)

            Logger.logLevel = if (coreOptions!!.isInProduction) Logger.DEFAULT_PRODUCTION_LOG_LEVEL else Logger.DEFAULT_DEVELOPMENT_LOG_LEVEL
            // restart only changes logging. True logs a restart; false logs the version banner
            // here and the success line after the kits start. Because restart defaults to true,
            // forceStart's startOpal(true) counts as a restart.
            if (restart) {
                Logger.internal().e(TAG, "restart")
            } else {
                Logger.external().d("Initializing OPAL v.4.0.1")
            }
            UserSessionHelper.ensureActiveUser()
            val device = app.device

            device?.let {
                val sdkVersionChanged = it.sdkVersionChanged()
                val needsUpdate = it.needsUpdate()
                Logger.internal().d(TAG, "device needs update $needsUpdate")
                // force bypasses needsUpdate: forceStart passes true, so updateDeviceInOpal runs
                // even when needsUpdate() is false. sdkVersionChanged is read beforehand and
                // passed along.
                if (needsUpdate || force) {
                    RequestManager.getInstance().updateDeviceInOpal(sdkVersionChanged)
                }
            }

            TBOpalKit.initializeKits()

            if(!restart) {
                Logger.external().d("OPAL was initialized successfully")
            }

            return true
        } catch (e: TBOpalException) {
            Logger.external().e("${e.message}")

            return false
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun forceStart() {
        TBOpalExecutor.submit(TBOpalRunnable(TAG, "forceStart") {
            startOpal(true)
        })
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun restart(): Boolean {
        // Runs on the calling thread, unlike forceStart, and does not force a device update.
        return startOpal(false, true)
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun performMaintenance() {
        TBOpalExecutor.submit(TBOpalRunnable(TAG, "performMaintenance") {
            // size is read once, while each kit is fetched by index from a fresh getKitsList()
            // call. Unavailable kits are skipped.
            val size = TBOpalKit.getKitsList().size
            for (i in 0 until size) {
                val kit = TBOpalKit.getKitsList().elementAt(i)
                if (kit.isAvailable) {
                    kit.performMaintenance()
                }
            }
        })
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun setAdvertisingId(advertisingId: String) {
        TBOpalExecutor.submit(TBOpalRunnable(TAG, "setAdvertisingId") {
            val device = currentApplication.device
            // Writes only when a device exists and its stored ID differs, so repeated calls with
            // the same value change nothing.
            if (device != null && device.advertisingID != advertisingId) {
                Logger.internal().e(TAG, "Setting Advertising ID: $advertisingId")
                device.advertisingID = advertisingId
            }
        })
    }

    @Keep
    companion object {

        private val TAG = "TBOpalManager"
        private var instance: TBOpalManager? = null

        @JvmStatic
        fun getInstance(): TBOpalManager {
            // Creates the manager on the first call and returns that same instance afterwards.
            if (instance == null) {
                instance = TBOpalManager()
            }
            return instance!!

        }

        fun init(context: Context, coreOptions: CoreOptions? = null) {
            // Outside the main process init returns at once, so no context, executor or options
            // are set there.
            if (!Extensions.isInMainProcess(context)) {
                return
            }

            // Opal.ctx is set before any task is queued because the coreOptions getter, and
            // through it startOpal, reads it.
            Opal.ctx = context
            TBOpalExecutor.init()

            TBOpalExecutor.submit(TBOpalRunnable(TAG, "init") {
                // Checks the app's private file list for the local properties copy, and any
                // exception counts as the file being absent.
                fun localPropertiesFileExist(): Boolean {
                    return try {
                        if (context.fileList().contains("opal_sdk_local.properties")) {
                            Logger.internal().d("CoreOptionsParser", "opal_sdk_local.properties found")
                            true
                        } else {
                            Logger.internal().d("CoreOptionsParser", "opal_sdk_local.properties is missing")
                            false
                        }
                    } catch (e: Exception) {
                        Logger.internal().e("CoreOptionsParser", "localPropertiesFileExist", e)
                        false
                    }
                }

                // When CoreOptionsParser finds opal_sdk.properties, its options are turned into
                // kits, saved and then stored on the manager.
                if (CoreOptionsParser.exists(context)) {
                    Logger.internal().e("init", "with file")
                    val manager = getInstance()
                    val options = CoreOptionsParser.load(context, "opal_sdk.properties")
                    getInstance().addKits(options)
                    CoreOptionsParser.save(context, options)
                    manager.coreOptions = options
                } else {
                    if (coreOptions != null) {
                        Logger.internal().e("init", "with coreOptions")
                        // Options passed in come from Opal.start, which builds them from the kits
                        // the app registered before it, so addKits is not needed on this path.
                        CoreOptionsParser.save(context, coreOptions)
                        getInstance().coreOptions = coreOptions
                    } else {
                        Logger.internal().e("init", "with local file")
                        // The local copy is parsed only when no options are held yet or no kit has
                        // been registered. Otherwise the existing state is kept.
                        if (getInstance().coreOptions == null || TBOpalKit.getKitsList().isEmpty()) {
                            if (localPropertiesFileExist()) {
                                Logger.internal().e("init", "parse local file")
                                val manager = getInstance()
                                val options = CoreOptionsParser.load(context, "opal_sdk_local.properties")
                                getInstance().addKits(options)
                                manager.coreOptions = options
                            }
                        }
                    }
                }

                // On success the task ends here. Otherwise, whether the options are null or
                // startOpal returned false, the current options (possibly null) are saved and the
                // executor is stopped with shutdownNow.
                if (getInstance().coreOptions != null && getInstance().startOpal(restart = false)) {
                    return@TBOpalRunnable
                }

                CoreOptionsParser.save(context, getInstance().coreOptions)

                TBOpalExecutor.shutdownNow()
            })


        }
    }
}
