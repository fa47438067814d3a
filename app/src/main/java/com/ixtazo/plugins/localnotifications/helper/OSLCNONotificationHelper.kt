/*
 * Builds, posts, updates and cancels Android notifications through the system notification
 * manager. A channel must exist before a builder is set up for it, and the builder then gets reply
 * actions, an optional image and a content intent before it is built and delivered. When any
 * action carries a text field, the channel ID is saved in private shared preferences under the
 * notification ID. A later update reads and deletes that entry so the replacement notification can
 * be posted on the same channel.
 */
package com.ixtazo.plugins.localnotifications.helper

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.ixtazo.plugins.localnotifications.controller.OSLCNOController
import com.ixtazo.plugins.localnotifications.model.OSLCNONotificationParameters

class OSLCNONotificationHelper: OSLCNONotificationHelperInterface {

    override fun createNotificationChannel(
        channelId: String,
        channelName: String,
        channelDescription: String,
        soundUri: Uri?,
        context: Context
    ) {
        // Creating a channel whose ID already exists does not change its sound or importance, so a
        // different sound needs a different channel ID.
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = channelDescription
        if (soundUri != null) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build()
            channel.setSound(soundUri, audioAttributes)
        }
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    override fun setupNotificationBuilder(
        channelId: String,
        notificationParams: OSLCNONotificationParameters,
        contentIntent: PendingIntent,
        context: Context
    ): NotificationCompat.Builder {
        // getIdentifier returns 0 when no mipmap named ic_launcher exists in the app package.
        val smallIcon = getResourceId("mipmap/ic_launcher", context)
        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(notificationParams.title)
            .setContentText(notificationParams.text)
            .setSmallIcon(smallIcon)
            .setAutoCancel(true)

        notificationParams.actionList?.forEach {
            // Each pair holds the action settings first and the PendingIntent fired on tap second;
            // the action has no icon.
            val actionBuilder = NotificationCompat.Action.Builder(null, it.first.label, it.second)
            // Handle actions that have text field
            if (it.first.textField != null) {
                // Save notification id and channel id to shared pref in order to use in receiver
                storeChannelIdForNotification(notificationParams.id, channelId, context)

                // Set inline input
                val replyLabel = it.first.textField?.placeholder ?: ""
                // The receiver reads the typed reply from the result bundle under this same
                // REPLY_CONTENT key, so both sides must use one constant.
                val remoteInput = RemoteInput.Builder(OSLCNOController.REPLY_CONTENT).let { inputBuilder ->
                    if (replyLabel.isNotEmpty()) {
                        // An empty or missing placeholder leaves the input without a label rather
                        // than showing an empty hint.
                        inputBuilder.setLabel(replyLabel)
                    }
                    inputBuilder.build()
                }
                actionBuilder.addRemoteInput(remoteInput)
            }
            builder.addAction(actionBuilder.build())
        }

        // Set content intent
        builder.setContentIntent(contentIntent)

        return builder
    }

    override fun createNotificationForUpdate(notificationID: Int, notificationContent: String, context: Context) : Notification {
        // The channel ID is null when nothing was stored for this ID, for example when no action
        // had a text field or the entry was already used. The updated notification dismisses
        // itself after 3000 ms.
        return Notification.Builder(context, getChannelIdForNotification(notificationID, context))
            .setSmallIcon(getResourceId("mipmap/ic_launcher", context))
            .setContentText(notificationContent)
            .setTimeoutAfter(3000)
            .build()
    }

    override fun clearNotification(context: Context, notificationID: Int) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationID)
    }

    override fun setNotificationImage(
        notificationBuilder: NotificationCompat.Builder,
        imageBitmap: Bitmap
    ) {
        notificationBuilder
            .setLargeIcon(imageBitmap)
            .setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(imageBitmap)
                    .bigLargeIcon(null)
            )
    }

    override fun buildNotification(notificationBuilder: NotificationCompat.Builder): Notification {
        return notificationBuilder.build()
    }

    override fun setNotificationNumber(notification: Notification?, number: Int) {
        // A null notification is skipped; the controller only passes numbers of zero or more.
        notification?.number = number
    }

    override fun deliverNotification(notification: Notification, notificationId: Int, context: Context) {
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    @SuppressLint("DiscouragedApi")
    private fun getResourceId(typeAndName: String, context: Context): Int {
        // With a null type argument, the type is taken from the "mipmap/" prefix of the name.
        return context.resources.getIdentifier(typeAndName, null, context.packageName)
    }

    private fun storeChannelIdForNotification(notificationID: Int, channelID: String, context: Context) {
        context.getSharedPreferences(OSLCNOController.CHANNEL_ID_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(notificationID.toString(), channelID)
            .apply()
    }

    /**
     * This read consumes the entry, so a second update for the same ID gets null unless a
     * text-field action stored the channel again.
     */
    private fun getChannelIdForNotification(notificationID: Int, context: Context) : String? {
        val pref = context.getSharedPreferences(OSLCNOController.CHANNEL_ID_PREFS, Context.MODE_PRIVATE)
        val channelId = pref.getString(notificationID.toString(), null)
        // Reset shared pref entry
        context.getSharedPreferences(OSLCNOController.CHANNEL_ID_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(notificationID.toString())
            .apply()
        return channelId
    }
}
