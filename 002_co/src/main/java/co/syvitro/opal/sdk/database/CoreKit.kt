/*
 * CoreKit is the SDK's core kit, kept as one lazily created instance. Its job methods work with
 * job tags: addJobs registers the daily start, maintenance and advertising-id jobs, scheduleJobs
 * schedules those plus FCM registration, and clearOldJobs cancels work under old and initializer
 * tags. performMaintenance always maintains the database. After a restart it also resends the
 * pending user, preferences, events and push token through RequestManager.
 */
package co.syvitro.opal.sdk.database

import android.app.Application
import android.content.Context

import androidx.annotation.Keep

import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.job.TBOpalAdvertisingIdJob
import co.syvitro.opal.sdk.job.TBOpalDailyStartJob
import co.syvitro.opal.sdk.job.TBOpalFCMRegistrationJob
import co.syvitro.opal.sdk.job.TBOpalJob
import co.syvitro.opal.sdk.job.TBOpalMaintenanceJob
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.lifecycle.TBOpalActivityLifecycleCallbacks
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.TBOpalConfig

import java.util.ArrayList

import app.usersession.PreferenceRegistrar

@Keep
class CoreKit private constructor() : TBOpalKit() {

    ///////////////////////////////////////////////////
    /// TBOpalKit
    //////////////////////////////////////////////////

    override val name: String get() = KIT_CORE

    override val version: String
        get() = TBOpalConfig.VERSION_NAME

    override val feature: Int
        get() = -1

    override fun addJobs() {
        // Registers this kit's job classes under their tags before the superclass step runs.
        addKitJob(TBOpalDailyStartJob.TAG, TBOpalDailyStartJob::class.java)
        addKitJob(TBOpalMaintenanceJob.TAG, TBOpalMaintenanceJob::class.java)
        addKitJob(TBOpalAdvertisingIdJob.TAG, TBOpalAdvertisingIdJob::class.java)
        super.addJobs()
    }

    override fun initialize(){
    }

    /**
     * Maintains the database and, after a restart, resends pending user, preference, event and push token data.
     */
    override fun performMaintenance() {
        Logger.internal().d(TAG, "performMaintenance")
        DatabaseManager.getInstance().maintainDatabase()
        // Pending data is resent only when restart() returns true; otherwise only database
        // maintenance happens.
        if (TBOpalManager.getInstance().restart()) {
            // Any failure here, including a null serverStatus hitting the !!, is swallowed so that
            // preferences, events and the token are still attempted.
            try {
                val user = TBOpalManager.getInstance().activeUser
                if (user != null) {
                    // The user is resent only while its serverStatus reports false.
                    if (user.serverStatus!!.isFalse) {
                        RequestManager.getInstance().updateUserInOpal(user, false)
                    }
                }
            } catch (ignore: Exception) {
            }
            // Obtained for its side effect before pending preferences are read; the returned
            // instance is not used.
            PreferenceRegistrar.getInstance()
            // isAvailable on CoreKit always returns true, so this branch always runs.
            if (getInstance().isAvailable) {
                try {
                    val prefs = Preferences.pending
                    if (prefs != null) {
                        RequestManager.getInstance().updatePreferencesInOpal(prefs)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Event and token sends are not wrapped in try, so an exception from them leaves
            // performMaintenance.
            logPendingEvents()
            val pushToken = MessagingToken.pending
            if (pushToken != null) {
                RequestManager.getInstance().updatePushTokenInOpal(pushToken)
            }
        }
    }

    override fun scheduleJobs() {
        Logger.internal().d(TAG, "scheduleJobs")
        TBOpalDailyStartJob.scheduleJob(Opal.ctx!!)
        TBOpalMaintenanceJob.scheduleJob(Opal.ctx!!)
        TBOpalAdvertisingIdJob.scheduleJob(Opal.ctx!!)
        TBOpalFCMRegistrationJob.scheduleJob(Opal.ctx!!, false)
    }

    override val isAvailable: Boolean
        get() = true

    override fun clearOldJobs() {
        // Cancels work under the OLD_TAG and initializer tags so it does not run beside the jobs
        // scheduled under current tags.
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalDailyStartJob.OLD_TAG)
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalMaintenanceJob.OLD_TAG)
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalAdvertisingIdJob.OLD_TAG)
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalJob.DAILY_START_INITIALIZER_TAG)
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalJob.MAINTENANCE_INITIALIZER_TAG)

        // Registration job names are cancelled under both the PREFIX and OLD_PREFIX forms.
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalJob.PREFIX + "GCM_registration_job")
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalJob.OLD_PREFIX +"GCM_registration_job")
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalJob.PREFIX + "register_for_push_job")
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalJob.OLD_PREFIX + "register_for_push_job")
    }

    ///////////////////////////////////////////////////
    /// Helpers
    ///////////////////////////////////////////////////

    private fun logPendingEvents() {
        Logger.internal().d(TAG, "logPendingEvents")
        // A null or empty list sends nothing; the cast throws if the list is not an ArrayList.
        Event.pendingEvents?.let {
            if (it.isNotEmpty()) {
                RequestManager.getInstance().logEventsInOpal(it as ArrayList<Event>)
            }
        }
    }

    @Keep
    companion object {

        private const val TAG = "CoreKit"

        private var instance: CoreKit? = null

        /**
         * Only the first call creates the instance and registers the activity lifecycle callbacks.
         * That call needs Opal.ctx to be an Application, or the cast throws. Later calls return
         * the same object.
         */
        fun getInstance():CoreKit{
            if (instance == null) {
                instance = CoreKit()
                (Opal.ctx as Application).registerActivityLifecycleCallbacks(TBOpalActivityLifecycleCallbacks.getInstance())
            }
            return instance!!
        }
    }
}
