/*
 * Push messaging kit for the SDK: a singleton created on first read, which the kit framework
 * drives through addJobs, scheduleJobs, initialize and performMaintenance, and which the push
 * interface calls into. Enable, disable, registration and table-clearing requests are queued on
 * TBOpalExecutor as runnables. The companion functions then read and change the current
 * application's PushGateway (userPreference, deviceStatus, serverStatus), save it, and pass save a
 * lambda that asks FcmPushHelper to refresh the registration. senderId and initializationMode are
 * read with !!, so they must be set before initialize or a forced registration update. Incoming
 * notifications are routed by their type.
 */
package co.syvitro.opal.sdk.push

import androidx.annotation.Keep
import co.syvitro.opal.sdk.InitializationMode
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.configuration.ConfigurationManager
import co.syvitro.opal.sdk.database.InboxItem
import co.syvitro.opal.sdk.database.PushGateway
import co.syvitro.opal.sdk.database.TBOpalBaseDatabaseObject
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.exception.TBOpalConfigurationException
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.exception.TBOpalNotInitializedException
import co.syvitro.opal.sdk.job.TBCheckPermissionStatusJob
import co.syvitro.opal.sdk.job.TBOpalFCMRegistrationJob
import co.syvitro.opal.sdk.job.TBOpalJob
import co.syvitro.opal.sdk.job.TBRegisterForPushInOpalJob
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.PushInterface
import co.syvitro.opal.sdk.lifecycle.TBOpalActivityLifecycleCallbacks
import co.syvitro.opal.sdk.notification.NotificationType
import co.syvitro.opal.sdk.notification.OPBaseNotification
import co.syvitro.opal.sdk.push.inbox.InboxManager
import co.syvitro.opal.sdk.push.io.PushRequestManager
import co.syvitro.opal.sdk.push.rich.OpalRichPushMessageActivity
import co.syvitro.opal.sdk.push.util.helper.FcmPushHelper
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.ManifestValidator
import co.syvitro.opal.sdk.util.helper.OPCoreNotificationHelper
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import co.syvitro.opal.sdk.util.helper.areNotificationsEnabled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.notify.NotificationHelper
import app.notify.NotificationPushEmitter

internal class PushKit private constructor() : TBOpalKit(), PushInterface {
    /**
     * Must be set before initialize or a forced updatePushRegistration, because both dereference
     * it with !!. registerForPushMessaging instead logs an error and stops when it is empty.
     */
    override var senderId: String? = null
    /**
     * Passed with senderId to getActivePushGateway and also read with !!, so a null value throws
     * at those calls.
     */
    var initializationMode: InitializationMode? = null

    /**
     * Opal.ctx!! throws if the SDK context is not yet set, so this must run after it is.
     */
    override fun scheduleJobs() {
        Logger.internal().d(TAG, "scheduleJobs")
        TBRegisterForPushInOpalJob.scheduleJob(Opal.ctx!!)
        TBCheckPermissionStatusJob.scheduleJob(Opal.ctx!!)
    }

    /**
     * Steps in order: set up the notification helper, resolve the push gateway for the sender id
     * and mode, register the push lifecycle callbacks, then start an inbox fetch.
     */
    override fun initialize() {
        NotificationHelper.initialize()
        TBOpalManager.getInstance().getActivePushGateway(senderId!!, initializationMode!!)
        TBOpalActivityLifecycleCallbacks.getInstance().registerTBOpalActivityLifecycle(OPPushActivityLifecycle.instance, true)
        InboxManager.fetchInboxInternal()
    }

    /**
     * All steps share one try block, so an exception in an earlier step skips every later one and
     * is only logged. For example, a failed manifest check means the device status, read items and
     * deleted items are not synced and no inbox rows are removed.
     */
    override fun performMaintenance() {
        try {
            ManifestValidator.checkPlayServices()
            ManifestValidator.validateActivity("opal-push manifest validation", TBOpalNotificationActivity::class.java)
            ManifestValidator.validateActivity("opal-push manifest validation", OpalRichPushMessageActivity::class.java)
            syncDeviceStatus()
            InboxManager.getInstance()
            PushRequestManager.getInstance().readInboxItems(InboxManager.getReadItemsToSync())
            PushRequestManager.getInstance().deleteInboxItems(InboxManager.getDeletedItemsToSync())
            InboxManager.getInstance()
            // Removes Inbox rows whose category is null or equal to the string "-1"; the ? is
            // bound to that value below.
            val whereClause = "category is NULL OR category = ?"
            TBOpalBaseDatabaseObject.deleteFromTable("Inbox", whereClause, arrayOf("-1"))
        } catch (e: Exception) {
            Logger.internal().e("" + e.message)
        }

    }

