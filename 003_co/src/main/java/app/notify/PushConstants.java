package app.notify;

import co.syvitro.opal.sdk.push.util.helper.FcmPushHelper;

public abstract class PushConstants {
	/**
	 * The FcmPushHelper companion, the one place the registration calls live.
	 */
	public static final FcmPushHelper.Companion companion = FcmPushHelper.Companion;
	public static final String tag = PushConstants.class.getSimpleName();
}
