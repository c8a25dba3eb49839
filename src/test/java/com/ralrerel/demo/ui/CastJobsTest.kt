/*
 * Runs the intensive reader against a DlnaRendererStub and a bound DemoMediaPlayerService, and
 * follows casting from the reader's cast dialog through transport control to stopping. Views are
 * found by content description and clicked through their real listeners. ReaderHarness.waitFor
 * idles the main looper while it polls the service state or the renderer's transportState and
 * positionMs. The second test downloads the article first and checks that casting an offline copy
 * is refused, then that a search with no renderer running lists no device. Each test starts its
 * own renderer, and stopRenderer shuts it down afterwards.
 */
package com.ralrerel.demo.ui

import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.ralrerel.demo.ReaderHarness
import com.ralrerel.demo.data.OfflineDownloadStore
import com.ralrerel.demo.network.OfficialArticleClient
import com.ralrerel.demo.network.OfficialMediaResolver
import com.ralrerel.demo.player.DemoMediaPlayerService
import com.ralrerel.demo.player.PlayMode
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import com.ralrerel.stub.ArticleEndpoints
import com.ralrerel.stub.DlnaRendererStub
import com.ralrerel.stub.StubSignIn
import java.time.Duration
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CastJobsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The first article the endpoints serve; the seek and line jumps below are checked against its
     * lines' start and end times.
     */
    private val article = ArticleEndpoints.articles[0]
    /**
     * Nullable so the after hook can stop whatever renderer a test started and skip one the test
     * has already stopped and cleared.
     */
    private var renderer: DlnaRendererStub? = null

    @After
    fun stopRenderer() {
        renderer?.stop()
    }

    @Test
    fun castsTheMediaDrivesTheRendererAndStopsBackToLocalPlayback() {
        renderer = DlnaRendererStub(DEVICE).start()
        val device = renderer!!
        val (reader, service) = openReader()
        // Local playback has to be running before the cast, so that the later check that the local
        // player stopped means something.
        ReaderHarness.waitFor("local playback") { service.videoPlayer.isPlaying }

        val dialog = openCastDialog(reader)
        ReaderHarness.waitFor("the renderer in the dialog") { dialog.shows(DEVICE) }
        // Each renderer in the dialog has the content description 投屏设备： followed by its name.
        dialog.view("投屏设备：$DEVICE").performClick()
        ReaderHarness.waitFor("casting") { service.castingDeviceName == DEVICE }
        // The renderer gets the same media URL the service has loaded and starts playing, the
        // local player stops, and the dialog closes.
        assertEquals(service.loadedMedia!!.url, device.uri)
        assertEquals("PLAYING", device.transportState)
        assertFalse(service.videoPlayer.isPlaying)
        assertFalse(dialog.isShowing)

        reader.view("暂停").performClick()
        ReaderHarness.waitFor("pause on the device") { device.transportState == "PAUSED_PLAYBACK" }
        reader.view("播放").performClick()
        ReaderHarness.waitFor("play on the device") { device.transportState == "PLAYING" }
        val bar = reader.view("播放进度") as SeekBar
        // Calls the listener directly with fromUser true, as a drag would. The test expects the
        // device at 7,000 ms, the whole second below 7,500, which matches the truncation
        // DlnaProtocol.clock shows in its own test.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 7_500, true)
        ReaderHarness.waitFor("the seek on the device") { device.positionMs == 7_000L }
        reader.view("下一句").performClick() // 6.1-9.0 s -> the line from 9.0 s
        ReaderHarness.waitFor("the next line on the device") { device.positionMs == 9_000L }
        // 上一句 from the line at 9.0 s goes back to the line starting at 6.0 s on the device.
        reader.view("上一句").performClick()
        ReaderHarness.waitFor("the line before on the device") { device.positionMs == 6_000L }
        // In line repeat a jump must not count as the end of the line it leaves.
        service.setMode(PlayMode.LINE_REPEAT)
        reader.view("下一句").performClick()
        ReaderHarness.waitFor("the next line on the device") { device.positionMs == 9_000L }
        // The half-second sleep gives the service time to wrongly treat leaving the old line as
        // that line's end; sentence 3 with the device still at 9,000 ms shows the jump held.
        Thread.sleep(500)
        ReaderHarness.waitFor("the jump kept") { service.state.sentence == 3 && device.positionMs == 9_000L }
        // At the article's end the cast pauses; play starts it again from the top, as locally.
        service.setMode(PlayMode.SEQUENCE)
        // Moving the looper clock forward by the article's duration runs playback to the end
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(article.durationMs))
        ReaderHarness.waitFor("the end of the article") { !service.state.playRequested }
        reader.view("播放").performClick()
        ReaderHarness.waitFor("the device back at the start") { device.positionMs == 0L && device.transportState == "PLAYING" }
        // Play must start again from the top: the device returns to 0 and the service's position
        // falls inside the first line.
        ReaderHarness.waitFor("playing from the start") { service.state.playRequested && service.state.positionMs < article.lines[0].endMs }
        // Moves to the second line, where the local player is expected to take over once the cast
        // ends.
        reader.view("下一句").performClick()

        // While a cast is running, the same button has the description 退出投屏, and its dialog lists
        // the current device.
        val stopDialog = openCastDialog(reader, "退出投屏")
        assertTrue(stopDialog.shows(DEVICE))
        stopDialog.view("退出投屏").performClick()
        ReaderHarness.waitFor("the device stopped") { device.transportState == "STOPPED" }
        ReaderHarness.waitFor("the cast ended") { service.castingDeviceName == null && !stopDialog.isShowing }
        // The local player takes over on the line the device was playing.
        assertTrue(service.videoPlayer.currentPosition in article.lines[1].startMs until article.lines[1].endMs)
        reader.view("播放").performClick()
        ReaderHarness.waitFor("local playback again") { service.videoPlayer.isPlaying }
        // Resuming locally sends nothing to the device, so it stays STOPPED.
        assertEquals("STOPPED", device.transportState)

        // The notification's 关闭 before the device answers drops the connect.
        val connect = openCastDialog(reader)
        ReaderHarness.waitFor("the renderer in the dialog") { connect.shows(DEVICE) }
        connect.view("投屏设备：$DEVICE").performClick()
        // Takes the 关闭 action from notification 501 and passes its saved intent to onStartCommand,
        // as the system would on a tap.
        val close = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(501).actions.first { it.title == "关闭" }
        service.onStartCommand(shadowOf(close.actionIntent).savedIntent, 0, 1)
        // The device still answers the pending connect with PLAYING; once the looper runs, the
        // service must have dropped it, leaving no casting device, no play request and no
        // recovery.
        ReaderHarness.waitFor("the connect's answer") { device.transportState == "PLAYING" }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(service.castingDeviceName)
        assertFalse(service.state.playRequested || service.state.recovering)
    }

    @Test
    fun offlineMediaIsRefusedAndAnEmptySearchSaysSo() {
        renderer = DlnaRendererStub(DEVICE).start()
        val session = StubSignIn.signIn(context)
        val online = OfficialArticleClient.load(article.id, "")
        // The article is loaded online, resolved with the signed-in session and stored, so the
        // reader later finds the offline copy.
        OfflineDownloadStore(context).download(online, OfficialMediaResolver.resolve(article.id, session), "") { _, _ -> }
        // signIn is false because StubSignIn.signIn above has already stored the session.
        val (reader, service) = openReader(signIn = false)
        ReaderHarness.waitFor("the offline copy in the service") { service.loadedMedia?.isOffline == true }

        val dialog = openCastDialog(reader)
        ReaderHarness.waitFor("the renderer in the dialog") { dialog.shows(DEVICE) }
        dialog.view("投屏设备：$DEVICE").performClick()
        // Tapping the device while offline media is loaded shows the refusal toast; nothing
        // reaches the renderer and the dialog stays open.
        ReaderHarness.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "离线文件不能投屏" }
        assertNull(service.castingDeviceName)
        assertNull(renderer!!.uri)
        assertTrue(dialog.isShowing)

        // The renderer is stopped and cleared before the new search so that it cannot answer, and
        // the after hook does not stop it a second time.
        renderer!!.stop()
        renderer = null
        dialog.view("重新搜索").performClick()
        // The 重新搜索 button is disabled during a search and enabled again when the search ends.
        ReaderHarness.waitFor("the search to end") { dialog.view("重新搜索").isEnabled }
        assertFalse(dialog.shows(DEVICE))
        assertTrue(dialog.shows("正在搜索同一 Wi-Fi 下的 DLNA 设备"))
    }

    /**
     * Signs in unless told not to and turns casting on in the playback preferences so the cast
     * button shows. It binds the service through ReaderHarness before the activity starts so the
     * reader gets a real binder, then opens the reader on the article and returns once the service
     * has loaded it.
     */
    private fun openReader(signIn: Boolean = true): Pair<TingReaderIntensiveActivity, DemoMediaPlayerService> {
        if (signIn) StubSignIn.signIn(context)
        context.getSharedPreferences(PlaybackSettingsConfig.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(PlaybackSettingsConfig.KEY_CAST, true).commit()
        val service = ReaderHarness.bindPlayerService().get()
        val reader = Robolectric.buildActivity(
            TingReaderIntensiveActivity::class.java,
            Intent(context, TingReaderIntensiveActivity::class.java).putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, article.id),
        ).setup().get()
        ReaderHarness.waitFor("the article in the service") { service.loadedArticle?.uuid == article.id }
        return reader to service
    }

    /** Taps the reader's cast button, which shows only with casting on in the listening settings (and stays on audio). */
    private fun openCastDialog(reader: TingReaderIntensiveActivity, description: String = "选择投屏设备"): Dialog {
        // The button must be visible and not just present, because find also searches hidden parts
        // of the view tree.
        val button = reader.view(description)
        assertTrue(button.isShown)
        button.performClick()
        // The dialog is read back as the latest one Robolectric recorded, so no other dialog may
        // open in between.
        return ShadowDialog.getLatestDialog()
    }

    private fun TingReaderIntensiveActivity.view(description: String) = window.decorView.view(description)

    private fun Dialog.view(description: String) = window!!.decorView.view(description)

    /**
     * Matches text the same way ReaderHarness.shows does, but in the dialog's window, and counts
     * only matches that are shown.
     */
    private fun Dialog.shows(text: String) = window!!.decorView.let { root ->
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.any { it.isShown }
    }

    /** The view with [description], also inside the top bar the reader hides after a while. */
    private fun View.view(description: String): View = find(description) ?: error("No view: $description")

    /**
     * Depth-first search that returns the first view whose contentDescription equals description
     * exactly; it checks each view before its children and ignores visibility.
     */
    private fun View.find(description: String): View? = if (contentDescription == description) this
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(description) } }

    private companion object {
        /**
         * The friendly name the renderer announces and the dialog lists.
         */
        const val DEVICE = "Stand-in Living Room"
    }
}
