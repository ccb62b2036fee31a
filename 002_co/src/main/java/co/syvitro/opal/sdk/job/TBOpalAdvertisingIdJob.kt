/*
 * Fetches the device advertising ID from Google Play services on a background WorkManager worker
 * and stores it through the TBOpalManager singleton. scheduleJob enqueues the cached request from
 * job as unique work under TAG. That request waits the initial delay and only runs with a
 * connected network and the battery not low. Every failure path that doWork catches returns retry,
 * including limited ad tracking and a null ID, so WorkManager runs the worker again with
 * exponential backoff. Only a stored ID ends the work as success.
 */
package co.syvitro.opal.sdk.job

import android.content.Context
import androidx.annotation.Keep
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException
import java.util.concurrent.TimeUnit

@Keep
class TBOpalAdvertisingIdJob(appContext: Context, workerParams: WorkerParameters) : TBOpalJob(appContext, workerParams) {

    override fun doWork(): Result {
        Logger.internal().w(TAG, "doWork()")
        // The Play services call blocks, which is acceptable because Worker.doWork runs off the
        // main thread.
        val advertisingIdInfo = try {
            AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
        } catch (exception: GooglePlayServicesNotAvailableException) {
            Logger.internal().e(TAG, "GooglePlayServicesNotAvailableException", exception)
            return Result.retry()
        } catch (exception: GooglePlayServicesRepairableException) {
            Logger.internal().e(TAG, "GooglePlayServicesRepairableException", exception)
            return Result.retry()
        } catch (exception: IOException) {
            Logger.internal().e(TAG, "IOException", exception)
            return Result.retry()
        }

        try {
            // A user who limits ad tracking gets no stored ID; the work is retried with backoff
            // instead of finishing.
            if (advertisingIdInfo.isLimitAdTrackingEnabled || advertisingIdInfo.id == null) {
                Logger.internal().e(TAG, "Restricted")
                return Result.retry()
            }
            // The id was checked non-null just above; the surrounding catch turns any failure in
            // setAdvertisingId into a retry.
            TBOpalManager.getInstance().setAdvertisingId(advertisingIdInfo.id!!)
        } catch (exception: Exception) {
            Logger.internal().e(TAG, "Exception", exception)
            return Result.retry()
        }

        return Result.success()
    }

    companion object {
        @Keep
        @JvmStatic
        val TAG = PREFIX + "advertising_id_job"
        @Keep
        @JvmStatic
        val OLD_TAG = OLD_PREFIX + "advertising_id_job"

        /**
         * Holds the request built on the first read of job, so every later scheduleJob call
         * enqueues that same instance.
         */
        @Keep
        private var request: OneTimeWorkRequest? = null

        @Keep
        @JvmStatic
        fun scheduleJob(context: Context) {
            Logger.internal().d(TAG, "scheduleJob()")
            // REPLACE cancels unfinished work under TAG before enqueuing, so each call restarts
            // the initial delay.
            WorkManager.getInstance(context).beginUniqueWork(TAG, ExistingWorkPolicy.REPLACE, job).enqueue()
        }

        @JvmStatic
        val job: OneTimeWorkRequest
            get() {
                if (request == null) {
                    val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .build()

                    // Both the Statics delay and the backoff value are read as milliseconds.
                    val timeUnit = TimeUnit.MILLISECONDS

                    request = OneTimeWorkRequestBuilder<TBOpalAdvertisingIdJob>()
                        .setConstraints(constraints)
                        .setInitialDelay(Statics.ADVERTISING_ID_JOB_DELAY, timeUnit)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Statics.EXPONENTIAL_BACKOFF, timeUnit)
                        .addTag(TAG)
                        .build()
                }

                return request!!
            }

    }
}
