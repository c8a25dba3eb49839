/*
 * Robolectric tests that drive the reading player through its lock screen, notification, media
 * session and desktop overlay, and check that each one acts on the bound service's state. Every
 * test calls play(), which signs in, binds DemoMediaPlayerService, opens the reader on the first
 * stub article and returns once the player reports playing. Assertions then read
 * service.state.sentence, service.state.playRequested and videoPlayer.isPlaying. Notification
 * actions are replayed by taking the saved intent out of each action's shadow PendingIntent and
 * delivering it through the ServiceController. Media buttons are sent through the session's binder
 * stub by reflection, and screen controls are found by text or content description and clicked.
 * After each simulated input the paused main looper is idled, so that posted work runs before the
 * next assertion.
 */
package com.ralrerel.demo.ui

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.media.session.MediaSession
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrerel.demo.ReaderHarness
import com.ralrerel.demo.ReaderHarness.shows
import com.ralrerel.demo.player.DemoMediaPlayerService
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import com.ralrerel.stub.ArticleEndpoints
import com.ralrerel.stub.StubSignIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The player's other surfaces: lock screen, notification, media session and desktop overlay. */
@RunWith(RobolectricTestRunner::class)
class PlayerSurfacesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Every lines[...] index in the tests refers to this first stub article.
     */
    private val article = ArticleEndpoints.articles[0]
    /**
     * Only play() assigns this. Reading service or calling press() before play() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ServiceController<DemoMediaPlayerService>
    private val service get() = controller.get()
    /**
     * press() pre-increments this, so each delivered command gets a new start id: 1, 2, 3 and so
     * on.
     */
    private var startId = 0

    /**
     * findViewsWithText matches by case-insensitive containment, so several views can match one
     * label. The first that is shown and clickable gets the click. If none qualifies, the call
     * fails naming the label. Idling afterwards runs whatever the click posted.
     */
    private fun View.tap(label: String) {
        val found = ArrayList<View>()
        findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        (found.firstOrNull { it.isShown && it.isClickable } ?: error("No control '$label' on screen")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that span. This
     * is how the tests let playback move forward.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * expected is zero-based and the label is one-based. For example, sentence(1) waits on the
     * condition state.sentence == 1 under the label "sentence 2".
     */
    private fun sentence(expected: Int) = ReaderHarness.waitFor("sentence ${expected + 1}") { service.state.sentence == expected }

    /**
     * commit() writes synchronously, so the value is stored before the next line runs. Its Boolean
     * result is ignored.
     */
    private fun settings(key: String, on: Boolean) = PlaybackSettingsConfig.preferences(context).edit().putBoolean(key, on).commit()

    /** The reader playing [article] through the bound service. */
    private fun play() {
        // The order is sign in, bind the service, then launch the reader with the article id
        // through setup(), which runs create, start and resume.
        StubSignIn.signIn(context)
        controller = ReaderHarness.bindPlayerService()
        Robolectric.buildActivity(
            TingReaderIntensiveActivity::class.java,
            Intent(context, TingReaderIntensiveActivity::class.java).putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, article.id),
        ).setup()
        // play() returns only after the player is playing, so the tests start from the first line
        // being current.
        ReaderHarness.waitFor("playback") { service.videoPlayer.isPlaying }
    }

    /** Presses the notification's action [title]: the platform starts the service with its intent. */
    private fun press(title: String) {
        // Notification 501 is the one the service posts. first {} throws NoSuchElementException
        // unless title is among that notification's current actions.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(501)
        val action = notification.actions.first { it.title == title }
        // Delivers the action's saved intent to onStartCommand with flags 0, as the platform would
        // when firing the PendingIntent.
        controller.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, ++startId)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Searches the views added through WindowManager for the one described exactly as "桌面字幕". It
     * returns null when no such view is attached.
     */
    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java))
        .views.firstOrNull { it.contentDescription == "桌面字幕" }

    /**
     * Sends one down, move and up gesture at y = 10, all stamped with the same time. Down is at x
     * = 0, and move and up are at width × fraction. For a 500-pixel bar and 0.6, the finger ends
     * at x = 300.
     */
    private fun slide(bar: View, fraction: Float) {
        val time = SystemClock.uptimeMillis()
        val x = bar.width * fraction
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x).forEach { (action, at) ->
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at, 10f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Checks that the lock screen player opens only with the setting on, that it highlights the
     * current line, and that its controls drive the service.
     */
    @Test
    fun screenOffWithTheSettingOnOpensTheLockScreenPlayer() {
        play()
        // The first screen-off arrives with the setting at its default and the keyguard not marked
        // locked. nextStartedActivity then returns null because nothing was launched.
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(context).nextStartedActivity)

        // Turned on as a settings screen would (none in the program writes it).
        settings(PlaybackSettingsConfig.KEY_LOCK_SCREEN_ENABLED, true)
        // Both the setting and a locked keyguard are in place before the second broadcast.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(LockScreenPlayerActivity::class.java.name, started.component?.className)
        // The captured intent is built into a real activity, so its rows and controls exist for
        // lookup.
        val lock = Robolectric.buildActivity(LockScreenPlayerActivity::class.java, started).setup().get()
        val screen = lock.window.decorView
        // Finds the single row whose content description contains the one-based "锁屏字幕 n" and
        // returns its first child. The casts throw if the row is not a LinearLayout starting with
        // a TextView.
        fun line(index: Int): TextView {
            val found = ArrayList<View>()
            screen.findViewsWithText(found, "锁屏字幕 ${index + 1}", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            return (found.single() as LinearLayout).getChildAt(0) as TextView
        }
        // The literal exceeds Int.MAX_VALUE, so Kotlin types it as Long. toInt() gives the signed
        // ARGB Int that currentTextColor returns.
        val active = 0xFF155199.toInt()
        assertTrue(lock.shows(article.lines[0].origin) && lock.shows(article.lines[0].translation))
        assertEquals(active, line(0).currentTextColor)

        // It follows playback into the next line, and its controls act on the player.
        idleFor(article.lines[1].startMs + 300)
        sentence(1)
        assertEquals(active, line(1).currentTextColor)
        // Each tap is followed by a wait on the sentence it should produce. Tapping row "锁屏字幕 5"
        // jumps to index 4.
        screen.tap("下一句"); sentence(2)
        screen.tap("上一句"); sentence(1)
        screen.tap("锁屏字幕 5"); sentence(4)
        assertEquals(active, line(4).currentTextColor)
        screen.tap("暂停")
        assertFalse(service.state.playRequested)
        assertTrue(lock.shows("▶"))

        // Several views may carry this description. Exactly one of them must be clickable.
        val bar = ArrayList<View>().also { screen.findViewsWithText(it, "滑动解锁", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            .single { it.isClickable }
        // A slide to 0.2 of the width leaves the activity open, and a slide to 0.6 finishes it.
        // The unlock threshold therefore lies between these two fractions.
        slide(bar, 0.2f)
        assertFalse(lock.isFinishing)
        slide(bar, 0.6f)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun notificationAndMediaSessionControlThePlayer() {
        play()
        // Each notification press waits for its sentence before the next, so the steps run in
        // order: 0 to 1 to 2 to 1.
        press("下一句"); sentence(1)
        press("下一句"); sentence(2)
        press("上一句"); sentence(1)
        press("暂停")
        assertFalse(service.state.playRequested || service.videoPlayer.isPlaying)
        press("播放")
        assertTrue(service.state.playRequested)
        // The notification's content intent must open MainActivity as an activity, not start a
        // service.
        val tap = shadowOf(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(501).contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component?.className)

        // Media buttons: the platform calls the session's binder stub, which runs its callback.
        val session = ReflectionHelpers.getField<MediaSession>(service, "mediaSession")
        // This is a private field of the framework MediaSession. Each call passes it a package
        // String and two zero ints, the argument list its callback methods take.
        val stub = ReflectionHelpers.getField<Any>(session, "mCbStub")
        fun button(call: String) {
            ReflectionHelpers.callInstanceMethod<Any>(
                stub, call, ClassParameter.from(String::class.java, "com.android.bluetooth"),
                ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Int::class.javaPrimitiveType, 0),
            )
            // The session's callback is run through the main looper, so it only takes effect after
            // this idle.
            shadowOf(Looper.getMainLooper()).idle()
        }
        button("onNext"); sentence(2)
        button("onPrevious"); sentence(1)
        button("onPause")
        assertFalse(service.state.playRequested)
        button("onPlay")
        assertTrue(service.state.playRequested)

        // Closing must stop playback, leave the foreground, stop the service and remove
        // notification 501.
        press("关闭")
        assertFalse(service.state.playRequested || service.videoPlayer.isPlaying)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(501))
    }

    @Test
    fun desktopOverlayShowsTheCurrentLineWhenAllowedAndItsControlsAct() {
        // On without the overlay permission: nothing shows and the setting turns itself off.
        settings(PlaybackSettingsConfig.KEY_DESKTOP_SUBTITLES, true)
        // The permission is denied before play(), so the service starts with the overlay setting
        // on but unable to draw.
        ShadowSettings.setCanDrawOverlays(false)
        play()
        assertNull(overlay())
        // The stored setting reads false here, so the service has turned it off itself.
        assertFalse(PlaybackSettingsConfig.listening(context).desktopSubtitles)

        ShadowSettings.setCanDrawOverlays(true)
        // The setting is written again only after the permission is granted. The 200 ms idle gives
        // the change time to bring up the overlay.
        settings(PlaybackSettingsConfig.KEY_DESKTOP_SUBTITLES, true)
        idleFor(200)
        val window = overlay() ?: error("No overlay")
        assertTrue(window.isShown)
        // Exactly one TextView must contain the first line's origin. After advancing, the same
        // view holds the second line, so the overlay updates in place.
        val found = ArrayList<View>().also { window.findViewsWithText(it, article.lines[0].origin, View.FIND_VIEWS_WITH_TEXT) }
        val line = found.single() as TextView
        window.tap("下一句"); sentence(1)
        assertEquals(article.lines[1].origin, line.text.toString())
        window.tap("暂停")
        assertFalse(service.state.playRequested)
        window.tap("播放")
        assertTrue(service.state.playRequested)

        // Closing playback from the notification takes the overlay down; playing again brings it back.
        press("关闭")
        // After closing, neither a seek nor 300 ms of playback time brings the overlay back.
        service.seek(0L)
        idleFor(300)
        assertNull(overlay())
        service.play()
        shadowOf(Looper.getMainLooper()).idle()
        // An identity check: play() re-attaches the same View instance, not a new one.
        assertTrue(overlay() === window)
        // The overlay's own close control both removes the window and turns the stored setting
        // off.
        window.tap("关闭桌面字幕")
        assertNull(overlay())
        assertFalse(PlaybackSettingsConfig.listening(context).desktopSubtitles)
    }
}
