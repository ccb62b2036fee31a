/*
 * Provides a base for database models whose column values live in one ContentValues map, plus
 * static helpers that read and write the shared SQLite database. The same map is what save writes
 * and what queries fill. select, selectSingle, rawQuery and rawQuerySingle copy each cursor row
 * into a model's map, and an "Id" key then sends save to an UPDATE instead of an INSERT. By
 * default each database helper wraps its work in its own transaction. Callers can pass
 * transaction=false and bracket several calls with beginTransaction and endTransaction. Most
 * errors are caught, so failure usually shows as null, -1, 0, an empty list or no effect.
 */
package co.syvitro.opal.sdk.database

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.Cursor
import androidx.annotation.Keep
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

/**
 * Subclasses pass their table name as TABLE. delete and save use it, and saveAll and deleteAll
 * read it from each model, so one batch may span several tables.
 */
@Keep
abstract class TBOpalBaseDatabaseObject(
    var TABLE: String
) : Tables {
    /**
     * Maps column names to the values of one row. Rows loaded through
     * DatabaseUtils.cursorRowToContentValues store non-blob columns as strings and NULL columns as
     * keys with null values. getAsLong still parses a string Id such as "42" to 42L.
     */
    var contentValues: ContentValues = ContentValues()

    /**
     * Each subclass reports an Int code. Nothing in this class calls getType or reads the
     * MODEL_TYPE_ constants.
     */
    abstract fun getType(): Int

    /**
     * Null when no Id key is set, that is, when the object has not been inserted or loaded with an
     * Id column.
     */
    val id: Long?
        get() = contentValues.getAsLong("Id")

    /**
     * Deletes the row whose Id equals this object's id, without a transaction of its own. With no
     * Id, id!! throws and the empty catch swallows it, as it does any SQL error, so the caller
     * gets no signal either way.
     */
    open fun delete() {
        try {
            db.delete(TABLE, "Id= ?", arrayOf(id!!.toString()))
        } catch (e: Exception) {
        }
    }

    /**Inserts the object into the database, or updates it when it already has an Id
     *
     * @param transaction when set to TRUE call will perform within SQLite Database transaction
     * @param action Action performed after saving, before the transaction is marked successful (only with transaction)
     * @param postTransaction Action performed after the transaction is marked successful (only with transaction)
     */
    @JvmOverloads
    fun save(transaction: Boolean = true, action: (() -> Unit)? = null, postTransaction: (() -> Unit)? = null): Long? {
        // Stays null unless a write succeeds. A failed insert leaves -1 here, while an update that
        // matches no row leaves null.
        var result: Long? = null
        // Captured before the write so the catch knows whether an Id present at that point was
        // added by this call.
        val inserting = !contentValues.containsKey("Id")
        // Without a transaction there is nothing to roll back, so a result set before an exception
        // is kept.
        var committed = !transaction
        try {
            if(transaction){
                db.beginTransaction()
            }
            if (contentValues.containsKey("Id")) {
                // The Id is concatenated into the clause, and the Id is returned only when at
                // least one row changed. Example: Id 7 with no matching row returns null and
                // inserts nothing.
                if (db.update(TABLE, contentValues, "Id = " + contentValues.getAsLong("Id"), null) > 0) {
                    result = contentValues.getAsLong("Id")
                }
            } else {
                // CONFLICT_REPLACE removes any row that clashes on a unique constraint and inserts
                // this one. It returns the new rowid, or -1 on failure.
                val toReturn = db.insertWithOnConflict(TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
                result = toReturn
                if (toReturn > -1) {
                    // Storing the rowid turns the next save of this object into an update.
                    setId(toReturn)
                }
            }
            if(transaction){
                // action runs inside the transaction, so if it throws the write rolls back.
                // postTransaction runs after success is marked, so an exception from it no longer
                // clears the result.
                action?.invoke()
                db.setTransactionSuccessful()
                committed = true
                postTransaction?.invoke()
            }
        } catch (e: Exception) {
            // A rolled back write saved nothing, and a rolled back insert leaves no Id behind.
            if (!committed) {
                result = null
                if (inserting) contentValues.remove("Id")
            }
        } finally {
            if(transaction){
                db.endTransaction()
            }
        }
        return result
    }

    /**
     * True only when the key is present with a non-null value. A NULL column copied from a cursor
     * is present, but this reports false for it.
     */
    fun contains(key: String) = contentValues.containsKey(key) && contentValues.get(key) != null

    fun setId(id: Long) {
        contentValues.put("Id", id)
    }

    companion object {
        const val MODEL_TYPE_APPLICATION = 1
        const val MODEL_TYPE_DEVICE = 2
        const val MODEL_TYPE_EVENT = 3
        const val MODEL_TYPE_INBOX_ITEM = 4
        const val MODEL_TYPE_PREFERENCES = 5
        const val MODEL_TYPE_PUSH_GATEWAY = 6
        const val MODEL_TYPE_SERVER_STATUS = 7
        const val MODEL_TYPE_USER = 8
        const val MODEL_TYPE_PLACES_CONFIG = 9
        const val MODEL_TYPE_PLACE = 10
        const val MODEL_MESSAGING_TOKEN = 11
        const val MODEL_TYPE_INAPP_CAMPAIGN = 12
        const val MODEL_TYPE_INAPP_CONFIG = 13

        private const val TAG = "DatabaseObject"

        /**
         * Fetched once when the companion initialises. db opens the writable database from it on
         * first use.
         */
        private var dbHelper = DatabaseManager.getInstance()

        /**
         * Only saveAll and deleteAll synchronize on this, so two batches never interleave. The
         * other helpers do not take it.
         */
        private val lock = Any()

        /**
         * Deletes the matching rows of tableName, or all of them when whereClause is null. It also
         * deletes every ServerStatus row with parentType 3, whatever tableName is. Both deletes
         * share one transaction, so if either throws, neither table changes.
         */
        @JvmStatic
        fun emptyTable(tableName: String, whereClause: String? = null, whereArgs: Array<String>? = null) {
            try {
                db.beginTransaction()
                db.delete(tableName, whereClause, whereArgs)
                db.delete("ServerStatus", "parentType = 3", null)
                db.setTransactionSuccessful()
            } catch (e: Exception) {
            } finally {
                db.endTransaction()
            }
        }

        /**
         * Example: "Save" gives "DatabaseObject:Save", while a tag that UtilitiesHelper.isNotEmpty
         * rejects gives "DatabaseObject".
         */
        private fun getTag(tag: String): String {
            return if (UtilitiesHelper.isNotEmpty(tag)) TAG + ":" + tag else TAG
        }

        /**
         * Substitutes each argument for the next ? placeholder of the where clause
         */
        private fun getWhereString(where: String?, whereArgs: Array<String>?): String? {
            if (where != null
                && whereArgs != null
            ) {
                var whereFormatted: String = where
                try {
                    // Example: "a = ? AND b = ?" with ["1", "2"] becomes "a = 1 AND b = ?" and
                    // then "a = 1 AND b = 2". Arguments go in as raw text without quoting.
                    for (whereArg in whereArgs) {
                        whereFormatted = String.format(whereFormatted.replaceFirst("?", "%s"), whereArg
                        )
                    }
                } catch (e: Exception) {
                    try {
                        whereFormatted += whereArgs
                    } catch (e: Exception) { }
                }
                return whereFormatted
            }
            // With a null clause or null arguments, the clause comes back unchanged.
            return where
        }

        /**
         * whereArgs bind to the ? placeholders of where. The count of updated rows is discarded
         * and errors are swallowed, so zero matches and a failure both look the same to the
         * caller.
         */
        fun updateTable(tableName: String, contentValues: ContentValues?, where: String, whereArgs: Array<String>) {
            try {
                db.beginTransaction()
                db.update(tableName, contentValues, where, whereArgs)
                db.setTransactionSuccessful()
            } catch (e: Exception) {
            } finally {
                db.endTransaction()
            }
        }

        /**
         * Same pattern as updateTable: one delete in its own transaction, with no row count or
         * error reported back.
         */
        fun deleteFromTable(tableName: String, where: String, whereArgs: Array<String>) {
            try {
                db.beginTransaction()
                db.delete(tableName, where, whereArgs)
                db.setTransactionSuccessful()
            } catch (e: Exception) {
            } finally {
                db.endTransaction()
            }
        }

        /**
         * model needs a no-argument constructor, because getDeclaredConstructor throws otherwise
         * and the catch then returns an empty list. Each matching row becomes a new instance
         * holding that row's columns. The read still opens a transaction, so it nests inside any
         * transaction the caller began.
         */
        fun select(model: Class<out TBOpalBaseDatabaseObject>, tableName: String, where: String, selectionArgs: Array<String>): List<TBOpalBaseDatabaseObject> {
            val result: MutableList<TBOpalBaseDatabaseObject> = ArrayList()
            var cursor: Cursor? = null
            try {
                db.beginTransaction()
                val declaredConstructor = model.getDeclaredConstructor()
                cursor =
                    db.query(tableName, null, where, selectionArgs, null, null, null)
                // The count check keeps moveToFirst off an empty result, so zero rows yields an
                // empty list.
                if (!cursor.isClosed && cursor.count > 0) {
                    cursor.moveToFirst()
                    while (!cursor.isAfterLast) {
                        val baseDatabaseObject = declaredConstructor.newInstance()
                        DatabaseUtils.cursorRowToContentValues(
                            cursor,
                            baseDatabaseObject.contentValues
                        )
                        result.add(baseDatabaseObject)
                        cursor.moveToNext()
                    }
                }
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Closed before the transaction ends, on both success and failure.
                cursor?.close()
                db.endTransaction()
            }
            return result
        }


        /**
         * DatabaseUtils.longForQuery returns the first column of the first row, for example 5 for
         * a COUNT(*) over five rows. If it throws, including for a query with no rows, result
         * stays null and result!! throws NullPointerException to the caller.
         */
        fun longForQuery(query: String): Long {
            var result : Long ?= null
            try {
                db.beginTransaction()
                result = DatabaseUtils.longForQuery(db, query, null)
                db.setTransactionSuccessful()
            } catch (e: Exception) {
            } finally {
                db.endTransaction()
            }
            return result!!
        }

        /**
         * This operation will select a single Database object from the database
         */
        fun selectSingle(
            model: Class<out TBOpalBaseDatabaseObject>,
            tableName: String,
            where: String?,
            selectionArgs: Array<String>,
            orderBy: String? = null,
            transaction: Boolean = true,
            action: (() -> Unit)? = null,
            postTransaction: (() -> Unit)? = null
        ): TBOpalBaseDatabaseObject? {
            var result: TBOpalBaseDatabaseObject? = null
            var cursor: Cursor? = null
            try {
                // With transaction=false the read runs under the caller's transaction, if any, and
                // action and postTransaction are never run.
                if(transaction){
                    db.beginTransaction()
                }
                val declaredConstructor = model.getDeclaredConstructor()
                // orderBy decides which row comes first when several match. Only that row is read.
                cursor = db.query(tableName, null, where, selectionArgs, null, null, orderBy)
                if (!cursor.isClosed && cursor.count > 0) {
                    cursor.moveToFirst()
                    val baseDatabaseObject = declaredConstructor.newInstance()
                    DatabaseUtils.cursorRowToContentValues(
                        cursor,
                        baseDatabaseObject.contentValues
                    )
                    result = baseDatabaseObject
                }
                if(transaction){
                    // result is already set here, so if action throws the row is still returned
                    // even though the transaction rolls back.
                    action?.invoke()
                    db.setTransactionSuccessful()
                    postTransaction?.invoke()
                }
            } catch (e: Exception) { e.printStackTrace() } finally {
                cursor?.close()
                if(transaction){
                    db.endTransaction()
                }
            }
            return result
        }

        /**
         * Fills the given entity rather than building one. Each row is copied in turn onto the
         * same map, so the last row wins: three rows leave the entity holding the third. On an
         * error or no rows, the entity comes back as it was passed in.
         */
        fun rawQuerySingle(entity: TBOpalBaseDatabaseObject, query: String): TBOpalBaseDatabaseObject {
            var cursor: Cursor? = null
            try {
                db.beginTransaction()
                cursor = db.rawQuery(query, null)
                if (!cursor.isClosed && cursor.count > 0) {
                    cursor.moveToFirst()
                    while (!cursor.isAfterLast) {
                        DatabaseUtils.cursorRowToContentValues(cursor, entity.contentValues)
                        cursor.moveToNext()
                    }
                }
                db.setTransactionSuccessful()
            } catch (e: Exception) {
            } finally {
                cursor?.close()
                db.endTransaction()
            }
            return entity
        }

        /**
         * query runs with no bind arguments, so it must be complete SQL. Rows map to new instances
         * as in select, and an error mid-loop returns the rows gathered so far.
         */
        fun rawQuery(model: Class<out TBOpalBaseDatabaseObject>, query: String): List<TBOpalBaseDatabaseObject> {
            val result = ArrayList<TBOpalBaseDatabaseObject>()
            var cursor: Cursor? = null
            try {
                db.beginTransaction()
                val declaredConstructor = model.getDeclaredConstructor()
                cursor = db.rawQuery(query, null)
                if (!cursor.isClosed && cursor.count > 0) {
                    cursor.moveToFirst()
                    while (!cursor.isAfterLast) {
                        val obj = declaredConstructor.newInstance()
                        DatabaseUtils.cursorRowToContentValues(cursor, obj.contentValues)
                        result.add(obj)
                        cursor.moveToNext()
                    }
                }
                db.setTransactionSuccessful()
            } catch (e: Exception) {
            } finally {
                cursor?.close()
                db.endTransaction()
            }
            return result
        }

        /**
         * A null or empty list returns null without touching the database. Each model is updated
         * by Id or inserted into its own TABLE. Plain insert returns -1 on a constraint clash,
         * leaving that model without an Id. Example: [A with Id 5, new B] updates A (savedId 5),
         * then inserts B at rowid 9 and returns 9.
         */
        @JvmOverloads
        fun saveAll(models: ArrayList<out TBOpalBaseDatabaseObject>?, transaction : Boolean = true): Long? {
            synchronized(lock) {
                var savedId: Long? = null
                val inserted = ArrayList<TBOpalBaseDatabaseObject>()
                if (models != null && models.size > 0) {
                    try {
                        if(transaction){
                            db.beginTransaction()
                        }
                        for (model in models) {
                            if(model.contentValues.containsKey("Id")){
                                if(db.update(model.TABLE, model.contentValues, "Id = " + model.contentValues.getAsLong("Id"), null) > 0){
                                    savedId = model.contentValues.getAsLong("Id")
                                }
                            }else{
                                savedId = db.insert(model.TABLE, null, model.contentValues)
                                // savedId ends up holding the outcome of the last model
                                // only; an earlier failure is hidden by a later success.
                                if (savedId > -1) {
                                    model.setId(savedId)
                                    inserted.add(model)
                                }
                            }
                        }
                        // With transaction=false each write commits on its own, so after an
                        // exception the Ids already set and savedId stay as they were.
                        if(transaction){
                            db.setTransactionSuccessful()
                        }
                    } catch (e: Exception) {
                        // The batch rolled back: nothing counts as saved, and the models it
                        // inserted lose their Ids again.
                        if(transaction){
                            savedId = null
                            inserted.forEach { it.contentValues.remove("Id") }
                        }
                    } finally {
                        if(transaction){
                            db.endTransaction()
                        }
                    }
                }
                return savedId
            }
        }

        /**
         * For each model, deletes its row and, when serverStatusId is non-null, the ServerStatus
         * row with that Id, all in one transaction. A model without an Id makes id!! throw, which
         * rolls back every deletion in the batch, including earlier models'.
         */
        fun deleteAll(models: ArrayList<out TBOpalDatabaseObject>?) {
            synchronized(lock) {
                if (models != null && models.size > 0) {
                    try {
                        db.beginTransaction()
                        for (model in models) {
                            val serverStatusId = model.serverStatusId
                            db.delete(model.TABLE, "Id = ?", arrayOf(model.id!!.toString()))
                            if (serverStatusId != null) {
                                db.delete("ServerStatus", "Id = ?", arrayOf(serverStatusId.toString()))
                            }
                        }
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                    } finally {
                        db.endTransaction()
                    }
                }
            }
        }

        /**
         * This operation will query the total number of entries found given a selection
         */
        fun queryNumEntries(tableName: String, selection: String): Long {
            var entries = 0L
            try {
                db.beginTransaction()
                entries = DatabaseUtils.queryNumEntries(db, tableName, selection)
                db.setTransactionSuccessful()
            } catch (e: Exception) {
            } finally {
                db.endTransaction()
            }
            return entries
        }

        /**
         * Pairs with endTransaction for callers that pass transaction=false to save, saveAll or
         * selectSingle. Helpers called in between that open their own transactions nest inside it.
         * If any of them ends without being marked successful, the whole outer transaction rolls
         * back.
         */
        fun beginTransaction(){
            db.beginTransaction()
        }

        /**
         * Always marks success before ending, so everything since beginTransaction commits unless
         * a nested transaction failed. No call here asks for a rollback.
         */
        fun endTransaction(){
            try {
                db.setTransactionSuccessful()
            } catch (e: Exception) {
            } finally {
                db.endTransaction()
            }
        }

        /**
         * Opened from dbHelper on first access and shared by every instance and static method.
         */
        val db: SQLiteDatabase by lazy {
            dbHelper.writableDatabase
        }
    }
}
