/*
 * Ties a database object to a row in the ServerStatus table, whose id is kept under the
 * "serverStatus" key of its content values. The setServerStatus methods record a status id. The
 * status setters change that row, or create one and save the object when no id is recorded.
 * Deleting the object also deletes its status row inside one transaction.
 */
package co.syvitro.opal.sdk.database

import android.content.ContentValues
import androidx.annotation.Keep
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

@Keep
abstract class TBOpalDatabaseObject : TBOpalBaseDatabaseObject {

    constructor(table: String) : super(table)

    abstract override fun getType(): Int

    val serverStatus: ServerStatus?
        get() = if (contains("serverStatus")) {
            ServerStatus.getServerStatusWithId(contentValues.getAsLong("serverStatus")!!)
        } else null

    val serverStatusId: Long?
        get() = if (contains("serverStatus")) {
            contentValues.getAsLong("serverStatus")
        } else null


    override fun delete() {
        // Read before super.delete() runs, and the ServerStatus row is deleted in the same
        // transaction. Any exception is printed and swallowed, and endTransaction in finally
        // closes the transaction either way.
        val serverStatusId = serverStatusId
        try {
            db.beginTransaction()
            super.delete()
            if (serverStatusId != null) {
                db.delete("ServerStatus", "Id = ?", arrayOf(serverStatusId.toString()))
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Only stores the new status id in the content values and does not save the object, so the
     * caller must call save() for the link to persist.
     */
    fun setServerStatus(): ServerStatus {
        val serverStatus = ServerStatus(getType())
        contentValues.put("serverStatus", serverStatus.id)
        return serverStatus
    }

    fun setServerStatus(status: Int): ServerStatus {
        val serverStatus = ServerStatus(getType(), status)
        contentValues.put("serverStatus", serverStatus.id)
        return serverStatus
    }

    fun setStatusOK() {
        updateServerStatus(ServerStatus.SERVER_STATUS_TRUE)
    }

    fun setStatusFalse() {
        updateServerStatus(ServerStatus.SERVER_STATUS_FALSE)
    }

    fun setStatusPending() {
        updateServerStatus(ServerStatus.SERVER_STATUS_PENDING)
    }

    private fun updateServerStatus(status: Int) {
        val serverStatus = serverStatus
        if (serverStatus != null) {
            serverStatus.updateStatus(status)
        } else if (serverStatusId != null) {
            val values = ContentValues()
            values.put("lastUpdated", UtilitiesHelper.currentTimeSeconds())
            values.put("status", status)
            updateTable(
                    "ServerStatus",
                    values,
                    "Id = ?",
                    arrayOf(serverStatusId!!.toString()))
        } else {
            setServerStatus(status)
            save()
        }
    }
}