    override fun fetchInboxInternal() {
        InboxManager.fetchInboxInternal()
    }


    /**
     * Registers the three push job classes under their tags before the base class adds its own.
     */
    override fun addJobs() {
        addKitJob(TBRegisterForPushInOpalJob.TAG, TBRegisterForPushInOpalJob::class.java)
        addKitJob(TBOpalFCMRegistrationJob.TAG, TBOpalFCMRegistrationJob::class.java)
        addKitJob(TBCheckPermissionStatusJob.TAG, TBCheckPermissionStatusJob::class.java)
        super.addJobs()
    }

    override fun notifyUnreadCount() {
        InboxManager.getInstance().updateInboxMessages()
    }

    override fun dismissNotificationsForUser(user: String) {
        NotificationHelper.dismissNotifications(user)
    }

    /**
     * Nothing is logged when the kit is not available; the call simply does nothing. The
     * registration itself runs later on the executor, and an exception while submitting is
     * reported as the SDK not being initialized.
     */
    override fun registerForPushMessaging(forceUpdate: Boolean) {
        if (UtilitiesHelper.isEmpty(senderId)) {
            Logger.external().e("OPAL", "FCMSenderID is invalid")
        } else if (isAvailable) {
            try {
                TBOpalExecutor.submit(
                        TBOpalRunnable(TAG, "registerForPushMessaging") {
                            updatePushRegistration(forceUpdate, this)
                        }
                )
            } catch (ignore: Exception) {
                Logger.external().e("Registering for Push Messaging", TBOpalNotInitializedException.NOT_INITIALIZED)
            }

        }
    }

    /**
     * Returns once the work is queued; enablePushInternal runs later on the executor. A failure to
     * submit is logged as the SDK not being initialized.
     */
    override fun enablePushMessaging() {
        val tag = "Enable Push Messaging"
        Logger.external().d(tag)
        try {
            TBOpalExecutor.submit(
                    TBOpalRunnable(TAG, "enablePushMessaging") {
                        enablePushInternal(this, tag)
                    })
        } catch (ignore: Exception) {
            Logger.external().e(tag, TBOpalNotInitializedException.NOT_INITIALIZED)
        }

    }

    /**
     * Mirrors enablePushMessaging: disablePushInternal runs later on the executor, and a
     * submission failure is logged as not initialized.
     */
    override fun disablePushMessaging() {
        val tag = "Disable Push Messaging"
        Logger.external().d(tag)
        try {
            TBOpalExecutor.submit(
                    TBOpalRunnable(TAG, "disablePushMessaging") {
                        disablePushInternal(this, tag)
                    })
        } catch (ignore: Exception) {
            Logger.external().e(tag, TBOpalNotInitializedException.NOT_INITIALIZED)
        }

    }


