package app.usersession

import co.syvitro.opal.sdk.database.Device
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.database.User
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.exception.TBOpalNotInitializedException
import co.syvitro.opal.sdk.exception.TBOpalValidationException
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.PushInterface
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

/**
 * Implements login/logout/... flow
 */
internal object UserSessionHelper {

    var cachedUserId: String? = null

    /**
     * Performs login
     */
    fun performLogin(tag: String, user: String) {
        try {
            Logger.external().d(tag, user)
            validateUser(user)
            syncUserStatus(user)
            Logger.external().d("User", "$user was successfully Logged in")
        } catch (e: TBOpalException) {
            // Assumes every TBOpalException carries a message; a null message throws here.
            Logger.external().e(tag, e.message!!)
        }

    }

    /**
     * Performs log out
     */
    fun performLogout(tag: String) {
        var suffix: String? = null
        try {
            // Starts empty so a failed lookup still logs with no suffix instead of "null".
            suffix = ""
            val currentUser = TBOpalManager.getInstance().activeUser
            // The default user's ID is kept out of the log.
            if (currentUser != null && !currentUser.isDefault) {
                suffix = ": " + currentUser.userID + " "
            }
        } catch (ignored: Exception) {
            // Ignore error for getting the current user
        }

        try {
            Logger.external().d(tag + suffix)
            syncUserStatus(null)
            Logger.external().d("User" + suffix + "was successfully Logged out")
        } catch (e: TBOpalException) {
            Logger.external().e(tag, "" + e.message)
        }

    }

    /**
     * Returns (and caches) an ID for this user
     */
    fun resolveUserId(): String {
        // If we have a cached user, return it
        if (UtilitiesHelper.isNotEmpty(cachedUserId)) return cachedUserId!!

        // The cached ID is never cleared here, so later changes to the entity ID are not picked
        // up.
        if (UtilitiesHelper.isEmpty(Device.entityId)) {
            throw TBOpalNotInitializedException()
        }

        // With UUID_LENGTH of 4, an entity ID ending in "abcd" yields "abcd".
        var uniqueEntityId = Device.entityId!!
        // Keep the last UUID_LENGTH characters
        uniqueEntityId = uniqueEntityId.substring(uniqueEntityId.length - Statics.UUID_LENGTH)
        // Repeating the cut changes nothing once the string is already UUID_LENGTH long. An entity
        // ID shorter than UUID_LENGTH gives a negative start index and substring throws.
        uniqueEntityId = uniqueEntityId.substring(uniqueEntityId.length - Statics.UUID_LENGTH)
        // Cache it
        cachedUserId = uniqueEntityId

        return uniqueEntityId
    }

    /**
     * Makes sure there is an active user, creating the default one if needed
     */
    fun ensureActiveUser() {
        // Return if we have an active user
        if (TBOpalManager.getInstance().activeUser != null) return

        try {
            // Failures are logged, not thrown, so callers may still find no active user
            // afterwards.
            val defaultUser = User.getOrCreateUser(resolveUserId(), true)
            defaultUser.save()
        } catch (e: Exception) {
            Logger.internal().e("l", "" + e.message)
        }

    }

    /**
     * Logs in a user (in the background)
     */
    fun loginUser(user: String) {
        // Only a failure to submit lands in this catch; errors while the task runs are handled
        // inside performLogin.
        try {
            val tag = "Login User"
            TBOpalExecutor.submit(TBOpalRunnable("l", "loginUser") {
                performLogin(tag, user)
            })
        } catch (e: Exception) {
            Logger.external().e("Login User", TBOpalNotInitializedException.NOT_INITIALIZED)
        }
    }

    /**
     * Logs out currently logged in user (in the background)
     */
    fun logoutUser() {
        try {
            val tag = "Logout User"
            TBOpalExecutor.submit(TBOpalRunnable("l", "logoutUser") {
                performLogout(tag)
            })
        } catch (e: Exception) {
            Logger.external().e("Logout User", TBOpalNotInitializedException.NOT_INITIALIZED)
        }
    }

    /**
     * Syncs up the state of the "user" with the server
     * @param user The user id, or null for anonymous user
     */
    fun syncUserStatus(user: String?) {
        Logger.internal().d("l", "checkOpalUserStatus")

        val activeUser = TBOpalManager.getInstance().currentApplicationOrThrow.activeUser
        val activeUserStatus = activeUser?.serverStatus

        // In case activeUserStatus is null or activeUser is null, then lets return out of this
        if (activeUser == null || activeUserStatus == null) return

        var targetUser: User = activeUser

        val pushKit = TBOpalKit.getKitByName(TBOpalKit.KIT_PUSH) as PushInterface?

        if (user == null) {
            // Anonymous
            val reqUserID = resolveUserId()

            // A default user whose status is not OK is sent again to the server, which retries the
            // anonymous sync.
            if (activeUser.isDefault && activeUserStatus.isOK) {
                // Already on an anonymous user
                return
            }

            // When the active user is already default, targetUser stays as activeUser.
            if (!activeUser.isDefault) {
                // dismiss current user's notifications
                pushKit?.dismissNotificationsForUser(activeUser.userID)

                // switch to the anonymous user
                targetUser = User.getOrCreateUser(reqUserID, true)
            }

        } else {
            // Not anonymous
            if (user == activeUser.userID && activeUserStatus.isOK) {
                // Already on correct user
                return
            }
            // dismiss current user's notifications
            pushKit?.dismissNotificationsForUser(activeUser.userID)
            // switch to the requested user
            targetUser = User.getOrCreateUser(user, false)
        }

        // Every path that reaches here sends targetUser, whether it is a new user or a retry of
        // the active one.
        RequestManager.getInstance().updateUserInOpal(targetUser, true)
    }

    fun validateUser(user: String) {
        if (UtilitiesHelper.isEmpty(user)) {
            throw TBOpalValidationException(TBOpalValidationException.USER_IS_NULL)
        }

        val data = user.toByteArray()

        // The limit counts UTF-8 bytes, not characters, so multi-byte names hit it sooner.
        if (data.size > TBOpalValidationException.TBOpalValidationLimits.USER_SIZE_IN_BYTES) {
            throw TBOpalValidationException(TBOpalValidationException.USER_SIZE_IN_BYTES_EXCEEDED)
        }
    }
}
