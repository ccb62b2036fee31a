/*
 * Obtains the current Firebase Cloud Messaging token and sends it to the Opal server via
 * RequestManager when it needs sending. The stored MessagingToken record is compared against the
 * new token and then updated in place before the request. The boolean input "force" picks the
 * rule. A forced run sends whatever token it can get, from Firebase or from storage. A normal run
 * skips when the token is unchanged and the server status is not false. scheduleJob uses KEEP, so
 * a call made while a run is still pending does not replace it, even one asking for force.
 */
package co.syvitro.opal.sdk.job

import android.content.Context
import androidx.annotation.Keep
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import co.syvitro.opal.sdk.database.MessagingToken
import co.syvitro.opal.sdk.database.PushGateway
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

@Keep
class TBOpalFCMRegistrationJob(appContext: Context, workerParams: WorkerParameters) : TBOpalJob(appContext, workerParams) {

    /**
     * Writes the token onto the stored record first, so the request carries the new value.
     */
    private fun updatePushTokenInOpal(messagingToken: MessagingToken, token: String) {
        messagingToken.token = token
        RequestManager.getInstance().updatePushTokenInOpal(messagingToken)
    }

    override fun doWork(): Result {
        Logger.internal().w(TAG, "doWork()")
        // A missing "force" key counts as a normal, non-forced run.
        val forceUpdate = inputData.getBoolean("force", false)

        val opalApplication = TBOpalManager.getInstance().currentApplication

        val pushGateway: PushGateway? = PushGateway.getPushGateway(opalApplication)
        val messagingToken = MessagingToken.getOrCreateMessagingToken()
        val oldToken = messagingToken.token

        var token: String? = null

        // With no push gateway, a forced run still re-sends a non-blank stored token. Either way
        // the work is retried.
        if (pushGateway == null) {
            Logger.internal().e(TAG, "pushGateway is null")
            if (forceUpdate && oldToken != null && oldToken.isNotBlank())
                updatePushTokenInOpal(messagingToken, oldToken)

            return Result.retry()
        }

        try {
            // Tasks.await blocks this worker thread until Firebase answers. Any failure becomes a
            // null token instead of aborting the run.
            token = try {
                val future = FirebaseMessaging.getInstance().token
                Tasks.await(future)
            } catch (exception: Exception) {
                Logger.internal().e(TAG, "Failed to get token", exception)
                null
            }


            if (forceUpdate) {
                // Fall back to the stored token when Firebase returned none
                if (token.isNullOrBlank()) {
                    // Example: Firebase fails and the stored token is "abc", so "abc" is sent
                    // again.
                    if (!oldToken.isNullOrBlank()) {
                        token = oldToken
                    }
                }
            } else {
                // In a normal run, a missing fresh token falls back to the stored one only when
                // the server status is explicitly false.
                val serverStatus = messagingToken.serverStatus
                if (token.isNullOrBlank()) {
                    if (!oldToken.isNullOrBlank() && serverStatus?.isFalse == true) {
                        token = oldToken
                    }
                } else {
                    // Nothing to do when the token is unchanged and its server status is not false
                    if (oldToken == token && (
                                serverStatus != null
                                        && !serverStatus.isFalse
                                )
                    ) {
                        return Result.success()
                    }
                }
            }

            // Null here means neither Firebase nor the fallback gave a token, so WorkManager tries
            // again with backoff.
            if (token == null) {
                return Result.retry()
            }

            updatePushTokenInOpal(messagingToken, token)
            return Result.success()
        } catch (e: Exception) {
            Logger.internal().e(TAG, "Failed", e)
            e.printStackTrace()
            return Result.retry()
        }
    }

    companion object {
        @Keep
        @JvmStatic
        val TAG = PREFIX + "FCM_registration_job"

        @Keep
        @JvmStatic
        fun scheduleJob(context: Context, force: Boolean = false) {
            // No constraints are set, so the work may start at once, with exponential backoff in
            // milliseconds between retries.
            val request = OneTimeWorkRequestBuilder<TBOpalFCMRegistrationJob>()
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Statics.EXPONENTIAL_BACKOFF, TimeUnit.MILLISECONDS)
                .setInputData(Data.Builder().putBoolean("force", force).build())
                .addTag(TAG)
                .build()


            // KEEP leaves any unfinished run under TAG in place and drops this request.
            WorkManager.getInstance(context)
                .beginUniqueWork(TAG, ExistingWorkPolicy.KEEP, request)
                .enqueue()
        }
    }
}
