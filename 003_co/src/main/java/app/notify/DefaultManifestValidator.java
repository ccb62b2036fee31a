/*
 * Subclasses the SDK's ManifestValidator without changes and exposes one shared static instance.
 */
package app.notify;

import co.syvitro.opal.sdk.util.helper.ManifestValidator;

public final class DefaultManifestValidator extends ManifestValidator {
	public static final DefaultManifestValidator instance = new DefaultManifestValidator();
}
