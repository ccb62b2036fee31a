package app.notify

import android.net.Uri
import android.util.Base64
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import java.util.regex.Pattern

/**
 * Reads the opal_scheme, opal_value (URL-safe Base64) and opal_action query parameters of a URL.
 * @param url the URL to parse
 */
class DeepLinkParser(url: String) {

  /**
   * Left false by parse; ActionHandler.handleUri sets it once it has handled the link's scheme.
   */
  var isValid = false
  var scheme: String? = null
  var value: String? = null
  var action: String? = null

  init {
    parse(url)
  }


  private fun parse(url: String) {
    try {
      val uri = Uri.parse(url)
      val query = uri.query
      if (UtilitiesHelper.isEmpty(query)) {
        return
      }
      val parts: Array<String> = uri.query!!.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
      val pattern: Pattern = Pattern.compile("([^=]+)=(.+)")

      for (part in parts) {
        try {
          val matcher = pattern.matcher(part)

          // The value group needs at least one character, so "opal_action=" is skipped and leaves
          // action null.
          if (matcher.find() && matcher.groupCount() == 2) {
            val key = matcher.group(1)
            val value = matcher.group(2)

            if (key.equals("opal_scheme", true)) {
              this@DeepLinkParser.scheme = value
            } else if (key.equals("opal_value", true)) {
              try {
                // Decoded bytes use the platform default charset; a bad Base64 value only leaves
                // value null.
                this@DeepLinkParser.value = String(Base64.decode(value?.toByteArray(), Base64.URL_SAFE))
              } catch (e: Exception) {
                e.printStackTrace()
              }
            } else if (key.equals("opal_action", true)) {
              this@DeepLinkParser.action = value
            }
          }
        } catch (e: Exception) {
          e.printStackTrace()
          // Any other failure stops the loop, so later parameters are never read.
          break
        }
      }

    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
