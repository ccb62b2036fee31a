/*
 * Builds Volley JSON requests that sign each call with HMAC-SHA256 and parse the reply into a
 * JSONObject. Both constructors keep the URL and the serialized body and pick up the current
 * application from TBOpalManager. getHeaders then signs host, optional port and path together with
 * that same body text, using the application's key and secret. parseNetworkResponse decodes the
 * bytes with the charset named in the response headers. signRequest is static, so a signature can
 * also be computed without a request object.
 */
package co.syvitro.opal.sdk.io

import android.util.Base64

import androidx.annotation.Keep

import co.syvitro.opal.sdk.database.Application
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest

import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONException
import org.json.JSONObject

class TBOpalJsonObjectRequest : JsonObjectRequest {
    /**
     * Kept because getHeaders needs the host, port and path for the signature.
     */
    @JvmField
    val url: String
    /**
     * String form of the JSON body, or null when there is none; this exact text is what gets
     * signed.
     */
    @JvmField
    val requestBody: String?
    @JvmField
    var _application: Application? = null

    constructor(url: String, jsonRequest: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : super(
      url,
      jsonRequest,
      listener,
      errorListener) {
        this.url = url
        requestBody = jsonRequest?.toString()
        // Property initializers run before this body, so the field is still null here and is
        // filled from the current application; being a var, it can be replaced before the request
        // is sent.
        if (_application == null) _application = TBOpalManager.getInstance().currentApplication
    }

    @Keep
    constructor(method: Int, url: String, jsonRequest: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : super(
      method,
      url,
      jsonRequest,
      listener,
      errorListener) {
        this.url = url
        requestBody = jsonRequest?.toString()
        if (_application == null) _application = TBOpalManager.getInstance().currentApplication
    }

    override fun getHeaders(): Map<String, String> {
        var headers: MutableMap<String, String>? = super.getHeaders() as MutableMap<String, String>?
        if (headers == null || headers == emptyMap<String, String>()) {
            headers = HashMap()
        }

        headers["Content-Type"] = "application/json;charset=UTF-8"
        // With no application, the request goes out with no Authorization header.
        if (_application != null) {
            var u: URL? = null
            try {
                u = URL(url)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
            // A port is part of the signed string only when the URL states one (-1 means none).
            // Host h, port 8080 and path /v1/x sign "h:8080/v1/x"; without a port, "h/v1/x".
            // Scheme and query are not included.
            val extra = if (u!!.port != -1) ":" + u.port else ""
            val url = u.host + extra + u.path
            // The header value has the form applicationKey=signature.
            headers["Authorization"] =
                    _application!!.applicationKey + "=" + signRequest(url, requestBody,
                            _application!!.applicationSecret)
        }
        return headers
    }

    public override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject?> {
        return try {
            val jsonString = String(
                    response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
            // An empty reply body becomes an empty JSONObject rather than a parse error.
            if (!UtilitiesHelper.isEmpty(jsonString)) {
                Response.success(
                        JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response))
            } else {
                Response.success(
                        JSONObject(),
                        HttpHeaderParser.parseCacheHeaders(response))
            }
        } catch (e: UnsupportedEncodingException) {
            Response.error(ParseError(e))
        } catch (je: JSONException) {
            // Malformed JSON is handed to the error listener as a ParseError.
            Response.error(ParseError(je))
        }
    }

    companion object {
        /**
         * Keys HMAC-SHA256 with the UTF-8 bytes of the secret and returns the Base64 digest on one
         * line; any exception is logged and null is returned.
         */
        @JvmStatic
        fun signRequest(url: String, body: String?, secret: String): String? {
            var result: String? = null

            try {
                val sha256_HMAC = Mac.getInstance("HmacSHA256")
                val secret_key = SecretKeySpec(secret.toByteArray(), "HmacSHA256")
                sha256_HMAC.init(secret_key)
                // A request without a body is signed over its URL alone.
                val bytes = sha256_HMAC.doFinal((url + (body ?: "")).toByteArray())
                result = Base64.encodeToString(bytes, Base64.NO_WRAP)
            } catch (e: NoSuchAlgorithmException) {
                Logger.internal().e(Statics.OPAL_TAG, "" + e.message, e)
            } catch (e: InvalidKeyException) {
                Logger.internal().e(Statics.OPAL_TAG, "" + e.message, e)
            } catch (e: Exception) {
                Logger.internal().e(Statics.OPAL_TAG, "" + e.message, e)
            }
            return result
        }
    }
}
