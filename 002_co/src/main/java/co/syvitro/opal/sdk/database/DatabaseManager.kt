/*
 * Keeps one SQLite database for the SDK in a single shared helper. It builds the full current
 * schema on a fresh install, and on an older file it runs the version steps in turn. If any step
 * throws, it drops every table, rebuilds the current schema and clears the shared instance.
 * Callers reach the helper through getInstance, and maintainDatabase runs ServerStatus upkeep
 * before a size check that asks the analytics and push kits to empty their tables when the file is
 * too large.
 */
package co.syvitro.opal.sdk.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.annotation.Keep
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.AnalyticsInterface
import co.syvitro.opal.sdk.kit.iface.PushInterface
import co.syvitro.opal.sdk.util.helper.Logger

/**
 * Log tag used by every Logger call in this class.
 */
private const val TAG = "DatabaseManager"
/**
 * The limit is 10 * 1024 * 1024 = 10,485,760 bytes, and checkSize compares the database file's
 * length against it.
 */
private const val DATABASE_MAX_SIZE = 10 * 1024 * 1024
/**
 * onUpgrade and checkSize both use this file name, so renaming it here moves both the open and the
 * size check to a new file.
 */
private const val DATABASE_NAME = "Opal.db"
/**
 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, so each new version
 * needs its own guarded step in onUpgrade, and its tables and columns also belong in
 * createDatabase.
 */
private const val DATABASE_VERSION = 7


/**
 * A process-wide helper whose private constructor leaves getInstance as the only way to get an
 * instance; it opens the file named by DATABASE_NAME at DATABASE_VERSION using the context held in
 * Opal.ctx.
 */
