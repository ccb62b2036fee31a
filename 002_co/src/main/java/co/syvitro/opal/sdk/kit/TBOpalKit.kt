/*
 * Defines the base for feature kits and a shared static registry for them. getKitWithName builds a
 * kit by reflection, and the registry maps kits by name. initializeKits then takes each registered
 * kit through initialize, addJobs and scheduleJobs. Each kit gathers its job classes in its own
 * map, and addJobs copies them into the shared availableJobs map after clearOldJobs.
 * validateKitVersions requires every registered kit to report the same version.
 */
package co.syvitro.opal.sdk.kit

import androidx.annotation.Keep
import co.syvitro.opal.sdk.configuration.ConfigurationManager
import co.syvitro.opal.sdk.exception.TBOpalConfigurationException
import co.syvitro.opal.sdk.util.helper.Logger
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

@Keep
abstract class TBOpalKit {

    abstract val name: String
    abstract val feature: Int
    abstract val version: String

    // Availability is reread from the configuration on every read.
    open val isAvailable: Boolean
        get() = ConfigurationManager.getInstance().isFeatureEnabled(feature)

    abstract fun initialize()

    abstract fun clearOldJobs()

    abstract fun scheduleJobs()

    abstract fun performMaintenance()

    /**
     * Kits are keyed by name, so registering a second kit with the same name replaces the first.
     */
    fun registerKit() {
        availableKits[name] = this
    }

    fun unregisterKit() {
        // The two-argument remove deletes the entry only if it still maps to this instance, so a
        // stale kit cannot evict a newer kit that took its name.
        availableKits.remove(name, this)
    }

    /**
     * Maps job names to worker classes for this kit only; adding an existing name overwrites the
     * class.
     */
    private val kitJobs = ConcurrentHashMap<String, Class<*>>()

    fun addKitJob(name: String, clazz: Class<*>) {
        kitJobs[name] = clazz
    }

    /**
     * putAll overwrites matching names in the shared map, so when two kits add the same job name,
     * the last kit to call this wins.
     */
    open fun addJobs() {
        clearOldJobs()
        availableJobs.putAll(kitJobs)
    }

    @Keep
    companion object {

        private const val TAG = "TBOpalKit"


        private var instance: TBOpalKit? = null

        fun getInstance(): TBOpalKit? = instance

        fun setInstance(newInstance: TBOpalKit?) {
            instance = newInstance

        }

        const val KIT_CORE = "OPAL_CORE"
        const val KIT_PUSH = "OPAL_PUSH"
        const val KIT_ANALYTICS = "OPAL_ANALYTICS"
        const val KIT_PLACES = "OPAL_PLACES"
        const val KIT_IN_APP = "OPAL_IN_APP"

        /**
         * Lenient parsing that ignores unknown keys lets payloads carry fields this code does not
         * model.
         */
        val json = Json {
            isLenient = true
            ignoreUnknownKeys = true
        }

        private val allKits = hashMapOf(
            Pair(KIT_CORE, "co.syvitro.opal.sdk.database.CoreKit"),
            Pair(KIT_ANALYTICS, "co.syvitro.opal.sdk.analytics.OpalAnalytics"),
            Pair(KIT_PUSH, "co.syvitro.opal.sdk.push.OpalPush"),
            Pair(KIT_PLACES, "co.syvitro.opal.sdk.places.OpalPlaces"),
            Pair(KIT_IN_APP, "co.syvitro.opal.sdk.inapp.OpalInApp")
        )

        val availableKits = ConcurrentHashMap<String, TBOpalKit>()
        val availableJobs = ConcurrentHashMap<String, Class<*>>()

        fun getKitsList(): Collection<TBOpalKit> = availableKits.values

        @JvmStatic
        fun getKitByName(name: String): TBOpalKit? = availableKits[name]

        // Creates a kit by reflection through its static init method; the push kit takes a string argument.
        fun getKitWithName(kit: String, data: String? = null): TBOpalKit? {
            return try {
                // An unknown kit key makes the lookup null, and the null assertion throws; the
                // catch below logs it and returns null.
                Class.forName(allKits[kit]!!)
                    .let { clazz ->
                        val kitInstance = if (kit == KIT_PUSH) {
                            clazz.getMethod("init", String::class.java)
                                .invoke(clazz, data)
                        } else {
                            clazz.getMethod("init")
                                .invoke(clazz)
                        }
                        // This return exits getKitWithName directly. A null or non-kit result from
                        // init fails the cast, and the catch turns that into null.
                        return kitInstance as TBOpalKit

                    }
            } catch (e: Exception) {
                Logger.internal().e(TAG, "getKit $kit", e)
                null
            }
        }

        @JvmStatic
        fun registerKits(vararg opalKits: TBOpalKit?) {
            // Null entries are skipped, and kits with duplicate names overwrite earlier ones.
            opalKits.forEach { it?.let { availableKits[it.name] = it } }
        }

        @JvmStatic
        fun registerKits(opalKits: ArrayList<TBOpalKit>?) {
            // A null list registers nothing.
            opalKits?.toTypedArray()?.apply {
                registerKits(*this)
            }
        }

        @JvmStatic
        fun initializeKits() {
            // This reverses the map's iteration order, which ConcurrentHashMap does not tie to
            // registration order. Each kit finishes all three steps before the next kit starts.
            getKitsList().reversed()
                .forEach {
                    it.initialize()
                    it.addJobs()
                    it.scheduleJobs()
                }
        }

        @Throws(TBOpalConfigurationException::class)
        fun validateKitVersions() {
            // Versions are collected into a set. For example, kits at "1.2" and "1.3" give a size
            // of 2, and the exception message then lists both. An empty registry passes.
            val kitVersions = HashSet<String>()
            getKitsList().forEach {
                kitVersions.add(it.version)
            }
            if (kitVersions.size > 1) {
                throw TBOpalConfigurationException(TBOpalConfigurationException.INVALID_KIT_VERSIONS + kitVersions)
            }
        }


    }

}
