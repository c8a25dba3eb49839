// Stand-in for androidx.media3.ui.AspectRatioFrameLayout: a plain FrameLayout with the resize-mode constant the app reads.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout

open class AspectRatioFrameLayout(context: Context) : FrameLayout(context) {
    companion object {
        const val RESIZE_MODE_FIT = 0
    }
}
