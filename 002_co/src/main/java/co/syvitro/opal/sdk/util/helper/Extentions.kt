/*
 * Extension helpers for converting milliseconds to seconds, writing and reading text files in the
 * app's private internal storage, and turning a JSON object string into a flat map. The readers
 * decode UTF-8, matching the UTF-8 bytes that the writers produce with toByteArray. Callers pair a
 * writer and a reader through the same file name. Failures are caught and reported as false, null
 * or a partial map instead of being thrown.
 */
package co.syvitro.opal.sdk.util.helper

import android.content.Context

import androidx.annotation.Keep

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Integer division truncates toward zero: 1999 ms gives 1 s.
 */
@Keep fun Long.toSeconds(): Long {
    return this / 1000L
}

@Keep
fun Context.saveJSONArrayToInternalStorage(jsonArray: JSONArray, fileName: String): Boolean {
    // True only when the file opened and the whole string was written; any IOException from
    // opening or writing gives false.
    return try {
        // MODE_PRIVATE replaces any existing file with the same name; use closes the stream even
        // when write throws.
        openFileOutput(fileName, Context.MODE_PRIVATE).use { fos ->
            fos.write(jsonArray.toString().toByteArray())
        }
        true // Successfully saved
    } catch (e: IOException) {
        e.printStackTrace()
        false // Failed to save
    }
}

@Keep
fun Context.saveToInternalStorage(string: String, fileName: String): Boolean {
    return try {
        openFileOutput(fileName, Context.MODE_PRIVATE).use { fos ->
            fos.write(string.toByteArray())
        }
        true // Successfully saved
    } catch (e: IOException) {
        e.printStackTrace()
        false // Failed to save
    }
}

@Keep
fun Context.readFromInternalStorage(fileName: String): String? {
    return try {
        // A missing file raises FileNotFoundException, which is an IOException, so the result is
        // null instead of an exception.
        openFileInput(fileName)!!.bufferedReader(Charsets.UTF_8).use { reader ->
            reader.readText()
        }
    } catch (e: IOException) {
        Logger.internal().e("JSONStorage", "Error reading file: $fileName", e)
        null
    } catch (e: JSONException) {
        Logger.internal().e("JSONStorage", "Error parsing JSON from file: $fileName", e)
        null
    }
}

@Keep
fun Context.readJSONArrayFromInternalStorage(fileName: String): JSONArray? {
    return try {
        val jsonString = openFileInput(fileName).bufferedReader(Charsets.UTF_8).use { reader ->
            reader.readText()
        }
        // Text that is not a JSON array throws JSONException here, which the catch below turns
        // into null.
        JSONArray(jsonString)
    } catch (e: IOException) {
        Logger.internal().e("JSONStorage", "Error reading file: $fileName", e)
        null
    } catch (e: JSONException) {
        Logger.internal().e("JSONStorage", "Error parsing JSON from file: $fileName", e)
        null
    }
}

@Keep
fun String.toHashMap(): HashMap<String, String> {
    val map = HashMap<String, String>()
    try {
        val jsonObject = JSONObject(this)
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = jsonObject.getString(key)
        }
    } catch (e: Exception) {
        Logger.internal().e("toHashMap", "Error parsing JSON from string: $this", e)
    }
    return map
}
