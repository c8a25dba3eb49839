/*
 * Checks under Robolectric that loading a URL with an unaccepted scheme into an ImageView that
 * already holds a bitmap and an earlier https load leaves the view with neither a tag nor a
 * drawable.
 */
package com.ralrerel.demo.ui

import android.graphics.Bitmap
import android.widget.ImageView
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteImageLoaderTest {
    @Test
    fun aRejectedUrlClearsTheEarlierItemsImage() {
        val view = ImageView(RuntimeEnvironment.getApplication())
        view.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        RemoteImageLoader.load(view, "https://static.frdic.com/earlier.png")

        RemoteImageLoader.load(view, "ftp://static.frdic.com/next.png")

        assertNull(view.tag)
        assertNull(view.drawable)
    }
}