class DatabaseManager
private constructor()
    :
        SQLiteOpenHelper(Opal.ctx, DATABASE_NAME, null, DATABASE_VERSION),
        Tables {

    // @Keep stops code shrinking from removing or renaming the companion and its getInstance entry
    // point.
    @Keep
    companion object {

        /**
         * Created lazily on the first getInstance call; handleError sets it back to null so that
         * the next call builds a fresh helper.
         */
        private var instance: DatabaseManager? = null
        fun getInstance(): DatabaseManager {
            // The null check and the assignment share one lock on the class object, so two threads
            // calling at once cannot each construct a helper.
            return synchronized(DatabaseManager::class.java) {
                if (instance == null) instance = DatabaseManager()
                instance!!
            }
        }
    }


    // SQLiteOpenHelper calls this when the file has no schema yet, and handleError calls it again
    // after dropping all tables.
    override fun onCreate(db: SQLiteDatabase) {
        Logger.internal().e(TAG, "onCreate")
        createDatabase(db)
    }


    /**
     * Applies every schema step above [oldVersion] in order; a failing step drops and recreates all tables.
     */
    @Suppress("NAME_SHADOWING", "UNREACHABLE_CODE")
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, currentVersion: Int) {
        Logger.internal().e(TAG, "onUpgrade")
        Logger.internal().e(TAG, "oldVersion $oldVersion")
        // The parameter is shadowed by a mutable copy so that each block can raise it; a block
        // runs only when the version is below its target, so a file at version 4 runs steps 5, 6
        // and 7 in that order, and one at version 1 runs all six.
        var oldVersion = oldVersion
        if (oldVersion < 2) {
            // The version is raised before the step runs, so a failure inside toV2 reaches
            // handleError with 2 and the log falls back to the text "toV2".
            oldVersion = 2
            try {
                toV2(db)
                Logger.internal().e(TAG, "upgradeVersion = $oldVersion")
            } catch (e: Exception) {
                handleError(db, e, oldVersion)
                // Returning here matters because handleError has already built the full version-7
                // schema, so any later step would try to create tables or add columns that now
                // exist.
                return
            }

        }
        if (oldVersion < 3) {
            oldVersion = 3
            try {
                toV3(db)
                Logger.internal().e(TAG, "upgradeVersion = $oldVersion")
            } catch (e: Exception) {
                handleError(db, e, oldVersion)
                return
            }

        }
        if (oldVersion < 4) {
            oldVersion = 4
            try {
                toV4(db)
            } catch (e: Exception) {
                handleError(db, e, oldVersion)
                return
            }
        }
        if (oldVersion < 5) {
            oldVersion = 5
            try {
                toV5(db)
                Logger.internal().e(TAG, "upgradeVersion = $oldVersion")
            } catch (e: Exception) {
                handleError(db, e, oldVersion)
                return
            }

        }
        if (oldVersion < 6) {
            oldVersion = 6
            try {
                toV6(db)
                Logger.internal().e(TAG, "upgradeVersion = $oldVersion")
            } catch (e: Exception) {
                handleError(db, e, oldVersion)
                return
            }
        }
        if (oldVersion < 7) {
            oldVersion = 7
            try {
                toV7(db)
                Logger.internal().e(TAG, "upgradeVersion = $oldVersion")
            } catch (e: Exception) {
                handleError(db, e, oldVersion)
                return
            }
        }
    }

    // Creates the complete current layout, including every column the toV steps add, so a fresh
    // install skips onUpgrade; a column added in a new step must also be added to the matching
    // create method.
    private fun createDatabase(db: SQLiteDatabase) {
        createApplicationTable(db)
        createDeviceTable(db)
        createSessionTable(db)
        createEventTable(db)
        createInboxTable(db)
        createPreferencesTable(db)
        createPushCampaignTable(db)
        createPushGatewayTable(db)
        createServerStatusTable(db)
        createUserTable(db)
        createPlacesConfigTable(db)
        createPlaceTable(db)
        createMessagingTokenTable(db)
        createInAppConfigTable(db)
        createInAppTable(db)
    }

    /**
     * Drops all tables, recreates the schema and resets the shared instance.
     */
    private fun handleError(db: SQLiteDatabase, e: Exception, toVersion: Int) {
        // Dropping every table first lets onCreate run its plain CREATE TABLE statements without
        // hitting tables that already exist.
        deleteAllTables(db)
        onCreate(db)
        // The object that is handling this upgrade keeps working; only later getInstance calls get
        // a new helper.
        instance = null
        Logger.internal().e(TAG, e.message ?: "toV$toVersion")
    }

    // Creates Session and replaces the old InboxItem table with the version-2 Inbox. It zeroes
    // lastInboxAccess for users and devices, clears all Event and PushCampaign rows and removes
    // ServerStatus rows whose parentType is 3 or 4, then adds the new columns.
    private fun toV2(db: SQLiteDatabase) {
        createSessionTable(db)
        db.execSQL("DROP TABLE IF EXISTS InboxItem ;")
        db.execSQL("UPDATE User SET lastInboxAccess = 0 ;")
        db.execSQL("UPDATE Device SET lastInboxAccess = 0 ;")
        db.delete("ServerStatus", "parentType = 4", null)
        db.delete("ServerStatus", "parentType = 3", null)
        db.delete("Event", null, null)
        db.delete("PushCampaign", null, null)
        createInboxTableV2(db)
        // Each ALTER TABLE ADD appends a nullable column, so rows kept from before hold NULL
        // there; Event itself was emptied just above.
        db.execSQL("ALTER TABLE Event ADD session INTEGER REFERENCES Session(id) ;")
        db.execSQL("ALTER TABLE Event ADD sessionId TEXT ;")
        db.execSQL("ALTER TABLE Event ADD sequence INTEGER ;")
        db.execSQL("ALTER TABLE Event ADD category TEXT ;")
        db.execSQL("ALTER TABLE Event ADD event_id TEXT ;")
        db.execSQL("ALTER TABLE Event ADD type TEXT ;")
        db.execSQL("ALTER TABLE User ADD isDefault INTEGER ;")
        db.execSQL("ALTER TABLE Device ADD createdAt INTEGER ;")
    }

    private fun toV3(db: SQLiteDatabase) {
        // Adds the two action columns to the Inbox table that toV2 created.
        db.execSQL("ALTER TABLE Inbox ADD actionType INTEGER ;")
        db.execSQL("ALTER TABLE Inbox ADD action TEXT ;")
    }

    private fun toV4(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE Application ADD environment TEXT ;")
        db.execSQL("ALTER TABLE Event ADD entityID TEXT ;")
        // The update has no where clause, so it sets imei and androidID to an empty string in
        // every Device row.
        val values = ContentValues()
        values.put("imei", "")
        values.put("androidID", "")
        db.update("Device", values, null, null)
    }

    private fun toV5(db: SQLiteDatabase) {
        // Creates the places tables and the Application column that holds a PlacesConfig row id.
        createPlacesConfigTable(db)
        createPlaceTable(db)
        db.execSQL("ALTER TABLE Application ADD placesConfig INTEGER ;")
    }

    private fun toV6(db: SQLiteDatabase) {
        // Creates the MessagingToken table and the Application column that holds its row id.
        createMessagingTokenTable(db)
        db.execSQL("ALTER TABLE Application ADD messagingToken INTEGER ;")
    }

    private fun toV7(db: SQLiteDatabase) {
        // Creates the in-app tables, links them from Application and adds the newest Inbox and
        // PushGateway columns.
        createInAppConfigTable(db)
        createInAppTable(db)
        db.execSQL("ALTER TABLE Application ADD inAppConfig INTEGER ;")
        db.execSQL("ALTER TABLE Inbox ADD notificationType TEXT ;")
        db.execSQL("ALTER TABLE PushGateway ADD deviceStatus TEXT ;")
    }

    /**
     * Drops every user table, leaving the Android and SQLite bookkeeping tables in place.
     */
    private fun deleteAllTables(db: SQLiteDatabase) {
        // Names are collected first and dropped only after the cursor is closed, so the table list
        // is not changed while it is being read.
        val tables = ArrayList<String>()
        val c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null)
        // With no tables listed, nothing is dropped.
        if (c.count > 0) {
            c.moveToFirst()
            while (!c.isAfterLast) {
                // Column 1 of sqlite_master is the object name; android_metadata and
                // sqlite_sequence are skipped, and the latter holds the counters SQLite keeps for
                // AUTOINCREMENT keys.
                val name = c.getString(1)
                if (name != "android_metadata" && name != "sqlite_sequence") tables.add(name)
                c.moveToNext()
            }
            c.close()
            for (t in tables) db.execSQL("DROP TABLE IF EXISTS $t")
        }
    }

    // The link columns such as device, preferences and pushGateway are plain INTEGER with no
    // REFERENCES clause, so SQLite does not check them.
    private fun createApplicationTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Application " +
                "(Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "activeUser INTEGER, " +
                "applicationKey TEXT, " +
                "applicationSecret TEXT,  " +
                "device INTEGER, " +
                "inProduction INTEGER, " +
                "lastAccessed INTEGER, " +
                "preferences INTEGER, " +
                "pushGateway INTEGER, " +
                "placesConfig INTEGER, " +
                "inAppConfig INTEGER, " +
                "messagingToken INTEGER, " +
                "environment TEXT" +
                " );")
    }

    // Because entityID is UNIQUE, inserting a second device with the same entityID fails under
    // SQLite's default abort rule, while any number of rows may hold NULL there.
    private fun createDeviceTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Device " +
                "( Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "advertisingID TEXT, " +
                "androidID TEXT, " +
                "appBuild INTEGER, " +
                "appPackage TEXT, " +
                "appVersion TEXT, " +
                "countryCode TEXT, " +
                "deviceManufacturer TEXT, " +
                "deviceModel TEXT, " +
                "deviceType TEXT, " +
                "entityID TEXT UNIQUE, " +
                "imei TEXT, " +
                "isRooted INTEGER, " +
                "language TEXT, " +
                "lastInboxAccess INTEGER, " +
                "networkOperator TEXT, " +
                "operatingSystemAPILevel INTEGER, " +
                "osVersion TEXT, " +
                "region TEXT, " +
                "screenDensity REAL, " +
                "screenHeight INTEGER, " +
                "screenWidth INTEGER, " +
                "sdkVersion TEXT, " +
                "serverStatus INTEGER, " +
                "createdAt INTEGER, " +
                "utcOffset INTEGER" +
                " );")
    }

    // Matches the version-1 Event table plus every column that toV2 and toV4 add.
    private fun createEventTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Event ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "action TEXT, " +
                "campaignID TEXT, " +
                "device INTEGER, " +
                "entityID TEXT, " +
                "duration INTEGER, " +
                "extra TEXT, " +
                "serverStatus INTEGER, " +
                "timestamp INTEGER, " +
                "user INTEGER, " +
                "utcoffset INTEGER, " +
                "session INTEGER REFERENCES Session(id)," +
                "sessionId TEXT," +
                "sequence INTEGER, " +
                "event_id TEXT, " +
                "category TEXT, " +
                "type TEXT );")
    }

    private fun createPreferencesTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Preferences ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "serverStatus INTEGER REFERENCES ServerStatus(id) " +
                "ON DELETE NO ACTION ON UPDATE NO ACTION, " +
                "tags TEXT );")
    }

    // With ON CONFLICT FAIL, an insert that repeats a campaignID stops with an error, and the rows
    // that statement has already changed are kept.
    private fun createPushCampaignTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE PushCampaign ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "campaignID TEXT " +
                "UNIQUE ON CONFLICT FAIL );")
    }

    private fun createPushGatewayTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE PushGateway ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "appBuild INTEGER, " +
                "applicationID INTEGER, " +
                "gcmSenderID TEXT, " +
                "osVersion TEXT, " +
                "registrationID TEXT, " +

                "deviceStatus INTEGER, " +
                "serverStatus INTEGER " +
                "REFERENCES ServerStatus(id) ON DELETE NO ACTION ON UPDATE NO ACTION, " +
                "shouldReceivePushMessages INTEGER );")
    }

    // toV2 deletes rows from this table by their parentType value.
    private fun createServerStatusTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE ServerStatus ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "errorCounter INTEGER, " +
                "lastUpdated INTEGER, " +
                "parendID INTEGER, " +
                "parentType INTEGER, " +
                "status INTEGER );")
    }

    private fun createUserTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE User ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "applicationID INTEGER, " +
                "lastInboxAccess INTEGER, " +
                "serverStatus INTEGER REFERENCES ServerStatus(id) " +
                "ON DELETE NO ACTION ON UPDATE NO ACTION, " +
                "userID TEXT, " +
                "isDefault INTEGER );")
    }

    /**
     * Inbox layout as introduced by the version 2 upgrade.
     */
    private fun createInboxTableV2(db: SQLiteDatabase) {
        // This layout lacks action, actionType and notificationType, which toV3 and toV7 add, so
        // it must stay as it is for the upgrade steps to line up.
        db.execSQL("CREATE TABLE Inbox ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "campaignID TEXT, " +
                "createdAt INTEGER, " +
                "deletedAt INTEGER, " +
                "device INTEGER REFERENCES Device(id)" +
                "ON DELETE NO ACTION ON UPDATE NO ACTION, " +
                "expiresAt INTEGER, " +
                "extra TEXT, " +
                "image TEXT, " +
                "readAt INTEGER, " +
                "serverStatus INTEGER REFERENCES ServerStatus(id)" +
                "ON DELETE NO ACTION ON UPDATE NO ACTION, " +
                "tag TEXT, " +
                "text TEXT, " +
                "title TEXT, " +
                "url TEXT, " +
                "category INTEGER, " +
                "user INTEGER REFERENCES User(id)" +
                "ON DELETE NO ACTION ON UPDATE NO ACTION,  " +
                "UNIQUE ( campaignID , user ) );")
    }

    // This is the version-2 layout plus the three columns from toV3 and toV7. The pair
    // (campaignID, user) must be unique, but SQLite treats NULLs as distinct, so two rows with the
    // same campaignID and a NULL user do not conflict.
    private fun createInboxTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Inbox ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "campaignID TEXT, " +
                "createdAt INTEGER, " +
                "deletedAt INTEGER, " +
                "device INTEGER REFERENCES Device(id)" +
                "ON DELETE NO ACTION ON UPDATE NO ACTION, " +




                "expiresAt INTEGER, " +
                "extra TEXT, " +
                "image TEXT, " +
                "readAt INTEGER, " +
                "serverStatus INTEGER REFERENCES ServerStatus(id)" +
                "ON DELETE NO ACTION ON UPDATE NO ACTION, " +
                "tag TEXT, " +
                "text TEXT, " +
                "title TEXT, " +
                "url TEXT, " +
                "category INTEGER, " +
                "action TEXT, " +
                "actionType INTEGER, " +
                "notificationType TEXT, " +




                "user INTEGER REFERENCES User(id)" +
                "ON DELETE NO ACTION ON UPDATE NO ACTION,  " +
                "UNIQUE ( campaignID , user ) );")
    }

    private fun createSessionTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Session (" +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "createdAt INTEGER, " +
                "pausedAt INTEGER, " +
                "serialNumber INTEGER, " +
                "sessionId TEXT );")
    }

    // The seven %s slots are filled in order by the seven names that follow, giving table
    // PlacesConfig with Id as its key.
    private fun createPlacesConfigTable(db: SQLiteDatabase) {
        db.execSQL(String.format(
                "CREATE TABLE %s ( " +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s INTEGER, " +
                        "%s INTEGER REFERENCES ServerStatus(id)" +
                        "ON DELETE NO ACTION ON UPDATE NO ACTION, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s TEXT, " +
                        "%s INTEGER );",
                "PlacesConfig",
                "Id",
                "applicationID",
                "serverStatus",
                "status",
                "previousStatus",
                "etag",
                "lastModified"
        ))
    }

    // ON CONFLICT REPLACE means that inserting a place whose (placeID, applicationID) pair already
    // exists deletes the old row and inserts the new one, which then gets a new Id.
    private fun createPlaceTable(db: SQLiteDatabase) {

        db.execSQL(String.format(
                "CREATE TABLE %s " +
                        "(%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s REAL, " +
                        "%s REAL, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "UNIQUE(%s, %s) ON CONFLICT REPLACE);",
                "Place",
                "Id",
                "placeID",
                "applicationID",
                "latitude",
                "longitude",
                "radius",
                "transitionType",
                "registered",
                "placeID",
                "applicationID"
        ))
    }

    private fun createMessagingTokenTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE MessagingToken (" +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "token TEXT, " +
                "serverStatus INTEGER REFERENCES ServerStatus(id)" +
                "ON DELETE NO ACTION ON UPDATE NO ACTION );")
    }

    // The eleven slots take the eleven names in order, for example Application and Id for the
    // applicationID reference; the cascade rules act only on a connection where SQLite foreign-key
    // enforcement is on.
    private fun createInAppConfigTable(db: SQLiteDatabase) {
        db.execSQL(
                String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE, %s INTEGER REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE, %s INTEGER NOT NULL,%s TEXT,%s INTEGER);",
                        "InAppConfig", "Id",
                        "applicationID", "Application", "Id",
                        "serverStatus", "ServerStatus",
                        "Id", "status", "etag",
                        "lastModified"
                )
        )
    }

    // The eight slots create a table named InAppCampaign, not InApp, in which campaignID must be
    // present and unique and inAppConfigID points to InAppConfig(Id).
    private fun createInAppTable(db: SQLiteDatabase) {
        db.execSQL(
                String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT UNIQUE NOT NULL, %s INTEGER REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE, %s INTEGER NOT NULL,%s INTEGER NOT NULL);",
                        "InAppCampaign", "Id", "campaignID", "inAppConfigID",
                        "InAppConfig", "Id", "presentationCount", "lastPresentation")
        )
    }

    /**
     * Empties the analytics and push tables once the database file grows past [DATABASE_MAX_SIZE] bytes.
     */
    private fun checkSize() {

        // The double-bang throws if Opal.ctx is null; File.length returns 0 for a file that does
        // not exist, so a missing file never triggers the purge.
        val database = Opal.ctx!!.getDatabasePath(DATABASE_NAME)
        if (database != null) {
            val size = database.length()
            Logger.internal().d(TAG, size.toString())
            // The comparison is strict: a 12,000,000-byte file triggers the purge, while one of
            // exactly 10,485,760 bytes does not.
            if (size > DATABASE_MAX_SIZE) {
                // getKitByName may return null when a kit is absent, and the safe calls then skip
                // that kit; the kits are asked to empty their tables, and this method deletes
                // nothing itself.
                val analyticKit = TBOpalKit.getKitByName(TBOpalKit.KIT_ANALYTICS) as AnalyticsInterface?
                analyticKit?.emptyTables()

                val pushKit = TBOpalKit.getKitByName(TBOpalKit.KIT_PUSH) as PushInterface?
                pushKit?.emptyTables()
            }
        }
    }

    // Public upkeep entry point, which runs ServerStatus.performMaintenance first so that the size
    // check measures the file after that step.
    fun maintainDatabase() {
        ServerStatus.performMaintenance()
        checkSize()

    }
}
