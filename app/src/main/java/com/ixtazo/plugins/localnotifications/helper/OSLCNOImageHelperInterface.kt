/*
 * Loads a picture from a URL as a Bitmap, and the result may be null.
 */
package com.ixtazo.plugins.localnotifications.helper

import android.graphics.Bitmap

interface OSLCNOImageHelperInterface {
    fun getBitmapFromUrl(pictureUrl : String) : Bitmap?
}
