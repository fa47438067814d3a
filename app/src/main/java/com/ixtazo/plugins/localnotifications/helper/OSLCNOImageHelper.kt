package com.ixtazo.plugins.localnotifications.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

class OSLCNOImageHelper: OSLCNOImageHelperInterface {
    override fun getBitmapFromUrl(pictureUrl : String) : Bitmap? {
        // Any failure, from a bad URL or a server silent for 10 s to an undecodable stream, yields
        // null instead of an exception. The stream is closed either way.
        return try {
            val url = URL(pictureUrl)
            val connection = url.openConnection().apply { connectTimeout = 10_000; readTimeout = 10_000 }
            connection.getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (exception: Exception) {
            null
        }
    }
}
