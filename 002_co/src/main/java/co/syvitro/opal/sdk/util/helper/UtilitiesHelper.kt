/*
 * Small static helpers for decimal rounding, blank checks, equality tests, string-to-boolean
 * parsing, the current time in seconds and JSON null substitution.
 */
package co.syvitro.opal.sdk.util.helper

import androidx.annotation.Keep
import java.math.BigDecimal
import org.json.JSONObject

object UtilitiesHelper {

    /**
     * Going through Float.toString rounds the printed digits rather than the binary value: 1.005f
     * prints as 1.005, so rounding to 2 places gives 1.01, whereas the stored binary value is
     * slightly below 1.005.
     */
    fun round(d: Float, decimalPlace: Int): BigDecimal {
        return BigDecimal(d.toString())
            .setScale(decimalPlace, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Null and strings made only of whitespace both count as empty.
     */
    fun isEmpty(str: String?) : Boolean =
        str.isNullOrBlank()

    fun isNotEmpty(str: String?) : Boolean =
        !isEmpty(str)

    /*
     *  COMPARE
     */

    fun compareStringParameters(o: String?, p: String?): Boolean {
        return o == p
    }

    /**
     * Plain IEEE comparison: NaN never equals NaN, while 0.0f and -0.0f compare equal.
     */
    fun compareFloatParameters(o: Float, p: Float): Boolean {
        return o == p
    }

    fun compareIntParameters(o: Int, p: Int): Boolean {
        return o.compareTo(p) == 0
    }

    fun compareLongParameters(o: Long, p: Long): Boolean {
        return o.compareTo(p) == 0
    }

    fun compareBooleanParameters(o: Boolean, p: Boolean): Boolean {
        return o.compareTo(p) == 0
    }

    /*
     *  Convert
     */

    fun convertStringToBoolean(string: String?): Boolean {
        // Only "true", in any letter case, returns true; null and any other text, including
        // "false", return false.
        if ("true".equals(string, ignoreCase = true)) {
            return true
        } else if ("false".equals(string, ignoreCase = true)) {
            return false
        }
        return false
    }

    /*
     *  KEEP Methods
     */

    @Keep
    fun currentTimeSeconds(): Long {
        return System.currentTimeMillis().toSeconds()
    }

    @Keep
    fun getStringOrJSONObjectNULL(string: String?): Any {
        // Blank or null input is replaced by JSONObject.NULL, so a JSON field gets a JSON null
        // instead of whitespace.
        isNotEmpty(string).let {
            return if (it) {
                string!!
            } else {
                JSONObject.NULL
            }
        }
    }
}
