/*
 * Builds a table, once when the class loads, that maps each NotificationType ordinal to a case
 * number from 1 to 4 for a switch.
 */
package app.usersession;

import co.syvitro.opal.sdk.notification.NotificationType;

public abstract class NotificationTypeSwitchMap {
    /** Maps each NotificationType ordinal to its switch case index. */
    public static final int[] $SwitchMap$co$syvitro$opal$sdk$notification$NotificationType;

    static {
        // Sized from the enum's values at run time, so every ordinal is a valid index; unlisted
        // constants keep 0.
        int[] map = new int[NotificationType.values().length];
        // A constant missing at run time raises NoSuchFieldError, which is swallowed so the
        // remaining entries still fill.
        try {
            map[NotificationType.ONE_OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[NotificationType.CONFIGURATION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[NotificationType.AUTOMATED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[NotificationType.IN_APP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$syvitro$opal$sdk$notification$NotificationType = map;
    }
}
