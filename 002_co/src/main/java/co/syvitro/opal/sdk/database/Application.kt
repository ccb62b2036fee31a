/*
 * Persists the SDK's application record as a database object. Its properties read and write keys
 * in the inherited contentValues map. Related User, Device, MessagingToken, PushGateway and
 * Preferences records are stored as row ids and resolved on each read through those types' lookup
 * methods. The companion keeps one cached Application: getOrCreateApplication loads or builds it
 * from CoreOptions and saves it, while getCurrentApplication fills an empty cache from a joined
 * query and caches the user and device entity ids found there.
 */
package co.syvitro.opal.sdk.database

import androidx.annotation.Keep

import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.config.CoreOptions
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

import app.usersession.UserSessionHelper

@Suppress("RedundantVisibilityModifier", "VariableNeverRead", "MemberVisibilityCanBePrivate")
class Application : TBOpalDatabaseObject {

    var applicationKey: String
        get() = contentValues.getAsString("applicationKey")
        private set(value) = contentValues.put("applicationKey", value)

    var applicationSecret: String
        get() = contentValues.getAsString("applicationSecret")
        private set(value) = contentValues.put("applicationSecret", value)

    var isInProduction: Boolean
        get() = contentValues.containsKey("inProduction") && contentValues.getAsInteger("inProduction") == 1
        private set(value) = contentValues.put("inProduction", if (value) 1 else 0)

    var environment: String?
        get() = if (contentValues.containsKey("environment")) contentValues.getAsString("environment") else null
        set(value) = contentValues.put("environment", value)

    private var lastAccessed: Long
        get() = contentValues.getAsLong("lastAccessed")
        set(value) = contentValues.put("lastAccessed", value)

    /**
     * Only the user's row id is stored, so each read looks the User up again through
     * getUserWithId.
     */
    var activeUser: User?
        get() {
            return if (contains("activeUser"))
                User.getUserWithId(contentValues.getAsLong("activeUser"), this)
            else null
        }
        set(activeUser) {
            // Keeps the cached userId in step with the stored row id; assigning null clears both.
            userId = activeUser?.userID
            contentValues.put("activeUser", activeUser?.id)
        }

    /**
     * Cached user identifier, filled either by setting activeUser or from the joined userID column
     * in getCurrentApplication.
     */
    private var userId: String? = null

    val activeUserUserId: String?
        get() {
            // Prefers the cached id and loads the User row only when that id is empty. Returns
            // null when there is no active user.
            if (UtilitiesHelper.isNotEmpty(userId)) {
                return userId
            } else activeUser?.let {
                return it.userID
            }
            return null
        }

    val activeUserId: Long?
        get() = if (contains("activeUser")) contentValues.getAsLong("activeUser") else null

    /**
     * -1 marks that no configuration id has been stored; inAppConfig below uses the same
     * convention.
     */
    var placesConfig: Long
        get() = if (contains("placesConfig")) contentValues.getAsLong("placesConfig") else -1L
        set(value) = contentValues.put("placesConfig", value)

    var inAppConfig: Long
        get() = if (contains("inAppConfig")) contentValues.getAsLong("inAppConfig") else -1L
        set(value) = contentValues.put("inAppConfig", value)


    var device: Device?
        get() = Device.getDeviceWithId(contentValues.getAsLong("device"))
        set(device) = contentValues.put("device", device?.id)

    val deviceId: Long?
        get() = if (contentValues.containsKey("device")) (contentValues.getAsLong("device")) else null

    val deviceEntityId: String?
        get() {
            // Uses the Device companion's entityId when it is set, otherwise loads the Device row
            // by its stored id.
            if (UtilitiesHelper.isNotEmpty(Device.entityId)) {
                return Device.entityId
            } else device?.let {
                return it.entityID
            }
            return null
        }

    var messagingToken: MessagingToken?
        get() {
            return if (contains("messagingToken")) MessagingToken.getMessagingTokenWithId(contentValues.getAsLong("messagingToken")) else null
        }
        set(messagingToken) = contentValues.put("messagingToken", messagingToken!!.id)

    var pushGateway: PushGateway?
        get() {
            return if (contains("pushGateway")) PushGateway.getPushGatewayWithId(contentValues.getAsLong("pushGateway")) else null
        }
        set(pushGateway) = contentValues.put("pushGateway", pushGateway?.id)

    var preferences: Preferences?
        get() {
            return if (contains("preferences")) Preferences.getPreferencesWithId(contentValues.getAsLong("preferences")) else null
        }
        set(preferences) = contentValues.put("preferences", preferences?.id)

    val pushGatewayId: Long?
        get() = if (contains("pushGateway")) (contentValues.getAsLong("pushGateway")) else null

    constructor() : super("Application") {

    }

