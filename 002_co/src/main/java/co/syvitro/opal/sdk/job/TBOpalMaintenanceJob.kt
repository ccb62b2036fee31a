/*
 * Runs periodic maintenance as a WorkManager worker. The companion queues this class as unique
 * periodic work named TAG. That work runs only while the network is connected and the battery is
 * not low. Each run calls performMaintenance on the database manager singleton. Scheduling is
 * skipped when the inherited isNotScheduled check reports the job already exists.
 */
package co.syvitro.opal.sdk.job

import android.content.Context
import androidx.annotation.Keep
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

@Keep
class TBOpalMaintenanceJob(appContext: Context, workerParams: WorkerParameters) : TBOpalJob(appContext, workerParams) {

    /**
     * Success is reported once performMaintenance returns, so this method never asks WorkManager
     * for a retry.
     */
    override fun doWork(): Result {
        TBOpalManager.getInstance().performMaintenance()
        return Result.success()
    }

    @Keep
    companion object {
        @Keep
        @JvmStatic
        val TAG = PREFIX + "maintenance_job"

        @Keep
        @JvmStatic
        val OLD_TAG = OLD_PREFIX + "maintenance_job"

        @Keep
        @JvmStatic
        fun scheduleJob(context: Context) {
            // The guard matters because enqueueing again under REPLACE would cancel the existing
            // chain and restart its period.
            if (isNotScheduled(context, TAG)) {
                Logger.internal().d(TAG, "scheduleJob()")
                val constraints: Constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
                // Both values are in milliseconds, and the flex value lets WorkManager run the
                // work anywhere in the final part of each interval.
                val request = PeriodicWorkRequest.Builder(
                    TBOpalMaintenanceJob::class.java,
                    Statics.MAINTENANCE_JOB_INTERVAL,
                    TimeUnit.MILLISECONDS,
                    Statics.MAINTENANCE_JOB_FLEX_INTERVAL,
                    TimeUnit.MILLISECONDS
                )
                    .setConstraints(constraints)
                    .addTag(TAG)
                    .build()
                // The unique name equals the tag, so this work can be found both by name and by
                // tag.
                WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, request)
            }
        }
    }

}
