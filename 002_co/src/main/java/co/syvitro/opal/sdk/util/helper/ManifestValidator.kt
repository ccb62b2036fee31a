/*
 * Checks at runtime that the host app's installed package declares what the SDK needs. It reads
 * the package through the PackageManager of Opal.ctx and throws TBOpalConfigurationException on
 * the first missing item. validateManifest is the entry point: it rejects OS levels below Android
 * M, then requires the SDK content provider, the core permissions as granted, and TBOpalReceiver
 * for each boot-related action. The other helpers check a single service, receiver, activity or
 * permission and can be called on their own. Each method dereferences Opal.ctx with !!, so it must
 * be set before any call, or a NullPointerException is thrown.
 */
package co.syvitro.opal.sdk.util.helper

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.os.Build

import androidx.annotation.Keep

import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.TBOpalProvider
import co.syvitro.opal.sdk.exception.TBOpalConfigurationException
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.exception.TBOpalPlayServicesNotAvailableException
import co.syvitro.opal.sdk.receiver.TBOpalReceiver

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Helper object to validate the manifest for all permissions and components
 * If All the components are not declared correctly in the application module manifest
 * The helper will throw TBOpalConfigurationException on validating them
 */
@Keep
open class ManifestValidator {
    companion object {

        /**
         * validateManifest requires each of these to be granted to the host package; all three are
         * install-time permissions, so declaring them in the manifest is enough.
         */
        private val corePermissions: Array<String> = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
        )

