package co.syvitro.opal.sdk.database

import androidx.annotation.Keep
import co.syvitro.opal.sdk.util.helper.Logger

/**
 * This class represents a single user in OPAL.
 */
class User : TBOpalDatabaseObject, Tables {

    constructor() : super("User")

    /**
     * Used only by getOrCreateUser. The row is saved here, so a new user is persisted before it
     * becomes the application's active user.
     */
    private constructor(userID: String, isDefault: Boolean, application: Application) : super("User") {

        setUserID(userID)
        setApplicationID(application.id)

        // A new user starts with a zero inbox access time, which keeps the non-null getter of
        // lastInboxAccess from failing on a fresh row.
        this.lastInboxAccess = 0
        this.isDefault = isDefault
        setServerStatus()
        save()
    }

    override fun getType(): Int {
        return MODEL_TYPE_USER
    }

    val userID: String
        get() = contentValues.getAsString("userID")

    private fun setUserID(userID: String) {
        contentValues.put("userID", userID)
    }

    val applicationID: Long?
        get() = contentValues.getAsLong("applicationID")

    private fun setApplicationID(applicationID: Long?) {
        contentValues.put("applicationID", applicationID)
    }

    var lastInboxAccess: Long
        get() = contentValues.getAsLong("lastInboxAccess")!!
        set(lastInboxAccess) = contentValues.put(
            "lastInboxAccess",
            lastInboxAccess
        )

    /**
     * Indicates if this user is default.
     */
    var isDefault: Boolean
        get() {
            // Default only when the stored value is exactly 1. A missing key, a null value or any
            // other number all read as false.
            val isDefault = contentValues.getAsInteger("isDefault")
            return !(!contentValues.containsKey("isDefault") ||
                contentValues.get("isDefault") == null ||
                isDefault == null ||
                isDefault != 1)
        }
        set(isDefault) = contentValues.put(
            "isDefault",
            if (isDefault) 1 else 0
        )

    @Keep
    companion object {
        private const val TAG = "User"

        /**
         * Gets the user with the given ID for the
         * current application.
         *
         * @param userID
         * the ID of the user.
         * @param application
         * the application where to get the user.
         * @return A valid [User] object or null if the user
         * was not found.
         */
        private fun getUser(userID: String?, application: Application): User? {
            // A null userID needs "is NULL", because "= ?" never matches a NULL column in SQL.
            val where: String
            val arguments: Array<String>
            if (userID != null) {
                where = "userID = ? AND applicationID = ?"
                arguments = arrayOf(userID, application.id!!.toString())
            } else {
                where = "userID is NULL AND applicationID = ?" + application.id
                arguments = arrayOf(application.id!!.toString())
            }
            return TBOpalBaseDatabaseObject.selectSingle(User::class.java, "User", where, arguments) as User?
        }

        /**
         * Gets the user with the given ID, creating it if it
         * does not exist, and makes it the active user of the
         * current application.
         *
         * @param userID
         * The ID of the user.
         * @param isDefault
         * Indicates if this user is default.
         * @return A valid [User] object.
         */
        fun getOrCreateUser(userID: String, isDefault: Boolean): User {
            Logger.internal().d(TAG, "getOrCreateUser")
            val application = TBOpalManager.getInstance().currentApplication
            // Looks the user up within the current application only, so the same userID in another
            // application gives a separate row.
            var user: User? = getUser(userID, application)
            if (user == null) {
                user = User(userID, isDefault, application)
            }
            // The application is saved only when its active user changes, so repeat calls for the
            // same user do not write it again.
            if (application.activeUserId == null || application.activeUserId != user.id) {
                application.activeUser = user
                application.save()
            }
            return user
        }

        /**
         * Gets the user with the given ID.
         *
         * @param id       The ID of the user.
         * @param application The application.
         * @return The [User] object.
         */
        fun getUserWithId(id: Long, application: Application): User {
            val where = "Id = ? AND applicationID = ?"
            val arguments = arrayOf(
                id.toString(), application.id!!.toString()
            )
            // The cast to a non-null User throws when no row matches the id in this application.
            return TBOpalBaseDatabaseObject.selectSingle(User::class.java, "User", where, arguments) as User
        }

        /**
         * Gets the users of the given application.
         *
         * @param application the application
         * @return a list of users
         */
        fun getUsersForApplication(application: Application): List<User>? {
            val where = "applicationID = ?"
            val arguments = arrayOf(application.id!!.toString())
            // A null result passes through this cast, which is why the return type is nullable.
            return TBOpalBaseDatabaseObject.select(User::class.java, "User", where, arguments) as ArrayList<User>?
        }
    }
}
