package app.usersession

import android.content.Context
import co.syvitro.opal.sdk.config.CoreOptions
import co.syvitro.opal.sdk.util.helper.Logger
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Reads and writes [CoreOptions] from and to properties files. The application key and secret are
 * stored encrypted.
 *
 * @see DesCipher
 */
object CoreOptionsParser {

    /**
     * Saves the given options into the local properties file in the app's files directory. The
     * application key and secret are encrypted before they are stored.
     *
     * @param context - Source application's Context
     * @param options - Options to store; when null, an empty properties file is written
     */
    fun save(context: Context, options: CoreOptions?) {
        val propertiesFileName = "opal_sdk_local.properties"
        val properties = Properties()
        try {
            // Opening the stream truncates any existing file, so a null options value leaves an
            // empty properties file.
            val fos =
                FileOutputStream(context.filesDir.canonicalPath + "/" + propertiesFileName)
            fos.use {
                if (options != null) {
                    // Nullable fields are written only when present, because Properties rejects
                    // null values.
                    options.applicationName?.let { name ->
                        properties.setProperty("OP_application_name", name)
                    }
                    // DesCipher.encrypt returns null on failure. Properties then throws, the catch
                    // below ends the save, and the file has already been truncated.
                    properties.setProperty(
                        "OP_application_key",
                        DesCipher.encrypt(options.applicationKey)
                    )
                    properties.setProperty(
                        "OP_application_secret",
                        DesCipher.encrypt(options.applicationSecret)
                    )
                    properties.setProperty(
                        "OP_environment",
                        options.applicationEnvironment
                    )
                    properties.setProperty(
                        "OP_in_production",
                        options.isInProduction.toString()
                    )
                    options.senderId?.let { senderId ->
                        properties.setProperty("OP_sender_id", senderId)
                    }
                    options.version?.let { version ->
                        properties.setProperty("OP_version", version)
                    }
                    properties.setProperty(
                        "OP_analytics_kit",
                        options.isAnalyticsKitEnabled.toString()
                    )
                    properties.setProperty(
                        "OP_push_kit",
                        options.isPushKitEnabled.toString()
                    )
                    properties.setProperty(
                        "OP_places_kit",
                        options.isPlacesKitEnabled.toString()
                    )
                    properties.setProperty(
                        "OP_inapp_kit",
                        options.isInAppKitEnabled.toString()
                    )
                    properties.setProperty("OP_scheme", options.scheme)
                }
                // Properties.store writes a timestamp comment line even when the comment argument
                // is null.
                properties.store(it, null)
            }
        } catch (e: Exception) {
            // Failures are only printed, so the caller gets no signal that nothing was saved.
            e.printStackTrace()
        }
    }

    /**
     * Reads the options stored in the given properties file.
     *
     * @param context        - Source application's Context
     * @param propertiesFile - Name of the properties file; opal_sdk.properties is read from the
     * assets, any other file from the app's files directory
     * @return CoreOptions - which holds the values of the keys in the properties file, or null if
     * it could not be read
     */
    fun load(context: Context, propertiesFile: String): CoreOptions? {
        val properties = Properties()
        try {
            // The bundled defaults are read from assets. Any other name is treated as a file
            // written by save.
            if (propertiesFile == "opal_sdk.properties") {
                context.resources.assets.open(propertiesFile).use { properties.load(it) }
            } else {
                FileInputStream(context.filesDir.canonicalPath + "/" + propertiesFile).use {
                    properties.load(it)
                }
            }
            // A missing key gives null from getProperty, which fails the non-null parameter check
            // of decrypt. The catch below then returns null for the whole load.
            val key =
                DesCipher.decrypt(properties.getProperty("OP_application_key"))
            val secret =
                DesCipher.decrypt(properties.getProperty("OP_application_secret"))
            val environment = properties.getProperty("OP_environment")
            // parseBoolean is false for a missing value and for anything except "true" in any
            // case.
            val production = java.lang.Boolean.parseBoolean(
                properties.getProperty("OP_in_production")
            )
            val senderID = properties.getProperty("OP_sender_id")
            val version = properties.getProperty("OP_version")
            val analytics = java.lang.Boolean.parseBoolean(
                properties.getProperty("OP_analytics_kit")
            )
            val push = java.lang.Boolean.parseBoolean(
                properties.getProperty("OP_push_kit")
            )
            val places = java.lang.Boolean.parseBoolean(
                properties.getProperty("OP_places_kit")
            )
            val name = properties.getProperty("OP_application_name")
            val scheme = properties.getProperty("OP_scheme")
            val inAppKit = java.lang.Boolean.parseBoolean(
                properties.getProperty("OP_inapp_kit")
            )
            // A missing OP_scheme throws here, so the whole load returns null rather than options
            // without a scheme.
            val options =
                CoreOptions(key, secret, environment, production, name, scheme!!).apply {
                    senderId = senderID
                    setAnalyticsKit(analytics)
                    setPushKit(push)
                    setPlacesKit(places)
                    setInAppKit(inAppKit)
                    this.version = version
                }

            return options
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after an exception, including a failed decrypt or a missing required key.
        return null
    }

    /**
     * Checks whether opal_sdk.properties is present in the `assets` folder.
     *
     * @param context
     * @return `true` if the file is found else `false`
     */
    fun exists(context: Context): Boolean {
        try {
            // Lists only the top level of assets, so a file in a subfolder is not found.
            val assets = context.resources.assets.list("")
            // A null listing throws here, and the catch below reports the file as missing.
            val propertiesFileInAssets: List<String> = assets!!.toList()
            if (propertiesFileInAssets.contains("opal_sdk.properties")) {
                Logger.internal().d(
                    "CoreOptionsParser",
                    "opal_sdk.properties" + " found"
                )
                return true
            } else {
                Logger.internal().d(
                    "CoreOptionsParser",
                    "opal_sdk.properties" + " is missing"
                )
            }
        } catch (e: Exception) {
            Logger.internal().e("CoreOptionsParser", "propertiesFileExist", e)
        }
        return false
    }
}
