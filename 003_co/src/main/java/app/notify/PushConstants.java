package app.notify;

import co.syvitro.opal.sdk.push.util.helper.FcmPushHelper;

public abstract class PushConstants {
	/**
	 * Shared companion built once at class load; the null argument is passed through unchanged to
	 * its constructor.
	 */
	public static final FcmPushHelper.Companion companion = new FcmPushHelper.Companion(null);
	public static final String tag = PushConstants.class.getSimpleName();
}
