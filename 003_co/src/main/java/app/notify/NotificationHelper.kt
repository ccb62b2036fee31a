/*
 * Builds and posts push notifications and tracks them so they can be cancelled later.
 * showNotification wraps an OPBaseNotification in a TBOpalNotification, saves it as an inbox item,
 * builds it through buildNotification and posts it tagged with its collapse key under ID 0. When
 * the notification has a user, the tag goes into that user's list in the shared tagStore, which
 * dismissNotifications drains; cancelNotification cancels one notification by an inbox item's tag.
 * Every path reads Opal.ctx with a non-null assertion, so the SDK context must be set before any
 * call.
 */
package app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.database.InboxItem
import co.syvitro.opal.sdk.notification.OPBaseNotification
import co.syvitro.opal.sdk.push.TBOpalNotificationActivity
import co.syvitro.opal.sdk.push.model.ExtendedNotificationStyle
import co.syvitro.opal.sdk.push.model.TBOpalNotification
import co.syvitro.opal.sdk.util.PushStatics
import co.syvitro.opal.sdk.util.PushStatics.PUSH_CAMPAIGN_ORIGIN
import co.syvitro.opal.sdk.util.helper.DeviceHelper
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.OPCoreNotificationHelper
import co.syvitro.opal.sdk.util.helper.UiHelper
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import java.util.LinkedList
import java.util.Random

class NotificationHelper {
    companion object {
        val instance = NotificationHelper()

        /**
         * Process-wide map from user ID to the collapse-key tags posted for that user; filled by
         * showNotification and emptied per user by dismissNotifications.
         */
        val tagStore = ExtraMap()

        /**
         * Readies the push kit's notifications: creates the channel they are posted on.
         */
        fun initialize() {
            createNotificationChannel(instance)
        }

        /**
         * Creates a NotificationChannel to post notifications on, unless it already exists.
         */
        fun createNotificationChannel(notificationHelper: NotificationHelper) {
            val channelID = OPCoreNotificationHelper.channelId
            val name: CharSequence = DeviceHelper.getApplicationName()
            Logger.internal().d("NotificationHelper", "createNotificationChannel")
            // Notification channels exist only from API 26; on older versions nothing is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val mNotificationManager = Opal.ctx!!.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager
                // Creation is skipped when a channel with this ID is already registered, so the
                // repeated calls from buildNotification do no further work.
                if (mNotificationManager.getNotificationChannel(channelID) == null) {
                    val mChannel = NotificationChannel(channelID, name, importance)
                    mNotificationManager.createNotificationChannel(mChannel)
                }
            }
        }

        /**
         * Cancels the notification posted with the item's tag.
         * @param item InboxItem
         */
        fun cancelNotification(item: InboxItem) {
            try {
                val tag = item.tag
                // A null or blank tag leaves every notification in place.
                if (tag != null && !tag.isBlank()) {
                    val notificationManager =
                        Opal.ctx!!.getSystemService(
                            Context.NOTIFICATION_SERVICE
                        ) as NotificationManager
                    // ID 0 matches the ID showNotification posts under, so the tag alone selects
                    // the notification.
                    val notificationID = 0
                    notificationManager.cancel(tag, notificationID)
                }
            } catch (e: Exception) {
                // Any failure, including a null Opal.ctx, is printed and swallowed.
                e.printStackTrace()
            }
        }

