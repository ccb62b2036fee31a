package co.syvitro.opal.sdk

import android.app.Application
import android.content.Context
import androidx.annotation.Keep
import app.usersession.DefaultUserNotifier
import app.usersession.PreferenceRegistrar
import app.usersession.UserSessionHelper
import co.syvitro.opal.sdk.config.CoreOptions
import co.syvitro.opal.sdk.database.CoreKit
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.exception.TBOpalNotInitializedException
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.PushInterface
import co.syvitro.opal.sdk.user.DefaultUserCallback
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.TBOpalConfig
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import java.lang.ref.WeakReference

/**
 * The [Opal] instance is the entry point for accessing OPAL SDK.
 */
class Opal private constructor(application: Application) {
  /**
   * Sets the Opal application key.
   *
   * @param applicationKey The Opal application key.
   * @return The [Opal] instance.
   */
  fun applicationKey(applicationKey: String): Opal {
    // Stored on the companion, so every Opal instance shares it; start reads it from there.
    Companion.applicationKey = applicationKey
    return this
  }

  /**
   * Sets the Opal application secret.
   *
   * @param applicationSecret The Opal application secret.
   * @return The [Opal] instance.
   */
  fun applicationSecret(applicationSecret: String): Opal {
    Companion.applicationSecret = applicationSecret
    return this
  }

  /**
   * Denotes that the app is being built in Production mode.
   *
   * @param inProduction 'true', if the app is being built in Production mode, otherwise, 'false'.
   * @return The [Opal] instance.
   */
  fun inProduction(inProduction: Boolean): Opal {
    // Defaults to false on the companion when this is never called.
    Companion.inProduction = inProduction
    return this
  }

  /**
   * Sets the OPAL environment for the app.
   *
   * @param environment The OPAL environment for the app.
   * @return The [Opal] instance.
   */
  fun environment(environment: String): Opal {
    Companion.environment = environment
    return this
  }

  /**
   * Sets the Opal application name.
   *
   * @param applicationName The Opal application name.
   * @return The [Opal] instance.
   */
  fun applicationName(applicationName: String): Opal {
    Companion.applicationName = applicationName
    return this
  }

  /**
   * Registers the given Opal kits.
   *
   * @param opalKits The specified Opal kits.
   * @return The [Opal] instance to make calls in chain.
   */
  fun addKits(vararg opalKits: TBOpalKit): Opal {
    // Kits must be registered before start, which reads the registry to set the kit flags.
    TBOpalKit.registerKits(*opalKits)
    return this
  }

  /**
   * Starts the OPAL SDK.
   */
  fun start() {
    // Any failure here, including a configuration error from CoreOptions, is logged rather than
    // thrown to the app.
    try {
      // With no context set, start does nothing and logs nothing.
      appContext?.let {
        TBOpalManager.init(
          context = it,
          coreOptions =
            CoreOptions(
                applicationKey,
                applicationSecret,
                inProduction = inProduction,
                applicationEnvironment = environment,
                applicationName = applicationName
              )
              .apply {
                // A kit counts as enabled only if it was registered under this exact name.
                this.isAnalyticsKitEnabled =
                  TBOpalKit.availableKits.keys.contains(TBOpalKit.KIT_ANALYTICS)
                this.isPlacesKitEnabled = TBOpalKit.availableKits.keys.contains(TBOpalKit.KIT_PLACES)
                this.isPushKitEnabled = TBOpalKit.availableKits.keys.contains(TBOpalKit.KIT_PUSH)
                this.isInAppKitEnabled =
                  TBOpalKit.availableKits.keys.contains(TBOpalKit.KIT_IN_APP)

                // The push kit registered under OPAL_PUSH must implement PushInterface, or the
                // cast throws and start only logs.
                if (this.isPushKitEnabled) {
                  val kit = (TBOpalKit.getKitByName(TBOpalKit.KIT_PUSH) as PushInterface)
                  this.senderId = kit.senderId
                }
              }
        )
      }
    } catch (exc: Exception) {
      Logger.external()
        .e(
          "Failed to initialize OPAL SDK",
          TBOpalNotInitializedException.NOT_INITIALIZED
        )
    }
  }