        /**
         * TBOpalReceiver is resolved once per action, so its intent filter must list all four
         * actions, including both QUICKBOOT_POWERON variants; any one missing action fails
         * validation.
         */
        private val TBOpalReceiverActions: Array<String> = arrayOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED
        )
        
        private const val TAG: String = "opal-core manifest validation"

        /**
         * Returns normally only when every check passes. It throws UNSUPPORTED_OS_VERSION before
         * any PackageManager lookup when isSdkSupported is false. Checks run provider, then
         * permissions, then receiver actions, so the exception names only the first missing item.
         */
        fun validateManifest() {
            if (isSdkSupported()) {
                val packageName: String = Opal.ctx!!.packageName
                // The expected authority is the host package name plus a fixed suffix, so it
                // differs for each app that embeds the SDK. For example, package "com.example"
                // expects authority "com.example.co.syvitro.opal.sdk".
                validateProvider(TAG, TBOpalProvider::class.java, "${packageName}.co.syvitro.opal.sdk")

                // checkPermission is used instead of validatePermission, so each entry must
                // actually be granted to this package, not merely known to the system.
                corePermissions.forEach {
                    validatePermissionGranted(TAG, it)
                }

                TBOpalReceiverActions.forEach { action ->
                    validateReceiver(TAG, TBOpalReceiver::class.java, action)
                }
            } else {
                throw TBOpalConfigurationException(
                    TAG,
                    TBOpalConfigurationException.UNSUPPORTED_OS_VERSION
                )
            }
        }

        /**
         * Compares PackageManager.checkPermission for the host package with PERMISSION_GRANTED;
         * any other result throws with the permission name in the message.
         */
        @Keep
        @Throws(TBOpalConfigurationException::class)
        fun validatePermissionGranted(tag: String, permission: String) {
            if (Opal.ctx!!
                    .packageManager
                    .checkPermission(
                        permission,
                        Opal.ctx!!.packageName
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                throw TBOpalConfigurationException(
                    tag,
                    "Permission: $permission was not granted. Please check the OPAL SDK Documentation"
                )
            }
        }

        /**
         * Looks up the permission's definition with getPermissionInfo and discards the result.
         * Only a NameNotFoundException becomes a TBOpalConfigurationException; whether the
         * permission is granted is not checked.
         */
        @Keep
        @Throws(TBOpalConfigurationException::class)
        fun validatePermission(tag: String, permission: String) {
            val packageManager: PackageManager = Opal.ctx!!.packageManager

            try {
                packageManager.getPermissionInfo(permission, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                throw TBOpalConfigurationException(
                    tag,
                    "Permission: $permission was not declared in AndroidManifest.xml. Please check the OPAL SDK Documentation"
                )
            }
        }

        /**
         * Builds an implicit intent for the action, limited to the host package, and lists the
         * services that resolve it. It returns at the first one whose fully qualified class name
         * equals service.name. A service with that action but a different class still fails.
         */
        @Keep
        @Throws(TBOpalConfigurationException::class)
        fun validateService(tag: String, service: Class<out Service>, action: String) {
            val packageManager: PackageManager = Opal.ctx!!.packageManager
            val packageName: String = Opal.ctx!!.packageName

            val intent = Intent(action)
            intent.setPackage(packageName)
            Logger.internal().d(tag, "Validating Service: ${service.name}, action: $action")

            val resolveInfoList: List<ResolveInfo> = packageManager.queryIntentServices(intent, 0)

            Logger.internal().d(tag, "found: ${resolveInfoList.size} services, action $action")

            // The list of matched class names is logged only when something matched, which shows
            // what was registered instead of the expected class.
            if (resolveInfoList.isNotEmpty()) {
                Logger.internal().v(tag, resolveInfoList.mapNotNull {
                    it.serviceInfo?.name
                }.toString())
            }

            for (resolveInfo: ResolveInfo in resolveInfoList) {
                if (resolveInfo.serviceInfo?.name == service.name) {
                    Logger.internal().d(tag, "Service: ${service.name} with action: $action validated successfully")
                    return
                }
            }

            throw TBOpalConfigurationException(
                tag,
                "Service: ${service.name} with action: $action was not declared in AndroidManifest.xml. Please check the OPAL SDK Documentation"
            )
        }

        /**
         * Checks only that the service class is declared, whatever its intent filters, by scanning
         * the services array from getPackageInfo with GET_SERVICES.
         */
        @Keep
        @Throws(TBOpalConfigurationException::class)
        fun validateService(tag: String, service: Class<out Service>) {
            val packageManager: PackageManager = Opal.ctx!!.packageManager
            val packageName: String = Opal.ctx!!.packageName

            val packageInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SERVICES
            )

            // services is null when the package declares none; the safe calls then leave found
            // false and the method throws.
            val serviceInfo = packageInfo.services
            var found = false

            serviceInfo?.forEach { si ->
                if (si?.name == service.name) {
                    found = true
                    // This labelled return only ends the current lambda call, like continue, so
                    // the scan goes on after a match; found stays true, so the outcome is the
                    // same.
                    return@forEach
                }
            }

            if (!found) {
                throw TBOpalConfigurationException(
                    tag,
                    "Service: ${service.name} was not declared in AndroidManifest.xml. Please check the OPAL SDK Documentation"
                )
            }
        }

        @Keep
        @Throws(TBOpalConfigurationException::class)
        fun validateProvider(tag: String, provider: Class<out ContentProvider>, authority: String) {
            // Resolves by authority alone; the provider class appears only in the error message,
            // so any provider holding that authority passes.
            val providerInfo: ProviderInfo? = Opal.ctx!!.packageManager.resolveContentProvider(authority, 0)

            if (providerInfo == null) {
                throw TBOpalConfigurationException(
                    tag,
                    "ContentProvider: ${provider.name} with authority: $authority was not declared in AndroidManifest.xml. Please check the OPAL SDK Documentation"
                )
            }
        }

        /**
         * Same pattern as the action-based validateService. Receivers are reported in
         * ResolveInfo.activityInfo, whose name must equal the receiver's fully qualified class
         * name.
         */
        @Keep
        @Throws(TBOpalConfigurationException::class)
        fun validateReceiver(tag: String, receiver: Class<out BroadcastReceiver>, action: String) {
            val packageManager: PackageManager = Opal.ctx!!.packageManager
            val packageName: String = Opal.ctx!!.packageName

            val intent: Intent = Intent(action)
            intent.setPackage(packageName)
            val resolveInfoList: List<ResolveInfo> = packageManager.queryBroadcastReceivers(
                intent,
                PackageManager.GET_RESOLVED_FILTER
            )

            for (resolveInfo: ResolveInfo in resolveInfoList) {
                if (resolveInfo.activityInfo?.name == receiver.name) {
                    return
                }
            }

            throw TBOpalConfigurationException(
                tag,
                "BroadcastReceiver: ${receiver.name} with action: $action was not declared in AndroidManifest.xml. Please check the OPAL SDK Documentation"
            )
        }

        /**
         * Checks that the receiver class is declared at all, regardless of actions, by scanning
         * the receivers array from getPackageInfo with GET_RECEIVERS.
         */
        @Keep
        @Throws(TBOpalConfigurationException::class)
        fun validateReceiver(tag: String, receiver: Class<out BroadcastReceiver>) {
            val packageManager: PackageManager = Opal.ctx!!.packageManager
            val packageName: String = Opal.ctx!!.packageName

            try {
                val packageInfo: PackageInfo = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_RECEIVERS
                )
                val receivers: Array<ActivityInfo>? = packageInfo.receivers

                if (receivers?.isNotEmpty() == true) {
                    Logger.internal().v(tag, receivers.mapNotNull { it.name }.toString())
                }

                // A null array is treated as empty and leads to the exception below.
                for (receiverInfo: ActivityInfo in receivers ?: arrayOf()) {
                    if (receiverInfo.name == receiver.name) {
                        return
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // A failed package lookup is only logged; control falls through to the same
                // exception as a missing receiver, so the two cases look alike to the caller.
                Logger.external().w(tag, "Could not get receivers for package $packageName")
            }

            throw TBOpalConfigurationException(
                tag,
                "BroadcastReceiver: ${receiver.name} was not declared in AndroidManifest.xml. Please check the OPAL SDK Documentation"
            )
        }

        @Keep
        @Throws(TBOpalConfigurationException::class)
        fun validateActivity(tag: String, activity: Class<out Activity>) {
            val packageManager: PackageManager = Opal.ctx!!.packageManager

            // An explicit intent names the activity class directly; resolveActivityInfo returns
            // null when no such activity is declared.
            val intent: Intent = Intent(Opal.ctx, activity)
            intent.setPackage(Opal.ctx!!.packageName)

            if (intent.resolveActivityInfo(packageManager, 0) == null) {
                throw TBOpalConfigurationException(
                    tag,
                    "Activity: ${activity.name} was not declared in AndroidManifest.xml. Please check the OPAL SDK Documentation"
                )
            }
        }

        /**
         * SUCCESS returns silently. A user-resolvable error posts a system notification and
         * returns without throwing, so the caller carries on. Any other result throws
         * TBOpalPlayServicesNotAvailableException.
         */
        @Keep
        @Throws(TBOpalException::class)
        fun checkPlayServices() {
            val googleApiAvailability: GoogleApiAvailability = GoogleApiAvailability.getInstance()
            val resultCode: Int = googleApiAvailability.isGooglePlayServicesAvailable(Opal.ctx!!)

            if (resultCode != ConnectionResult.SUCCESS) {
                if (googleApiAvailability.isUserResolvableError(resultCode)) {
                    googleApiAvailability.showErrorNotification(Opal.ctx!!, resultCode)
                } else {
                    throw TBOpalPlayServicesNotAvailableException(TBOpalPlayServicesNotAvailableException.PLAY_SERVICES_NOT_AVAILABLE)
                }
            }
        }

        fun isSdkSupported(): Boolean {
            // For example, SDK_INT 22 logs and returns false, and validateManifest then throws,
            // while 23 and above return true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.external().i(TAG, "OPAL is not supported in SDK ${Build.VERSION.SDK_INT}")
                return false
            }

            return true
        }
    }
}
