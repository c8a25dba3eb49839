package com.ralrerel.demo

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import com.ralrerel.demo.player.DemoMediaPlayerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * What the platform does for the reader's screens that Robolectric doesn't: a bound
 * DemoMediaPlayerService (Robolectric hands out a null binder unless told otherwise), and waiting
 * for work that other threads post back to the main looper.
 */
object ReaderHarness {
    fun bindPlayerService(): ServiceController<DemoMediaPlayerService> {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(DemoMediaPlayerService::class.java).create()
        val binder = controller.get().onBind(Intent(app, DemoMediaPlayerService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DemoMediaPlayerService::class.java), binder)
        return controller
    }

    fun waitFor(what: String, timeoutMs: Long = 15_000, probe: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (probe()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun Activity.shows(text: String): Boolean {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.any { it.isShown }
    }
}
