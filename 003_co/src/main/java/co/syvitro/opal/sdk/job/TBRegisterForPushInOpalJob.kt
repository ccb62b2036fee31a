/*
 * Runs push-messaging registration with PushKit as background work through WorkManager.
 * scheduleJob enqueues one unique request named TAG, and doWork calls
 * registerForPushMessaging(false), turning a configuration exception into a failed result.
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
import co.syvitro.opal.sdk.exception.TBOpalConfigurationException
import co.syvitro.opal.sdk.push.PushKit
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

@Keep
class TBRegisterForPushInOpalJob(appContext: Context, workerParams: WorkerParameters) : TBOpalJob(appContext, workerParams) {

    override fun doWork(): Result {
        Logger.internal().d(TAG, "doWork()")
            try {
                // The !! throws a NullPointerException if PushKit has no instance, and that
                // exception is not caught here.
                PushKit.getInstance()!!.registerForPushMessaging(false)
            } catch (e: TBOpalConfigurationException) {
                // Rethrows the exception on the main thread, outside the worker, and the worker
                // reports failure.
                Handler(Looper.getMainLooper()).post { throw e }
                return Result.failure()
            }
        return Result.success()
    }

    @Keep
    companion object {
        @JvmStatic
        val TAG: String = PREFIX + "fcm_register_for_push_job"

        @JvmStatic
        fun scheduleJob(context: Context) {
            val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(TBRegisterForPushInOpalJob::class.java)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Statics.EXPONENTIAL_BACKOFF, TimeUnit.MILLISECONDS)
                    .addTag(TAG)
                    .build()
            // TAG is both the work tag and the unique name, and REPLACE swaps out any unfinished
            // registration run for this one.
            WorkManager.getInstance(context)
                    .beginUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request)
                    .enqueue()
        }
    }
}
