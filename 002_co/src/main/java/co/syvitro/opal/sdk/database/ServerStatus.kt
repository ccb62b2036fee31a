/*
 * Records the sync state of a parent object as PENDING (0), TRUE (1) or FALSE (-1), together with
 * when it last changed. Constructors that receive a parent type save the row immediately, with
 * FALSE as the default status. updateStatus refreshes lastUpdated on every change, and
 * performMaintenance uses that time to turn requests stuck in PENDING back into FALSE. This
 * returns them to the FALSE state that the pending lookups of Preferences and PushGateway select.
 */
package co.syvitro.opal.sdk.database

import android.content.ContentValues
import androidx.annotation.Keep
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

class ServerStatus: TBOpalBaseDatabaseObject, Tables {

    constructor(): super("ServerStatus")

    constructor(parentType: Int): super("ServerStatus") {
        this.parentType = parentType
        this.status = SERVER_STATUS_FALSE
        this.lastUpdated = UtilitiesHelper.currentTimeSeconds()
        this.save()
    }

    constructor(parentType: Int, status: Int): super("ServerStatus") {
        this.parentType = parentType
        this.status = status
        this.lastUpdated = UtilitiesHelper.currentTimeSeconds()
        this.save()
    }

    override fun getType(): Int {
        return MODEL_TYPE_SERVER_STATUS
    }

    //<editor-fold desc="objectProperties">
    var lastUpdated: Long
        get() = contentValues.getAsLong("lastUpdated")!!
        set(lastUpdated) {
            contentValues.put("lastUpdated", lastUpdated)
        }
    var status: Int
        get() = contentValues.getAsInteger("status")!!
        set(status) {
            contentValues.put("status", status)
        }
    var parentType: Int
        get() = contentValues.getAsInteger("parentType")!!
        set(parentType) {
            contentValues.put("parentType", parentType)
        }
    /**
     * The getter requires the column to be present, and none of the constructors shown set it.
     */
    var errorCounter: Int
        get() = contentValues.getAsInteger("errorCounter")!!
        set(errorCounter) {
            contentValues.put("errorCounter", errorCounter)
        }
    //</editor-fold>

    //<editor-fold desc="public">
    val isPending: Boolean
        get() = status == SERVER_STATUS_PENDING

    val isFalse: Boolean
        get() = status == SERVER_STATUS_FALSE

    val isOK: Boolean
        get() = status == SERVER_STATUS_TRUE

    fun updateStatus(status: Int) {
        // Refreshing the time on every change is what lets performMaintenance measure how long a
        // request has been pending.
        this.lastUpdated = UtilitiesHelper.currentTimeSeconds()
        this.status = status
        save()
    }

    //</editor-fold>

    @Keep
    companion object {

        //region constants
        //<editor-fold desc="constants">
        const val SERVER_STATUS_PENDING = 0
        const val SERVER_STATUS_TRUE = 1
        const val SERVER_STATUS_FALSE = -1
        //</editor-fold>
        //endregion

        //region static methods
        fun getServerStatusWithId(id: Long): ServerStatus {
            // The non-null cast makes a missing row throw.
            return TBOpalBaseDatabaseObject.selectSingle(ServerStatus::class.java, "ServerStatus", "Id = ?", arrayOf(id.toString()), null) as ServerStatus
        }
        //endregion

        //region public methods
        /**
         * If a request has been pending for more than the statics.REQUEST_TIMEOUT then we will time it out by setting it back to FALSE
         */
        fun performMaintenance() {
            val cv = ContentValues()
            cv.put("status", SERVER_STATUS_FALSE)
            // One bulk update that touches only PENDING rows. With a current time of 1000 and a
            // timeout of 60, rows updated before 940 become FALSE, while a row at exactly 940
            // stays PENDING.
            TBOpalBaseDatabaseObject.updateTable("ServerStatus", cv, "status = ? AND lastUpdated < ?", arrayOf(SERVER_STATUS_PENDING.toString(), (UtilitiesHelper.currentTimeSeconds() - Statics.REQUEST_TIMEOUT).toString()))
        }
        //endregion
    }
}
