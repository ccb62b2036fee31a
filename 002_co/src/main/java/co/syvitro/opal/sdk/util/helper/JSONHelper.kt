/*
 * Removes one element from a JSON array by copying its object entries to a list, deleting by index
 * and building a new array. Non-object entries are dropped along the way, so idx counts object
 * entries only.
 */
package co.syvitro.opal.sdk.util.helper

import org.json.JSONArray
import org.json.JSONObject

internal object JSONHelper {
    private fun asList(ja: JSONArray): MutableList<JSONObject> {
        val jArraySize = ja.length()
        val jsonObjectList = ArrayList<JSONObject>(jArraySize)

        for (i in 0..<jArraySize) {
            val jsonObject = ja.optJSONObject(i)
            jsonObject?.let {
                jsonObjectList.add(it)
            }
        }

        return jsonObjectList
    }

    fun remove(idx: Int, from: JSONArray): JSONArray {
        val jsonList = asList(from)
        // An idx outside the list's range throws IndexOutOfBoundsException.
        jsonList.removeAt(idx)

        val out = JSONArray()
        for (obj in jsonList) {
            out.put(obj)
        }

        return out
    }
}
