/*
 * Process and number helpers: isInMainProcess finds this process in the ActivityManager's
 * running-process list by pid and compares its name with the application's declared process name,
 * while an Int extension counts decimal digits.
 */
package co.syvitro.opal.sdk.util

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Process
import androidx.annotation.Keep
import co.syvitro.opal.sdk.util.helper.Logger
import kotlin.math.abs
import kotlin.math.log10

@Keep
object Extensions {
    fun isInMainProcess(context: Context): Boolean = with(context) {
        val packageManager = packageManager
        // Any failure to read package info makes the check answer false rather than throw.
        val packageInfo: PackageInfo = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES)
        } catch (e: Exception) {
            Logger.internal().d("Could not get package info for %s", packageName)
            return false
        }
        val mainProcess = packageInfo.applicationInfo?.processName
        val pid = Process.myPid()
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var processInfo: RunningAppProcessInfo? = null
        try {
            val processInfos = manager.runningAppProcesses
            if (processInfos != null) {
                // Linear scan for the entry whose pid matches this process; the first match wins.
                for (a in processInfos.indices) {
                    if (processInfos[a].pid == pid) {
                        processInfo = processInfos[a]
                        break
                    }
                }
            }
        } catch (e: SecurityException) {
            Logger.internal().d("Could not get running app processes %d")
            return false
        }

        // A null process list or no pid match both end here with false.
        if (processInfo == null) {
            Logger.internal().d("Could not find running process for %d", pid.toString())
            return false
        }

        return processInfo.processName == mainProcess
    }

    /**
     * Counts digits ignoring sign: 0 needs its own case because log10(0) is negative infinity; for
     * -345, log10(345) ≈ 2.54 truncates to 2, plus 1 gives 3.
     */
    fun Int.length(): Int = when {
        this == 0 -> 1
        else -> log10(abs(this.toDouble())).toInt() + 1
    }
}
