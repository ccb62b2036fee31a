package co.syvitro.opal.sdk

/**
 * The set of InitializationMode
 */
enum class InitializationMode {
  /**
   * ON and OFF are the only two modes; nothing in this file chooses between them.
   */
  ON,
  OFF
}
