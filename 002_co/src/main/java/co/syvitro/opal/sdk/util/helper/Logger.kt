/*
 * Writes SDK messages to Android's log through two shared instances. The internal one uses the
 * developer tag and only writes while TBOpalConfig.DEBUG is on. The external one uses the public
 * tag and only writes at or above the companion's logLevel. Every level method passes into log,
 * which filters the call, sets the tag from the prefix plus an optional caller tag, then picks the
 * Log call by priority.
 */
package co.syvitro.opal.sdk.util.helper

import android.util.Log

import androidx.annotation.Keep

import co.syvitro.opal.sdk.util.Statics

import com.android.volley.VolleyError

internal class Logger private constructor(level: Int, private val tagPrefix: String) {

    /**
     * Set once in init to internal (1) or external (2), and read on each call to choose the
     * filtering rule.
     */
    private var opalLogLevel = 0
    /**
     * Overwritten on every call by prepareMessage, so it only holds the tag of the message being
     * written.
     */
    private var tag: String = ""

    /**
     * Example for the external logger with logLevel at ERROR (6): WARN (5) fails 6 <= 5 and is
     * dropped, while ERROR passes; the internal logger ignores logLevel. A priority not listed in
     * the when, such as ASSERT, passes the filter but writes nothing.
     */
    @Synchronized
    private fun log(priority: Int, callerTag: String? = null, message: String, e: Throwable? = null) {
        // `opalLogLevel` tells whether this logger is for internal or external use
        // Internal logs are only written while debugging
        var passedLogLevelCheck = opalLogLevel != OPAL_LOG_LEVEL_INTERNAL || TBOpalConfig.DEBUG

        if (passedLogLevelCheck) {
            // external logs must reach the configured log level
            passedLogLevelCheck = logLevel <= priority || opalLogLevel == OPAL_LOG_LEVEL_INTERNAL
        }

        if (!passedLogLevelCheck) return

        val preparedMessage = prepareMessage(callerTag, message)

        when (priority) {
            Log.VERBOSE -> Log.v(tag, preparedMessage)
            Log.DEBUG -> Log.d(tag, preparedMessage)
            Log.INFO -> Log.i(tag, preparedMessage)
            Log.WARN -> Log.w(tag, preparedMessage)
            Log.ERROR -> if (e != null) {
                Log.e(tag, preparedMessage, e)
            } else {
                Log.e(tag, preparedMessage)
            }
        }
    }

    /**
     * Sets the shared tag field as a side effect, which is why log is synchronized: calls from
     * different threads on one instance can't race on the tag. The message is returned unchanged.
     */
    private fun prepareMessage(tag: String?, message: String): String {
        if (tag.isNullOrBlank()) {
            this.tag = tagPrefix
        } else {
            this.tag = "$tagPrefix: $tag"
        }

        return message
    }

    init {
        opalLogLevel = level
    }

    fun d(message: String) {
        d(null, message)
    }

    fun d(tag: String?, message: String) {
        log(Log.DEBUG, tag, message)
    }

    fun v(message: String) {
        v(null, message)
    }

    fun v(tag: String?, message: String) {
        log(Log.VERBOSE, tag, message)
    }

    fun i(message: String) {
        i(null, message)
    }

    fun i(tag: String?, message: String) {
        log(Log.INFO, tag, message)
    }

    fun w(message: String) {
        w(null, message)
    }

    fun w(tag: String?, message: String) {
        log(Log.WARN, tag, message)
    }

    fun e(message: String) {
        e(null, message)
    }

    fun e(message: String, e: Exception?) {
        e(null, message, e)
    }

    @JvmOverloads
    fun e(tag: String?, message: String, e: Throwable? = null) {
        log(Log.ERROR, tag, message, e)
    }

    /**
     * A null error writes nothing; otherwise the error goes to the ERROR branch, which logs its
     * stack trace.
     */
    fun logVolleyError(tag: String, error: VolleyError?) {
        if (error != null) {
            log(Log.ERROR, tag, "VolleyError: " ,error)
        }
    }

    @Keep
    companion object {
        private const val OPAL_LOG_LEVEL_INTERNAL = 1 // internal
        private const val OPAL_LOG_LEVEL_EXTERNAL = 2 // external

        const val DEFAULT_PRODUCTION_LOG_LEVEL: Int = Log.ERROR
        const val DEFAULT_DEVELOPMENT_LOG_LEVEL: Int = Log.DEBUG

        private val internalInstance = Logger(
            OPAL_LOG_LEVEL_INTERNAL,
            Statics.OPAL_DEV_TAG
        )
        private val externalInstance =
            Logger(OPAL_LOG_LEVEL_EXTERNAL, Statics.OPAL_TAG)
        /**
         * One mutable value shared by both instances and read on every call, so a change applies
         * to all later external messages.
         */
        var logLevel: Int = DEFAULT_PRODUCTION_LOG_LEVEL

        fun internal(): Logger {
            return internalInstance
        }

        fun external(): Logger {
            return externalInstance
        }
    }
}
