package com.ixtazo.plugins.localnotifications.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

class OSLCNOImageHelper: OSLCNOImageHelperInterface {
    override fun getBitmapFromUrl(pictureUrl : String) : Bitmap? {
        // Any failure, from a bad URL to an undecodable stream, yields null instead of an
        // exception.
        return try {
            val url = URL(pictureUrl)
            BitmapFactory.decodeStream(url.openConnection().getInputStream())
        } catch (exception: Exception) {
            null
        }
    }
}