    /**
     * Builds a record for options that had no match in the database. It creates a device for the
     * application key and gets or creates a messaging token before filling the columns. Key and
     * secret must be non-null.
     */
    private constructor(options: CoreOptions) : this() {
        Logger.internal().d(TAG, "Creating new Application")
        val device = Device.createDevice(options.applicationKey!!)
        val messagingToken = MessagingToken.getOrCreateMessagingToken()

        this.applicationKey = options.applicationKey!!
        this.applicationSecret = options.applicationSecret!!
        isInProduction = options.isInProduction
        this.lastAccessed = UtilitiesHelper.currentTimeSeconds()
        this.device = device
        this.messagingToken = messagingToken

        this.environment = options.applicationEnvironment
    }

    override fun getType(): Int = MODEL_TYPE_APPLICATION

    @Keep
    companion object {

        private val TAG = Application::class.java.simpleName
        private var instance: Application? = null

        private fun getApplicationFromDB(options: CoreOptions): Application? {
            Logger.internal().d(TAG, "getApplicationFromDB")
            // Matches on key, secret and production flag together, so the same key in production
            // and non-production gives two separate rows.
            return selectSingle(
                Application::class.java, "Application",
                "applicationKey = ? AND applicationSecret = ? AND inProduction = ?", arrayOf(
                    options.applicationKey!!,
                    options.applicationSecret!!,
                    "" + (if (options.isInProduction) 1 else 0)
                ), null
            ) as Application?
        }

        /**
         * Has Application info been previously inserted to the db?
         * YES: Update values.
         * NO: Insert to the db.
         *
         * @param options [CoreOptions] used to initialize the sdk.
         * @return [Application]
         */
        internal fun getOrCreateApplication(options: CoreOptions): Application {
            Logger.internal().d(TAG, "getOrCreateApplication")
            // Overwrites the cached instance on every call, so a later getCurrentApplication
            // returns this record without querying.
            instance = getApplicationFromDB(options)
            if (instance != null) {
                Logger.internal().d(TAG, "Application found in DB")
                val application = instance!!
                // An existing record gets its access time refreshed and, when its stored
                // environment is empty, takes the environment from options.
                application.lastAccessed = UtilitiesHelper.currentTimeSeconds()
                val environment = options.applicationEnvironment
                if (UtilitiesHelper.isEmpty(application.environment)) {
                    application.environment = environment
                } else if (application.environment == environment) {
                    application.environment = environment
                }
                val device = application.device
            } else {
                instance = Application(options)
            }

            // Both new and existing records are saved here, so the refreshed lastAccessed is
            // persisted as well.
            instance!!.save()

            return instance!!
        }

        /**
         * Fetch and manage the [Application] instance.
         *
         * @return [Application]
         */
        internal fun getCurrentApplication(): Application? {
            // Queries only when the cache is empty. Returns null if no core options are available.
            if (instance == null) {
                val options = TBOpalManager.getInstance().coreOptions ?: return null
                // The INNER JOINs return no row when there is no matching active user and device,
                // and the cache then stays null. Single quotes in key and secret are doubled to
                // fit the SQL literals. Unlike getApplicationFromDB, this query does not match on
                // the production flag.
                val query = ("SELECT Application.*, User.userID, Device.entityID FROM Application INNER JOIN User ON activeUser = User.Id "
                        + "INNER JOIN Device ON device = Device.Id WHERE applicationKey = '" + options.applicationKey?.replace("'", "''") + "' AND "
                        + "applicationSecret = '" + options.applicationSecret?.replace("'", "''") + "' LIMIT 1")
                val applications = rawQuery(Application::class.java, query) as List<Application>?
                if (applications != null && applications.size > 0) {
                    instance = applications[0]
                    // The joined User.userID and Device.entityID columns arrive in this
                    // Application's contentValues. Each one is copied into its cache and then
                    // removed from the map.
                    if (instance!!.contains("userID")) {
                        instance!!.userId = instance!!.contentValues.getAsString("userID")
                        instance!!.contentValues.remove("userID")
                    }
                    if (instance!!.contains("entityID")) {
                        Device.entityId = instance!!.contentValues.getAsString("entityID")
                        // Takes the last Statics.UUID_LENGTH characters: for an entity id of
                        // length 40 and a UUID_LENGTH of n, the substring starts at index 40 - n.
                        val entityId = Device.entityId!!
                        // The default user id is the trailing UUID of the device entity id
                        UserSessionHelper.cachedUserId = entityId.substring(entityId.length - Statics.UUID_LENGTH)
                        Opal.userObservable.setDefaultUser(UserSessionHelper.cachedUserId!!)
                        instance!!.contentValues.remove("entityID")
                    }
                }
            }

            return instance
        }
    }

}
