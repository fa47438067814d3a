package com.ixtazo.plugins.localnotifications.controller

import android.app.PendingIntent
import android.content.Context
import com.ixtazo.plugins.localnotifications.helper.OSLCNOImageHelperInterface
import com.ixtazo.plugins.localnotifications.helper.OSLCNONotificationHelperInterface
import com.ixtazo.plugins.localnotifications.model.OSLCNOError
import com.ixtazo.plugins.localnotifications.model.OSLCNONotificationParameters

/**
 * Coordinates channel creation, building and delivery through the two helpers, so each step can be
 * swapped behind its interface.
 */
class OSLCNOController(private val context: Context, private val notificationHelper: OSLCNONotificationHelperInterface, private val imageHelper: OSLCNOImageHelperInterface) {

    companion object {
        const val REPLY_CONTENT = "key_text_reply"
        const val CHANNEL_ID_PREFS = "channel_id_prefs"

        private const val DEFAULT_CHANNEL_NAME = "Default"
        private const val DEFAULT_CHANNEL_DESCRIPTION = "Default channel"
    }

    fun triggerNotification(
            notificationParameters: OSLCNONotificationParameters,
            contentIntent: PendingIntent,
            onSuccess: () -> Unit,
            onError: (OSLCNOError) -> Unit) {

        // Check if title is empty
        if (notificationParameters.title.isEmpty()) {
            // Nothing is built or delivered when the title is empty; only the error callback runs.
            onError(OSLCNOError.EMPTY_TITLE_ERROR)
            return
        }

        // Channel ID suffix taken from the sound file name
        val soundFileName = notificationParameters.sound?.fileName.let {
            // A null or empty sound name adds nothing, so every sound gets its own channel, e.g.
            // base "app", name "My Alerts", sound "ding" gives "app.MyAlerts.ding".
            if (it.isNullOrEmpty()) "" else ".$it"
        }

        // Build channel ID, name and description, and set to default if not set.
        val channelId = "${notificationParameters.channelIdBase}.${(notificationParameters.channelName ?: DEFAULT_CHANNEL_NAME).replace(" ", "")}$soundFileName"
        // Name and description fall back to the defaults when null or empty, since a channel needs
        // a visible label.
        val channelName = notificationParameters.channelName.let { if (it.isNullOrEmpty()) DEFAULT_CHANNEL_NAME else it }
        val channelDescription = notificationParameters.channelDescription.let { if (it.isNullOrEmpty()) DEFAULT_CHANNEL_DESCRIPTION else it }

        // Create and configure notification channel
        notificationHelper.createNotificationChannel(channelId, channelName, channelDescription,notificationParameters.sound?.soundUri, context)

        // Setup builder, configure notification actions and handle picture bitmap
        val builder = notificationHelper.setupNotificationBuilder(channelId, notificationParameters, contentIntent,context)

        // Apply big picture style only when an image could be loaded
        notificationParameters.image?.let {
            // The image is fetched on the calling thread; a failed download just leaves the
            // notification without a picture.
            if (it.isNotEmpty()) {
                imageHelper.getBitmapFromUrl(it)?.let { imageBmp ->
                    notificationHelper.setNotificationImage(builder, imageBmp)
                }
            }
        }

        // Build final notification
        val notification = notificationHelper.buildNotification(builder)

        // If a number was provided, set it
        notificationParameters.number?.let { number ->
            if (number >= 0) {
                // Negative numbers are ignored, and the number is set on the built notification
                // rather than the builder.
                notificationHelper.setNotificationNumber(notification, number)
            }
        }

        // Trigger notification
        notificationHelper.deliverNotification(notification, notificationParameters.id, context)

        // Callback to plugin
        onSuccess()
    }

    fun updateNotification(notificationID: Int, notificationContent : String) {
        val notification = notificationHelper.createNotificationForUpdate(notificationID, notificationContent,context)
        notificationHelper.deliverNotification(notification, notificationID, context)
    }

    fun clearNotification(notificationID: Int) {
        notificationHelper.clearNotification(context, notificationID)
    }
}
