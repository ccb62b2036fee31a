/*
 * Validates a map of named values and turns it into a JSONObject whose keys carry a type tag.
 * buildPayload walks the entries once, skips null values, and throws TBOpalValidationException for
 * a bad key or an unsupported value. Each kept value is tagged by its runtime class using the two
 * type lists. The finished object is serialized, and its UTF-8 size is checked before it is
 * returned.
 */
package analytics

import co.syvitro.opal.sdk.exception.TBOpalValidationException
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

object AnalyticsPayload {

    /**
     * Lookups use the runtime class of the boxed value, so only values that fail the numeric check
     * are matched against this list.
     */
    val allowedTypes = ArrayList<Class<*>>().apply {
        //primitive types and String
        add(Short::class.javaPrimitiveType!!)
        add(Int::class.javaPrimitiveType!!)
        add(Long::class.javaPrimitiveType!!)
        add(Float::class.javaPrimitiveType!!)
        add(Double::class.javaPrimitiveType!!)
        add(Boolean::class.javaPrimitiveType!!)
        add(String::class.java)
        add(Char::class.javaPrimitiveType!!)

        //wrapper types
        add(Short::class.javaObjectType)
        add(Int::class.javaObjectType)
        add(Long::class.javaObjectType)
        add(Float::class.javaObjectType)
        add(Double::class.javaObjectType)
        add(Boolean::class.javaObjectType)
        add(String::class.java)
        add(Char::class.javaObjectType)
        add(Date::class.java)
    }

    /**
     * This list is checked before allowedTypes, so Date, which is in both, is tagged as a date.
     */
    val numericTypes: ArrayList<Class<*>> = ArrayList<Class<*>>().apply {
        //primitive types
        add(Short::class.javaPrimitiveType!!)
        add(Int::class.javaPrimitiveType!!)
        add(Long::class.javaPrimitiveType!!)
        add(Float::class.javaPrimitiveType!!)
        add(Double::class.javaPrimitiveType!!)

        //wrapper types
        add(Short::class.javaObjectType)
        add(Int::class.javaObjectType)
        add(Long::class.javaObjectType)
        add(Float::class.javaObjectType)
        add(Double::class.javaObjectType)
        add(Date::class.java)
    }

    val keyPattern by lazy { Pattern.compile("^[^\\+][\\x20-\\x5B\\x5D-\\x7E]{1,50}$") } // first char may not be '+'; backslash not allowed
    val dottedKeyPattern by lazy { Pattern.compile("^[^\\+]([\\x20-\\x2D\\x2F-\\x5B\\x5D-\\x7E]{1,50}\\.)*+[\\x20-\\x2D\\x2F-\\x5B\\x5D-\\x7E]{1,50}$") }     // dot-separated segments of up to 50 chars; backslash not allowed
    /**
     * Keys may hold only letters, digits and underscore, at least one character, so a key such as
     * "user-id" is rejected.
     */
    val simpleKeyPattern by lazy { Pattern.compile("^\\w+$") }

    fun buildPayload(data: HashMap<String, out Any?>): JSONObject {

        try {
            val payload = JSONObject()
            // counts only entries that were added to the payload
            var index = 0
            for (entryData in data.entries) {

                val key = entryData.key
                val value = entryData.value

                // The empty-key check runs before the null check, so an empty key fails even when
                // its value is null.
                if (UtilitiesHelper.isEmpty(key)) {
                    throw  TBOpalValidationException("The key at index: $index is empty")
                }

                // Null values are dropped with a warning instead of failing, and they do not
                // advance index.
                if (value == null) {
                    Logger.external().w("OpalAnalytics", "The value for key: $key is null")
                    continue
                }

                //check valid key
                val keyMatcher = simpleKeyPattern.matcher(key)
                if (!keyMatcher.matches()) {
                    throw TBOpalValidationException("The key: $key is invalid")
                }

                var prefix = ""
                var valueToUse: Any = value
                // For example, Int 30 under "age" becomes "N_age": 30.
                if (numericTypes.contains(value::class.java)) {

                    if (valueToUse is Date) {
                        prefix = "D_"
                        // Milliseconds become fractional seconds: a Date at 1500 ms is stored as
                        // 1.5 under "D_" plus the key.
                        valueToUse = valueToUse.time.toDouble() / 1000.0
                    }
                    else {
                        prefix = "N_"
                    }
                }
                else if (allowedTypes.contains(value::class.java)) {

                    // A String starting with "$", or the single Char '$', is rejected; any other
                    // text is tagged "S_".
                    if (valueToUse is String || valueToUse is Char) {
                        if (valueToUse is String) {
                            if (valueToUse.startsWith("$"))
                                throw TBOpalValidationException("The value for key: $key is invalid")
                        }
                        else if (valueToUse is Char) {
                            if (valueToUse == '$')
                                throw TBOpalValidationException("The value for key: $key is invalid")
                        }
                        prefix = "S_"
                    }
                    else if (valueToUse is Boolean) prefix = "B_"
                }
                else
                    throw TBOpalValidationException("The value for key: $key is invalid")

                payload.put("$prefix$key", valueToUse)
                index++
            }

            val payloadString = payload.toString()

            // The size is measured on the serialized text, so tag prefixes, quotes and escaping
            // all count toward the limit.
            val isValidPayload = payloadString.toByteArray(Charsets.UTF_8).size <= TBOpalValidationException.TBOpalValidationLimits.EXTRA_SIZE_IN_BYTES
            if (isValidPayload) return payload
            else throw TBOpalValidationException("Extra exceeds maximum size.")
        } catch (exception: JSONException) {
            // A JSON error from put is rethrown with a generic message, and the original exception
            // is not passed on.
            throw TBOpalValidationException("An error occured, please check your data")
        }
    }
}
