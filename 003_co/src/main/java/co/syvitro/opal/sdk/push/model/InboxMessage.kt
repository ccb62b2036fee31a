/*
 * A plain mutable holder for one inbox entry's content, timing, read and actionable flags and
 * extra JSON, with no logic. @Keep on the class and on each property stops code shrinking from
 * removing or renaming them.
 */
package co.syvitro.opal.sdk.push.model

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class InboxMessage {
    @Keep
    var itemID: Long = 0

    @Keep
    var title: String? = null

    @Keep
    var text: String? = null

    @Keep
    var image: String? = null

    @Keep
    var createdAt: Long? = null

    @Keep
    var expiresAt: Long? = null

    @Keep
    var isRead: Boolean = false

    @Keep
    var extra: JSONObject? = null

    @Keep
    var isActionable: Boolean = false
}
