/*
 * Keeps a bounded record of push campaign IDs that have already been seen, to detect repeats.
 * campaignExists is a check-and-insert: a known ID returns true, and an unknown one is saved and
 * returns false. The table is then trimmed to the row limit.
 */
package co.syvitro.opal.sdk.database

import android.database.DatabaseUtils
import androidx.annotation.Keep
import co.syvitro.opal.sdk.util.PushStatics

class PushCampaign : TBOpalBaseDatabaseObject("PushCampaign") {
    override fun getType(): Int {
        return -1
    }

    //<editor-fold desc="objectProperties">
    var campaignID: String
        get() = contentValues.getAsString("campaignID")
        set(campaignID) {
            contentValues.put("campaignID", campaignID)
        }
    //</editor-fold>

    @Keep
    companion object {

        //region private methods
        private fun maintainTable() {
            // Each campaignExists call adds at most one row, so deleting one row keeps the count
            // at the limit. For example, at limit+1 rows the lowest Id is removed, leaving the
            // limit.
            if (DatabaseUtils.queryNumEntries(TBOpalBaseDatabaseObject.db, "PushCampaign") > PushStatics.PUSH_CAMPAIGN_TABLE_ROWS_LIMIT) {
                val oldestId = TBOpalBaseDatabaseObject.longForQuery("SELECT Id FROM PushCampaign ORDER BY Id LIMIT 1;")
                TBOpalBaseDatabaseObject.deleteFromTable("PushCampaign", "Id = ?", arrayOf(oldestId.toString()))
            }
        }
        //endregion

        //region public methods
        fun campaignExists(campaignID: String): Boolean {

            val pushCamp = TBOpalBaseDatabaseObject.selectSingle(PushCampaign::class.java, "PushCampaign", "campaignID = ? ", arrayOf(campaignID), null) as PushCampaign?

            //Exists!
            if (pushCamp != null) {
                return true
            } else {
                val push = PushCampaign()
                push.campaignID = campaignID
                push.save()

                // Trimming runs after the insert, so the new row counts toward the limit.
                maintainTable()

                return false
            }
        }
        //endregion
    }
}
