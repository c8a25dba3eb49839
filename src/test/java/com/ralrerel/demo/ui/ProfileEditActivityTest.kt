/*
 * Robolectric tests of the profile editing screen. They cover loading a nickname from a stored
 * session, saving a change, refusing unchanged or blank input, the no-session message, and a
 * session the service rejects. Sessions are arranged through StubSignIn before the activity is
 * built. The screen loads and saves off the main thread, so results are awaited with waitFor,
 * which idles the main looper and polls a probe until it returns non-null. find and hasText search
 * the decor view by content description or by text.
 */
package com.ralrerel.demo.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.network.OfficialProfileApi
import com.ralrerel.stub.StubSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileEditActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun storedSessionLoadsProfileAndSavedChangeFinishesOk() {
        StubSignIn.signIn(context, nickname = "Alice")
        val activity = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        val nickname = waitFor { activity.find<EditText>("昵称") }
        assertEquals("Alice", nickname.text.toString())

        nickname.setText("Bob")
        activity.find<View>("保存")!!.performClick()
        // takeIf turns false into null, so waitFor keeps polling until the activity is finishing.
        waitFor { activity.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Reads the profile back through OfficialProfileApi with the stored session. This checks
        // the saved value, not just the form.
        assertEquals("Bob", OfficialProfileApi.fetch(AuthStore(context).load()!!).nickname)
    }

    @Test
    fun unchangedFormAndBlankNicknameAreRefused() {
        StubSignIn.signIn(context, nickname = "Alice")
        val activity = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        val nickname = waitFor { activity.find<EditText>("昵称") }

        // With the form untouched, saving only shows the unchanged message. A nickname of spaces
        // alone is then refused as blank.
        activity.find<View>("保存")!!.performClick()
        assertEquals("资料没有变化", ShadowToast.getTextOfLatestToast())
        nickname.setText("   ")
        activity.find<View>("保存")!!.performClick()
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast())
        // Neither refusal finishes the screen.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withoutSessionShowsSessionMessage() {
        // No sign-in happens here, and Robolectric gives each test a fresh application, so no
        // session is stored.
        val activity = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        assertTrue(activity.hasText("官方 Profile 会话待安全同步"))
    }

    @Test
    fun sessionTheServiceRefusesShowsExpiredMessageAndRetryReloads() {
        val session = StubSignIn.newSession(nickname = "Alice")
        StubSignIn.store(context, session)
        StubSignIn.register(session.copy(qynSigningKey = StubSignIn.newSession().qynSigningKey))
        val activity = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        waitFor { activity.hasText("账号会话已失效，请重新同步").takeIf { it } }

        StubSignIn.register(session)
        activity.find<View>("重试")!!.performClick()
        assertEquals("Alice", waitFor { activity.find<EditText>("昵称") }.text.toString())
    }

    /**
     * Returns the first view of type T whose content description contains description. It returns
     * null when there is no match or no match of that type.
     */
    private inline fun <reified T : View> Activity.find(description: String): T? {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.filterIsInstance<T>().firstOrNull()
    }

    /**
     * True when any view's text contains text, by the same containment match.
     */
    private fun Activity.hasText(text: String): Boolean {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.isNotEmpty()
    }

    /** Runs the main looper until [probe] gives a value (the screen loads and saves off the main thread). */
    private fun <T : Any> waitFor(probe: () -> T?): T {
        // The deadline is wall-clock time: background threads run in real time while the main
        // looper is idled by hand. The probe runs before the deadline check, so a value that
        // arrives on the last pass is still returned. Otherwise check throws
        // IllegalStateException("Timed out"). Each loop sleeps 20 ms to give the worker threads
        // time.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(20)
        }
    }
}
