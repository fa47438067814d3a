/*
 * Declares the steps that make, show, update and clear a local notification. The signatures chain
 * together. setupNotificationBuilder returns the builder that setNotificationImage and
 * buildNotification take. buildNotification returns the Notification that setNotificationNumber
 * and deliverNotification take. createNotificationChannel takes the ID of the channel a builder is
 * later set up on. Updates and clearing work by notification ID alone.
 */
package com.ixtazo.plugins.localnotifications.helper

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.ixtazo.plugins.localnotifications.model.OSLCNONotificationParameters

interface OSLCNONotificationHelperInterface {
    fun createNotificationChannel(channelId: String, channelName: String, channelDescription: String, soundUri: Uri?, context: Context)
    fun setupNotificationBuilder(channelId: String, notificationParams: OSLCNONotificationParameters, contentIntent: PendingIntent, context: Context): NotificationCompat.Builder
    fun createNotificationForUpdate(notificationID: Int, notificationContent: String, context: Context) : Notification
    fun clearNotification(context: Context, notificationID: Int)
    fun setNotificationImage(notificationBuilder: NotificationCompat.Builder, imageBitmap: Bitmap)
    fun buildNotification(notificationBuilder: NotificationCompat.Builder): Notification
    fun setNotificationNumber(notification: Notification?, number: Int)
    fun deliverNotification(notification: Notification, notificationId: Int, context: Context)
}