  @Keep
  companion object {

    /**
     * Retrieves the OPAL SDK version.
     *
     * @return The OPAL SDK version.
     */
    val version: String
      get() = TBOpalConfig.VERSION_NAME

    /**
     * Gets the set application context `Context`.
     *
     * @return The set application context `Context`.
     */
    @JvmStatic
    var ctx: Context?
      get() = appContext
      set(context) {
        // Setting null here leaves start with nothing to do.
        appContext = context
      }

    internal var appContext: Context? = null

    internal var applicationKey: String? = null

    internal var applicationSecret: String? = null

    internal var environment: String? = null

    internal var applicationName: String? = null

    internal var inProduction: Boolean = false

    /**
     * Creates an [Opal] instance for the given application.
     *
     * @param application The application instance, usually `this`, on the Application module
     * onCreate. Check [Application] for more information.
     * @return The [Opal] instance to make calls in chain.
     * @throws NullPointerException if the application is null.
     */
    @JvmStatic
    @Throws(NullPointerException::class)
    fun with(application: Application?): Opal {
      // Creating an instance also sets the shared context and registers the core kit, which
      // happens in init.
      return application?.let { Opal(application) } ?: throw NullPointerException("application is null")
    }

    /**
     * The [DefaultUserNotifier] instance is responsible to manage the default user for the sdk.
     */
    internal var userObservable = DefaultUserNotifier()

    /**
     * Registers the given preferences.
     */
    @JvmStatic
    fun registerPreferences(preferencesSet: Set<String>) {
      PreferenceRegistrar.getInstance().registerPreferences(preferencesSet)
    }

    /**
     * Gets SDK's default user.
     *
     * @param userCallback The [DefaultUserCallback] instance for receiving the default user
     * callback invocation.
     */
    @JvmStatic
    fun getDefaultUser(userCallback: DefaultUserCallback) {
      TBOpalExecutor.submit(
        TBOpalRunnable("Opal", "getDefaultUser") {
          // Locking on the notifier keeps the check and the insert in one step when several calls
          // race.
          synchronized(userObservable) {
            userCallback.run {
              // Callbacks are keyed by hashCode, so a second call with the same callback does not
              // register it again or replay the cached user.
              if (!userObservable.callbackRefs.containsKey(this.hashCode())) {
                // we need to register to the callback list
                userObservable.callbackRefs[this.hashCode()] = WeakReference(this)
                // The cached user goes only to a callback that has just been registered.
                if (UtilitiesHelper.isNotEmpty(userObservable.defaultUser)) {
                  // Send cached default user
                  onDefaultUserUpdate(userObservable.defaultUser!!)
                }
              }
            }
          }

          // Fetch the default for a possible update.
          try {
            // This runs outside the lock and on every call, even for a callback that was already
            // registered.
            userObservable.setDefaultUser(UserSessionHelper.resolveUserId())
          } catch (exc: TBOpalException) {
            // A failed lookup keeps the cached user and is only logged.
            Logger.internal().e("DEFAULT_USER", "" + exc.message)
          }
        }
      )
    }

    /**
     * Use this method to login your user.
     *
     * @param user the user name
     */
    @JvmStatic
    fun loginUser(user: String) {
      UserSessionHelper.loginUser(user)
    }

    /** Use this method to logout the current user. */
    @JvmStatic
    fun logoutUser() {
      UserSessionHelper.logoutUser()
    }
  }

  /**
   * Runs on every call to with, so the executor is initialised and the core kit registered each
   * time.
   */
  init {
    TBOpalExecutor.init()
    // The application context is kept rather than the Application, so a shared static holds no
    // short-lived context.
    appContext = application.applicationContext
    // Register all the available kits.
    TBOpalKit.registerKits(CoreKit.getInstance())
  }
}
