/*
 * Robolectric tests for downloading an article for offline use and playing it back. Each test
 * signs in through the stub, binds the player service, sets the active network through the shadow
 * ConnectivityManager, and opens the reader with an article id and title. The test then drives the
 * reader's overflow menu, whose entries appear in an AlertDialog. The first test checks that a
 * download on mobile data asks for confirmation first. It then cuts off the session, the stub
 * server and the network, plays the local copy, removes it, and shows the reader falling back to
 * its login message. The second test removes a copy while it plays, then downloads it again from
 * the same reader.
 */
package com.ralrerel.demo.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import com.ralrerel.demo.ReaderHarness
import com.ralrerel.demo.ReaderHarness.shows
import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.data.OfflineDownloadCoordinator
import com.ralrerel.demo.data.OfflineDownloadState
import com.ralrerel.demo.data.OfflineDownloadStore
import com.ralrerel.stub.ArticleEndpoints
import com.ralrerel.stub.OfficialStubServer
import com.ralrerel.stub.StubSignIn
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadJobTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun downloadsOnMobileDataAfterConfirmingThenPlaysTheCopyOfflineUntilRemoved() {
        StubSignIn.signIn(context)
        val service = ReaderHarness.bindPlayerService().get()
        val article = ArticleEndpoints.articles[0]
        useNetwork(ConnectivityManager.TYPE_MOBILE)
        val states = mutableListOf<OfflineDownloadState>()
        // Only this article's states are kept, in arrival order, so the test can later compare the
        // last Downloading state with the finished record.
        val observer = { id: String, state: OfflineDownloadState -> if (id == article.id) states += state }
        // The observer is registered on the coordinator object, which outlives this test, so the
        // finally block must remove it again.
        OfflineDownloadCoordinator.observe(observer)
        try {
            val online = openReader(article.id, article.title)
            ReaderHarness.waitFor("online playback") { service.loadedMedia?.isOffline == false && service.videoPlayer.isPlaying }

            chooseMenuEntry(online, "下载到本机")
            val confirm = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("使用移动网络下载？", shadowOf(confirm).title)
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ReaderHarness.waitFor("the download") { states.lastOrNull() is OfflineDownloadState.Complete }
            assertTrue(ShadowToast.showedToast("离线下载已完成"))
            val progress = states.filterIsInstance<OfflineDownloadState.Downloading>()
            val record = (states.last() as OfflineDownloadState.Complete).record
            // The last progress report must equal the record's size for both values. For a
            // 5000-byte copy that is Downloading(5000, 5000), so the download reported full
            // completion before it became Complete.
            assertEquals(OfflineDownloadState.Downloading(record.sizeBytes, record.sizeBytes), progress.last())
            assertEquals(article.title, record.article.title)
            online.finish()
            // Idling the main looper lets the finished activity's teardown run before the session
            // and server are taken away.
            shadowOf(Looper.getMainLooper()).idle()

            // 离线播放: no session, and nothing answers at the official hosts.
            context.getSharedPreferences("auth_session", Context.MODE_PRIVATE).edit().clear().commit()
            // The session is cleared straight from its preferences file, and this assertion ties
            // that file to what AuthStore reads.
            assertNull(AuthStore(context).load())
            OfficialStubServer.stop()
            useNetwork(null)
            // A 1-second connection attempt to the official host must fail, so the playback that
            // follows can only come from the local copy.
            assertFalse(runCatching { Socket().use { it.connect(InetSocketAddress("dict.eudic.net", 443), 1_000) } }.isSuccess)
            val offline = openReader(article.id, article.title)
            ReaderHarness.waitFor("offline playback") { service.loadedMedia?.isOffline == true && service.videoPlayer.isPlaying }
            // The duration the player reports from the local copy must match the article's own
            // duration.
            assertEquals(article.durationMs, service.videoPlayer.duration)
            ReaderHarness.waitFor("the offline status") { offline.shows("离线播放") }
            assertTrue(offline.shows(article.title))

            chooseMenuEntry(offline, "移除离线下载")
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("已移除离线下载", ShadowToast.getTextOfLatestToast())
            assertNull(OfflineDownloadStore(context).get(article.id))
            // list() returns null when the folder is gone, and isNullOrEmpty accepts either a
            // missing or an empty folder.
            assertTrue(File(context.filesDir, "offline_downloads").list().isNullOrEmpty())
            offline.finish()

            val again = openReader(article.id, article.title)
            // With neither a copy nor a session, the reader has no media source and shows its
            // login message.
            ReaderHarness.waitFor("the load to fail without the copy") { again.shows("请先登录并同步原版媒体会话") }
            assertFalse(again.shows("离线播放"))
        } finally {
            OfflineDownloadCoordinator.removeObserver(observer)
            // The stub server is stopped during the test, so it is started again here for later
            // tests even if an assertion failed.
            OfficialStubServer.ensureStarted()
        }
    }

    @Test
    fun aCopyRemovedWhileItPlaysCanBeDownloadedAgainFromTheSameReader() {
        StubSignIn.signIn(context)
        val service = ReaderHarness.bindPlayerService().get()
        val article = ArticleEndpoints.articles[0]
        // Wi-Fi is not metered, so no confirmation dialog appears and the menu entry starts the
        // download directly.
        useNetwork(ConnectivityManager.TYPE_WIFI)
        val online = openReader(article.id, article.title)
        ReaderHarness.waitFor("online media") { service.loadedMedia?.isOffline == false }
        chooseMenuEntry(online, "下载到本机")
        ReaderHarness.waitFor("the download") { OfflineDownloadStore(context).get(article.id) != null }
        online.finish()
        val reader = openReader(article.id, article.title)
        ReaderHarness.waitFor("offline media") { service.loadedMedia?.isOffline == true }
        chooseMenuEntry(reader, "移除离线下载")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The removal happens while the offline copy is loaded, so this checks that the same
        // reader offers the download entry again.
        chooseMenuEntry(reader, "下载到本机")
        assertEquals("已开始离线下载", ShadowToast.getTextOfLatestToast())
        ReaderHarness.waitFor("the download again") { OfflineDownloadStore(context).get(article.id) != null }
    }

    /** The active network: mobile data is metered, Wi-Fi isn't; null is none. */
    private fun useNetwork(type: Int?) = shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) },
    )

    /** Opens the reader as an article page hands it on: with the id and title. */
    private fun openReader(id: String, title: String): Activity = Robolectric.buildActivity(
        TingReaderIntensiveActivity::class.java,
        Intent(context, TingReaderIntensiveActivity::class.java)
            .putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, id)
            .putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_TITLE, title),
    ).setup().get()

    /** Taps ⋮ and the menu entry, checking it is offered under [label]. */
    private fun chooseMenuEntry(reader: Activity, label: String) {
        val found = ArrayList<View>()
        reader.window.decorView.findViewsWithText(found, "更多选项", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // Only a visible view is tapped, because other views may carry the same description.
        found.first { it.isShown }.performClick()
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val index = menu.items.indexOf(label)
        // indexOf returns -1 when the label is missing, and the failure message lists the entries
        // that were offered.
        assertTrue("$label not in ${menu.items.toList()}", index >= 0)
        menu.clickOnItem(index)
    }
}