    /**
     * Clears the inbox table on the executor; a submission failure is only printed as a stack
     * trace.
     */
    override fun emptyTables() {
        try {
            TBOpalExecutor.submit(
                    TBOpalRunnable(TAG, "emptyTables") {
                        emptyInboxTable()
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * ONE_OFF and AUTOMATED are shown on the calling thread. CONFIGURATION is emitted on a new
     * Default-dispatcher coroutine that nothing keeps a handle to. Any other type is ignored.
     */
    override fun handleNotification(opBaseNotification: OPBaseNotification) {
        Logger.internal().d(TAG, "handleNotification with type " + opBaseNotification.type.name)
        when (opBaseNotification.type) {
            NotificationType.ONE_OFF, NotificationType.AUTOMATED -> NotificationHelper.instance.showNotification(opBaseNotification)
            NotificationType.CONFIGURATION -> CoroutineScope(Dispatchers.Default).launch {
                NotificationPushEmitter(opBaseNotification).emit()
            }
            else -> {}
        }
    }

    /**
     * Cancels work for two job names under both the old and the current tag prefix, four tags in
     * total.
     */
    override fun clearOldJobs() {
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalJob.OLD_PREFIX + "GCM_registration_job")
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalJob.OLD_PREFIX + "register_for_push_job")
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalJob.PREFIX + "GCM_registration_job")
        TBOpalJob.cancelAllWorkByTag(Opal.ctx!!, TBOpalJob.PREFIX + "register_for_push_job")
    }

    /**
     * True only when the kit is available, the current application resolves, it has a gateway and
     * that gateway's userPreference is true. A TBOpalException while resolving yields false.
     */
    override val isPushEnabled: Boolean
        get() {
            if (isAvailable) {
                try {
                    val gateway = TBOpalManager.getInstance().currentApplicationOrThrow.pushGateway

                    return gateway?.userPreference == true

                } catch (ignored: TBOpalException) {

                }
            }
            return false
        }

    override val version: String
        get() = "4.0.1"

    override val name: String
        get() = KIT_PUSH

    override val feature: Int
        get() = ConfigurationManager.FEATURE_PUSH

    @Keep
    companion object {
        private val TAG = PushKit::class.java.simpleName

        /**
         * Built on first read through the custom getter; assigning null makes the next read build
         * a new instance.
         */
        var instance: PushKit? = null
            get() {
                if (field == null) {
                    field = PushKit()
                }
                return field
            }

        /**
         * The same instance as the instance property, read as a call; named apart on the JVM so it
         * does not clash with that property's getter.
         */
        @JvmName("obtainInstance")
        fun getInstance(): PushKit? = instance

        /**
         * Prefers PushGateway.pending over the application's gateway. A pending gateway is always
         * saved, even when its deviceStatus is unchanged. The stored gateway is saved only when
         * deviceStatus differs from the channel's notification state. For example, stored true
         * with notifications now off sets false and saves with forceUpdateAfterSync. With no
         * gateway at all it returns without saving.
         */
        @JvmStatic
        fun syncDeviceStatus() {
            try {
                val tBOpalApplication = TBOpalManager.getInstance().currentApplicationOrThrow
                val ctx = Opal.ctx

                // A null context counts as notifications disabled.
                val notificationsEnabled = ctx != null && ctx.areNotificationsEnabled(OPCoreNotificationHelper.channelId)
                var needToRequest = false
                var pushGateway = PushGateway.pending
                if (pushGateway == null) {
                    pushGateway = tBOpalApplication.pushGateway
                } else {
                    needToRequest = true
                }

                if (pushGateway == null) return
                if (pushGateway.deviceStatus != notificationsEnabled || needToRequest) {
                    pushGateway.deviceStatus = notificationsEnabled
                    pushGateway.save(true, { forceUpdateAfterSync(pushGateway) })
                }
            } catch (e: TBOpalConfigurationException) {
                Logger.internal().e(TBCheckPermissionStatusJob.TAG, e)
            }

        }

        @JvmStatic
        fun emptyInboxTable() {
            InboxItem.emptyTable()
        }

        /**
         * Acts when deviceStatus and userPreference are both true, or when channel notifications
         * are off, there is no server status, or the status is not OK. Example: deviceStatus true,
         * userPreference false, channel on, status OK returns early with no success log. With no
         * gateway, the success message is still logged.
         */
        @JvmStatic
        fun disablePushInternal(pushKit: PushKit, tag: String) {
            if (pushKit.isAvailable) {
                try {
                    val tBOpalApplication = TBOpalManager.getInstance().currentApplicationOrThrow
                    val ctx = Opal.ctx
                    val systemNotificationsEnabled = ctx != null && ctx.areNotificationsEnabled(OPCoreNotificationHelper.channelId)
                    val pushGateway = tBOpalApplication.pushGateway
                    if (pushGateway != null) {
                        val status = pushGateway.serverStatus
                        if (pushGateway.deviceStatus && pushGateway.userPreference || (!systemNotificationsEnabled || status == null || !status.isOK)) {
                            pushGateway.userPreference = false
                            val currentCtx = Opal.ctx
                            // Unlike the check above, deviceStatus is refreshed with the
                            // no-argument areNotificationsEnabled rather than the channel-specific
                            // one.
                            pushGateway.deviceStatus = currentCtx != null && currentCtx.areNotificationsEnabled()
                            pushGateway.save(true, { forceUpdateAfterDisable(pushGateway) })
                        } else {
                            return
                        }
                    }
                    Logger.external().d("Successfully disabled Push Messaging")
                } catch (e: TBOpalException) {
                    Logger.external().e(tag, "" + e.message)
                }

            }
        }

        @JvmStatic
        fun forceUpdateAfterSync(pushGateway: PushGateway) {
            FcmPushHelper.forceUpdatePushMessagingRegistration(pushGateway)
        }

        /**
         * The inverse of disablePushInternal. It skips saving only when deviceStatus,
         * userPreference, channel notifications and an OK server status are all true. Otherwise it
         * sets userPreference true, refreshes deviceStatus and saves with forceUpdateIfEnabled.
         */
        @JvmStatic
        fun enablePushInternal(pushKit: PushKit, tag: String) {
            if (pushKit.isAvailable) {
                try {
                    NotificationHelper.initialize()
                    val tBOpalApplication = TBOpalManager.getInstance().currentApplicationOrThrow
                    val ctx = Opal.ctx
                    val systemNotificationsEnabled = ctx != null && ctx.areNotificationsEnabled(OPCoreNotificationHelper.channelId)
                    val pushGateway = tBOpalApplication.pushGateway
                    if (pushGateway != null) {
                        val status = pushGateway.serverStatus
                        if (!pushGateway.deviceStatus || !pushGateway.userPreference || !systemNotificationsEnabled || status == null || !status.isOK) {
                            pushGateway.userPreference = true
                            val currentCtx = Opal.ctx
                            pushGateway.deviceStatus = currentCtx != null && currentCtx.areNotificationsEnabled()
                            pushGateway.save(true, { forceUpdateIfEnabled(pushGateway) })
                        }
                    }
                } catch (e: TBOpalException) {
                    Logger.external().e(tag, "" + e.message)
                }

            }
        }

        @JvmStatic
        fun forceUpdateAfterDisable(pushGateway: PushGateway) {
            FcmPushHelper.forceUpdatePushMessagingRegistration(pushGateway)
        }

        /**
         * setStatusFalse runs first. The registration is then refreshed only if both flags are
         * true. For example, userPreference true with deviceStatus false only resets the status.
         */
        @JvmStatic
        fun forceUpdateIfEnabled(pushGateway: PushGateway) {
            pushGateway.setStatusFalse()
            if (pushGateway.userPreference && pushGateway.deviceStatus) {
                FcmPushHelper.forceUpdatePushMessagingRegistration(pushGateway)
            }
        }

        /**
         * With forceUpdate, it resolves the active gateway and always refreshes the registration.
         * Otherwise it uses only PushGateway.pending, disabling or enabling FCM messaging
         * according to shouldReceivePushMessages; when there is no pending gateway it does
         * nothing.
         */
        @JvmStatic
        fun updatePushRegistration(forceUpdate: Boolean, pushKit: PushKit) {
            if (forceUpdate) {
                try {
                    val pushGateway = TBOpalManager.getInstance().getActivePushGateway(pushKit.senderId!!, pushKit.initializationMode!!)
                    FcmPushHelper.forceUpdatePushMessagingRegistration(pushGateway)
                } catch (e: TBOpalException) {
                    Logger.external().e("OPAL", "" + e.message)
                }

            } else {
                try {
                    val gateway = PushGateway.pending
                    if (gateway != null) {
                        if (!gateway.shouldReceivePushMessages()) {
                            FcmPushHelper.disablePushMessaging(gateway)
                            Logger.external().d("Successfully unregistered from Push Messaging")
                        } else {
                            FcmPushHelper.enablePushMessaging(gateway)
                            Logger.external().d("Successfully registered for Push Messaging")
                        }
                    }
                } catch (e: TBOpalException) {
                    Logger.external().e("OPAL", "" + e.message)
                }

            }
        }
    }

}
