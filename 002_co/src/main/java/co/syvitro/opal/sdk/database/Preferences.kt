/*
 * Stores a user's preference tags as one JSON array string in the "tags" column and tracks whether
 * that set still has to be sent, using the row's server status. updatePreferences replaces the
 * tags and then calls setStatusFalse before saving. needsUpdate compares a new set with the stored
 * one. The companion's pending property returns the current application's preferences only while
 * their status is FALSE. createPreferences saves a new row and links it to the current
 * application, and validatePreferenceSet checks a set against the count and byte-size limits.
 */
package co.syvitro.opal.sdk.database

import androidx.annotation.Keep
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.exception.TBOpalValidationException
import co.syvitro.opal.sdk.util.helper.Logger
import org.json.JSONArray
import org.json.JSONException

class Preferences : TBOpalDatabaseObject {

    constructor(): super("Preferences")

    /**
     * The row is saved here, before createPreferences links it to the application, so the
     * application is saved with a preferences object that already exists.
     */
    private constructor(preferencesSet: Set<String>): super("Preferences") {
        this.tags = preferencesSetToJsonArray(preferencesSet).toString()
        this.setServerStatus()
        save()
    }

    /**
     * Parses tags back into a set, so order and duplicates in the stored array are ignored. On
     * malformed JSON the trace is printed and the entries read so far are returned, which may be
     * none.
     */
    private fun preferencesJSONArrayToSet(): Set<String> {
        val set = HashSet<String>()
        try {
            val json = JSONArray(this.tags)
            for (i in 0 until json.length()) {
                val jsonString = json.getString(i)
                set.add(jsonString)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return set
    }

    override fun getType(): Int {
        return MODEL_TYPE_PREFERENCES
    }

    //<editor-fold desc="objectProperties">
    var tags: String
        get() = contentValues.getAsString("tags")
        set(tags) {
            contentValues.put("tags", tags)
        }
    //</editor-fold>

    //<editor-fold desc="public">
    fun updatePreferences(preferencesSet: Set<String>) {
        this.tags = preferencesSetToJsonArray(preferencesSet).toString()
        // Called before save, so whatever setStatusFalse changes is written in the same save as
        // the new tags.
        setStatusFalse()
        save()
    }

    fun needsUpdate(preferencesSet: Set<String>): Boolean {
        // True unless the sets are equal and the status is OK. For example, with stored ["a","b"]
        // and input {"b","a"} the sets match: a status of 1 gives false, while a status of 0 or -1
        // gives true.
        return !(preferencesJSONArrayToSet() == preferencesSet && this.serverStatus != null && this.serverStatus!!.isOK)
    }

    //</editor-fold>

    @Keep
    companion object {

        //region static properties
        private val TAG = Preferences::class.java.simpleName
        //endregion

        //region static methods
        private fun preferencesSetToJsonArray(preferencesSet: Set<String>): JSONArray {
            val json = JSONArray()
            for (tag in preferencesSet) {
                json.put(tag)
            }
            return json
        }
        //endregion

        //region public methods
        fun getPreferencesWithId(id: Long): Preferences {
            // The non-null cast makes a missing row throw instead of returning null.
            return TBOpalBaseDatabaseObject.selectSingle(Preferences::class.java, "Preferences", "Id = ?", arrayOf(id.toString()), null) as Preferences
        }

        fun createPreferences(preferencesSet: Set<String>): Preferences {
            Logger.internal().d(TAG, "getOrCreatePreferences")
            val preferences = Preferences(preferencesSet)

            val application = TBOpalManager.getInstance().currentApplication
            application.preferences = preferences
            application.save()

            return preferences
        }

        @Throws(TBOpalException::class)
        fun validatePreferenceSet(preferencesSet: Set<String>?) {
            if (preferencesSet != null) {
                // The count is checked first, so an oversized set fails on count even if some tag
                // is also too long. Sizes equal to either limit pass, and an empty set passes.
                if (preferencesSet.size <= TBOpalValidationException.TBOpalValidationLimits.PREFERENCES_COUNT) {
                    for (tag in preferencesSet) {
                        // Length is measured in UTF-8 bytes, not characters, so "é" counts as 2.
                        if (tag.toByteArray().size > TBOpalValidationException.TBOpalValidationLimits.PREFERENCE_SIZE_IN_BYTES) {
                            throw TBOpalValidationException(TBOpalValidationException.PREFERENCE_SIZE_IN_BYTES_EXCEEDED)
                        }
                    }
                } else {
                    throw TBOpalValidationException(TBOpalValidationException.PREFERENCES_COUNT_EXCEEDED)
                }
            } else {
                throw TBOpalValidationException(TBOpalValidationException.PREFERENCES_ARE_NULL)
            }
        }

        val pending: Preferences? get() {
            val application = TBOpalManager.getInstance().currentApplication
            val prefs = application.preferences
            if (prefs != null) {
                // Assumes any stored preferences carry a server status.
                val status = prefs.serverStatus!!
                if (status.isFalse) {
                    return prefs
                }
            }
            return null
        }
        //endregion
    }
}
