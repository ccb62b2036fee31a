package co.syvitro.opal.sdk.config

import androidx.annotation.RestrictTo
import co.syvitro.opal.sdk.database.Application
import co.syvitro.opal.sdk.exception.TBOpalConfigurationException
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.util.helper.TBOpalConfig
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import java.io.Serializable

/**
 * The [CoreOptions] class contains all configurations that are related to your application.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CoreOptions : Serializable {

  /**
   * The default scheme is "OP" followed by the key; a null key gives "OPnull".
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY)
  @Throws(TBOpalException::class)
  constructor(
    applicationKey: String?,
    applicationSecret: String?,
    applicationEnvironment: String?,
    inProduction: Boolean = false,
    applicationName: String?,
    scheme: String = "OP" + applicationKey
  ) {

    // Fields are set before validation, because validateApplicationOptions reads them.
    this.applicationKey = applicationKey
    this.applicationSecret = applicationSecret
    this.isInProduction = inProduction
    this.applicationEnvironment = applicationEnvironment
    this.applicationName = applicationName
    this.scheme = scheme

    // validate required fields
    validateApplicationOptions()

    // update the base url
    TBOpalConfig.setBaseUrl(environment = applicationEnvironment!!)
  }

  /**
   * This constructor sets no name or scheme, so both stay null.
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY)
  @Throws(TBOpalException::class)
  constructor(application: Application) {
    this.applicationKey = application.applicationKey
    this.applicationSecret = application.applicationSecret
    this.isInProduction = application.isInProduction
    // The environment must be non-null here, or setBaseUrl's non-null assertion throws before
    // validation runs.
    this.applicationEnvironment = application.environment

    // update the base url
    TBOpalConfig.setBaseUrl(environment = applicationEnvironment!!)

    // validate required fields
    validateApplicationOptions()
  }

  /** Gets the Opal application key. */
  val applicationKey: String?

  /** Gets the Opal application secret. */
  val applicationSecret: String?

  /** Whether the app is built in production mode. */
  val isInProduction: Boolean

  /** Gets the Opal application environment. */
  val applicationEnvironment: String?

  /** Gets the Opal application name. */
  var applicationName: String? = null

  /**
   * Returns application scheme.
   */
  var scheme: String? = null

  /**
   * Gets the Opal project sender id.
   *
   * @return the sender id
   */
  var senderId: String? = null

  /**
   * Gets the application version.
   *
   * @return the application version
   */
  var version: String? = null

  /**
   * Returns whether analytics kit enabled or not.
   *
   * @return If analytics kit is enabled return true else false
   */
  var isAnalyticsKitEnabled = false

  /**
   * Returns whether push kit enabled or not.
   *
   * @return If push kit is enabled return true else false
   */
  var isPushKitEnabled = false

  /**
   * Returns whether places kit enabled or not.
   *
   * @return If places kit is enabled return true else false
   */
  var isPlacesKitEnabled = false

  /**
   * Returns whether in-app kit enabled or not.
   *
   * @return If in-app kit is enabled return true else false
   */
  var isInAppKitEnabled = false

  /** Sets whether the respective kit is enabled. */
  fun setAnalyticsKit(analyticsKit: Boolean) {
    // These setters change only this object; start sets the flags directly from the kit registry.
    this.isAnalyticsKitEnabled = analyticsKit
  }

  fun setPushKit(pushKit: Boolean) {
    this.isPushKitEnabled = pushKit
  }

  fun setPlacesKit(placesKit: Boolean) {
    this.isPlacesKitEnabled = placesKit
  }

  fun setInAppKit(inAppKit: Boolean) {
    this.isInAppKitEnabled = inAppKit
  }

  /**
   * Checks key, then secret, then environment, and reports only the first empty one.
   */
  @Throws(TBOpalException::class)
  fun validateApplicationOptions(): Unit {
    if (UtilitiesHelper.isEmpty(str = applicationKey)) {
      throw TBOpalConfigurationException(message = TBOpalConfigurationException.MISSING_APPLICATION_ID)
    } else if (UtilitiesHelper.isEmpty(str = applicationSecret)) {
      throw TBOpalConfigurationException(message = TBOpalConfigurationException.MISSING_APPLICATION_SECRET)
    } else if (UtilitiesHelper.isEmpty(str = applicationEnvironment)) {
      throw TBOpalConfigurationException(message = TBOpalConfigurationException.MISSING_APPLICATION_ENVIRONMENT)
    }
  }
}