        /**
         * Cancels every notification recorded for the user in tagStore, then drops the user's
         * entry. Example: a user holding tags [a, b] gets (a, 0) and (b, 0) cancelled and is
         * removed, so a second call cancels nothing.
         */
        fun dismissNotifications(userId: String) {
            Logger.internal().v("OPAL", "Dismiss Notifications for user: " + userId)
            try {
                val notificationManager =
                    Opal.ctx!!.getSystemService(
                        Context.NOTIFICATION_SERVICE
                    ) as NotificationManager
                val tags: MutableList<String>? = tagStore.entries!![userId]
                if (!tags.isNullOrEmpty()) {
                    Logger.internal().v(
                        "OPAL",
                        "Dismiss Notifications, tags: " + tags.toTypedArray<String>().contentToString()
                    )
                    Logger.internal().v("OPAL", "Dismiss Notifications, Size: " + tags.size)
                    for (tag in tags) {
                        Logger.internal().v("OPAL", "Dismiss Notification with TAG: $tag")
                        notificationManager.cancel(tag, 0)
                    }
                }
                // The entry is removed even when its list was empty or missing; a null entries map
                // throws here and is caught below.
                tagStore.entries!!.remove(userId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds, without posting, a notification on the SDK channel whose tap opens
     * TBOpalNotificationActivity with the notification's fields and inboxItemId as intent extras.
     */
    fun buildNotification(
            notification: TBOpalNotification,
            inboxItemId: Long
    ): NotificationCompat.Builder {
        val channelID = OPCoreNotificationHelper.channelId
        var smallIcon = 0
        // A lookup that throws leaves smallIcon at 0, which sends it to the fallback below.
        try {
            smallIcon = UiHelper.getResourceIdentifier(
                UiHelper.ResourceType.DRAWABLE, "ic_opal_statusbar"
            )
        } catch (e: Exception) {
        }
        // Fall back to the app icon when no status bar drawable is bundled
        if (smallIcon == 0) {
            smallIcon = Opal.ctx!!.applicationInfo.icon
        }
        val contentTitle = notification.title
        val contentText = notification.text
        val autoCancel = notification.autoCancel

        val builder = NotificationCompat.Builder(Opal.ctx!!, channelID)
                .setSmallIcon(smallIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(autoCancel)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
        // On API 26 and later the channel is made sure to exist before the notification can be
        // posted on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(this)
            builder.setChannelId(channelID)
        }
        val extendedNotificationStyle = notification.extendedNotificationStyle
        // Only the default style gets an expanded BigTextStyle; any other style leaves the builder
        // without a style.
        if (extendedNotificationStyle == ExtendedNotificationStyle.DEFAULT_STYLE) {

            // Empty big fields fall back to the collapsed ones: with bigText empty and text
            // "Sale", the expanded view shows "Sale"; a missing summary becomes an empty string.
            val bigText =
                    if (!UtilitiesHelper.isEmpty(notification.bigText)) notification.bigText else contentText
            val bigContentTitle =
                    if (!UtilitiesHelper.isEmpty(notification.bigContentTitle)) notification.bigContentTitle else contentTitle
            val summaryText = if (!UtilitiesHelper.isEmpty(notification.summaryText)) notification.summaryText else ""

            val bigTextStyle = NotificationCompat.BigTextStyle()
                    .bigText(bigText)
                    .setBigContentTitle(bigContentTitle)
                    .setSummaryText(summaryText)
            builder.setStyle(bigTextStyle)
        }
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // The intent is explicit, naming TBOpalNotificationActivity as its class and carrying the
        // campaign-opened action.
        val activityIntent = Intent(PushStatics.ACTION_CAMPAIGN_OPENED)
        activityIntent.setClass(Opal.ctx!!, TBOpalNotificationActivity::class.java)
        activityIntent.putExtra(
            "opal_source", PUSH_CAMPAIGN_ORIGIN.NOTIFICATION
        )
        activityIntent.putExtra("notification_id", notification.notificationId)
        activityIntent.putExtra("Id", inboxItemId)
        activityIntent.putExtra("url", notification.url)
        activityIntent.putExtra("op_action", notification.action)
        activityIntent.putExtra("op_action_type", notification.actionType)
        activityIntent.putExtra("user", notification.user)
        activityIntent.putExtra("inbox", notification.inboxEnabled)
        activityIntent.putExtra(
            "notification_type", notification.opNotification.type.value
        )
        // The extra JSON travels as its string form; a NullPointerException here only leaves the
        // extras key out, so the notification is still built.
        try {
            val data = notification.extra
            if (data != null) {
                activityIntent.putExtra(
                    "extras", data.toString()
                )
            }
        } catch (e: NullPointerException) {
            // no-op
        }
        val resultPIntent: PendingIntent
        // PendingIntents are matched on the intent's action and component plus the request code,
        // not on extras; a random request code keeps each notification's extras apart, and
        // FLAG_CANCEL_CURRENT replaces an earlier intent in the rare case of an equal code.
        val random = Random()
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there.
        resultPIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                Opal.ctx, random.nextInt(Int.MAX_VALUE), activityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )!!
        } else {
            PendingIntent.getActivity(
                Opal.ctx, random.nextInt(Int.MAX_VALUE), activityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )!!
        }
        builder.setContentIntent(resultPIntent)
        return builder
    }

    fun showNotification(opNotification: OPBaseNotification) {
        Logger.internal().v("NotificationHelper", "showNotification")
        try {
            val tbOpalNotification = TBOpalNotification(
                opNotification
            )
            // With a fixed ID of 0, a notification posted with the same collapse key replaces the
            // one already shown.
            val notificationID = 0
            // The inbox item is saved first so that its ID can go into the tap intent built next.
            val inboxItemId: Long = tbOpalNotification.saveInboxItem(tbOpalNotification.collapseKey)
            val builder = buildNotification(tbOpalNotification, inboxItemId)
            val mNotificationManager = Opal.ctx!!.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            mNotificationManager.notify(tbOpalNotification.collapseKey, notificationID, builder.build())
            // Notifications without a user are posted but not recorded, so dismissNotifications
            // never cancels them.
            if (UtilitiesHelper.isEmpty(tbOpalNotification.user)) {
                return
            }
            Logger.internal().v(
                "OPAL",
                "Add to Notifications List with KEY: " + tbOpalNotification.user + " and TAG: " + tbOpalNotification.collapseKey
            )
            // Appends the tag to the user's list, creating a LinkedList on first use; a repeated
            // collapse key is appended again, which only makes dismissal cancel it twice.
            tagStore.entries!!.getOrPut(
                tbOpalNotification.user!!
            ) {
                LinkedList()
            }.add(tbOpalNotification.collapseKey!!)
        } catch (e: Exception) {
            // Failures are only logged; one raised after notify, such as while recording the tag,
            // leaves the notification shown but untracked.
            Logger.internal().e("NotificationHelper", "showNotification: " + e.message)
        }
    }
}
