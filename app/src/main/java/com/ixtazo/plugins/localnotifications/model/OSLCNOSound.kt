package com.ixtazo.plugins.localnotifications.model

import android.net.Uri

/**
 * The file name goes into the channel ID, the URI is the sound the channel plays.
 */
data class OSLCNOSound(
    val fileName: String?,
    val soundUri: Uri?
)
