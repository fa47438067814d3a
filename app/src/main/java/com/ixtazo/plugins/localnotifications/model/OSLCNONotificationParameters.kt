/*
 * Bundles one notification's id, text, optional image and sound, channel settings, and optional
 * actions, each paired with a PendingIntent.
 */
package com.ixtazo.plugins.localnotifications.model

import android.app.PendingIntent

/**
 * The properties are read-only, but actionList is a MutableList, so its entries can still change
 * after construction.
 */
data class OSLCNONotificationParameters(
    val id: Int,
    val number: Int?,
    val title: String,
    val text: String,
    val image: String?,
    val channelIdBase: String,
    val channelName: String?,
    val channelDescription: String?,
    val sound: OSLCNOSound?,

    val actionList: MutableList<Pair<OSLCNOAction, PendingIntent>>?
)
