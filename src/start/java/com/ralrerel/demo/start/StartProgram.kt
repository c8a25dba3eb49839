package com.ralrerel.demo.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrerel.demo.ui.FirstRunActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.ralrerel.stub.StubSignIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start under Robolectric, the program's host here: launches FirstRunActivity as the launcher
 * does, follows it to the screen it opens, and writes what that screen shows to target/start/
 * (screen.png and the visible texts in screen.txt). Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartProgram {
    @Test
    fun start() {
        // The official service's stand-in, and a stored session as the absent sign-in would leave.
        StubSignIn.signIn(RuntimeEnvironment.getApplication())
        val first = Robolectric.buildActivity(FirstRunActivity::class.java).setup().get()
        var screen: Activity = first
        shadowOf(first).nextStartedActivity?.let { next ->
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                .setup().get()
        }
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf(screen.javaClass.simpleName)
        collect(root, texts)
        File(out, "screen.txt").writeText(texts.joinToString("\n") + "\n")
        println("start: ${screen.javaClass.simpleName} shown; screen in ${out.absolutePath}")
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
