/*
 * Keeps the push gateway's device status in step with whether notifications are enabled for the
 * SDK's channel. scheduleJob queues doWork through WorkManager, and doWork checks the current
 * application's gateway. checkStatus does the same check right away, but it prefers a pending
 * gateway. Either path saves a changed gateway and gives save a callback that forces the FCM
 * registration to be updated with that gateway.
 */
package co.syvitro.opal.sdk.job

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.database.PushGateway
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.exception.TBOpalConfigurationException
import co.syvitro.opal.sdk.push.util.helper.FcmPushHelper
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.OPCoreNotificationHelper
import co.syvitro.opal.sdk.util.helper.areNotificationsEnabled
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

@Keep
class TBCheckPermissionStatusJob(appContext: Context, workerParams: WorkerParameters) : TBOpalJob(appContext, workerParams) {

    override fun doWork(): Result {
        Logger.internal().d(TAG, "doWork()")
            try {
                // A TBOpalConfigurationException thrown here goes to the catch below, so nothing
                // is compared or saved.
                val currentApplication = TBOpalManager.getInstance().currentApplicationOrThrow

                // A null context gives false, so notifications count as disabled rather than the
                // check being skipped.
                val newState = Opal.ctx?.areNotificationsEnabled(OPCoreNotificationHelper.channelId) ?: false
                val pushGateway = currentApplication.pushGateway
                // Without a gateway there is nothing to update, and an unchanged state skips the
                // save and the forced re-registration.
                if (pushGateway != null && pushGateway.deviceStatus != newState) {
                    pushGateway.deviceStatus = newState
                    pushGateway.save(true, {
                        FcmPushHelper.forceUpdatePushMessagingRegistration(pushGateway)
                    })
                }
            } catch (e: TBOpalConfigurationException) {
                // Rethrows the exception on the main thread so it surfaces outside the worker,
                // while the worker itself reports failure.
                Handler(Looper.getMainLooper()).post { throw e }
                return Result.failure()
            }
        return Result.success()
    }

    @Keep
    companion object {
        @JvmStatic
        val TAG: String = PREFIX + "fcm_check_notification_permission_job"

        @JvmStatic
        fun scheduleJob(context: Context) {
            val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(TBCheckPermissionStatusJob::class.java)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Statics.EXPONENTIAL_BACKOFF, TimeUnit.MILLISECONDS)
                    .addTag(TAG)
                    .build()
            // With REPLACE, a new schedule replaces any unfinished run under the same name, so at
            // most one check is queued.
            WorkManager.getInstance(context)
                    .beginUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request)
                    .enqueue()
        }

        fun checkStatus() {
            try {
                val currentApplication = TBOpalManager.getInstance().currentApplicationOrThrow

                val newState = Opal.ctx?.areNotificationsEnabled(OPCoreNotificationHelper.channelId) ?: false
                // A pending gateway wins over the application's own gateway.
                var pushGateway = PushGateway.pending
                var pending = true
                if (pushGateway == null) {
                    pending = false
                    pushGateway = currentApplication.pushGateway
                }
                if (pushGateway == null) {
                    return
                }
                // A pending gateway is always saved. For example, a pending gateway with
                // deviceStatus true still saves when newState is true.
                if (pushGateway.deviceStatus != newState || pending) {
                    pushGateway.deviceStatus = newState
                    pushGateway.save(true, {
                        FcmPushHelper.forceUpdatePushMessagingRegistration(pushGateway)
                    })
                }
            } catch (e: TBOpalConfigurationException) {
                // Unlike doWork, a configuration error is only logged, and the caller gets no
                // signal.
                Logger.internal().e(TAG, e)
            }
        }
    }
}
