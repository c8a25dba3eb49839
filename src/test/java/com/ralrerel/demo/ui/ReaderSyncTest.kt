/*
 * Robolectric tests that follow two reader actions to the account's cloud data: listening progress
 * recorded while the reader plays, and a word added from the look-up dialog. Each test signs in,
 * binds the player service through ReaderHarness and opens the reader on the first stub article.
 * It then triggers the action and reads the server through CloudProgressClient.pull or
 * CloudVocabClient.sync with the same session. Each test also checks that the matching local store
 * has nothing left queued. findViewByType locates the reader's LearningReaderWebView, whose
 * registered bridge stands in for the page script.
 */
package com.ralrerel.demo.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.ralrerel.demo.ReaderHarness
import com.ralrerel.demo.data.CloudProgressStore
import com.ralrerel.demo.data.CloudVocabStore
import com.ralrerel.demo.network.CloudProgressClient
import com.ralrerel.demo.network.CloudVocabClient
import com.ralrerel.demo.reader.LearningReaderWebView
import com.ralrerel.stub.ArticleEndpoints
import com.ralrerel.stub.StubSignIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The reader's two sync jobs as the program joins them; "another device" pulls the account through the app's clients. */
@RunWith(RobolectricTestRunner::class)
class ReaderSyncTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val article = ArticleEndpoints.articles[0]

    private fun openReader() = Robolectric.buildActivity(
        TingReaderIntensiveActivity::class.java,
        Intent(context, TingReaderIntensiveActivity::class.java).putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, article.id),
    ).setup()

    @Test
    fun listeningInTheReaderIsQueuedAndReachesTheAccount() {
        val session = StubSignIn.signIn(context)
        val controller = ReaderHarness.bindPlayerService()
        val service = controller.get()
        val reader = openReader()
        ReaderHarness.waitFor("playback") { service.videoPlayer.isPlaying }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val position = service.videoPlayer.currentPosition

        // Leaving the reader unbinds it; the platform then tells the service its last client is gone.
        reader.pause().stop()
        assertEquals(1, shadowOf(context).unboundServiceConnections.size)
        controller.unbind()

        // Once a change appears, there must be exactly one, and the local queue must be empty.
        ReaderHarness.waitFor("the change on the server") { CloudProgressClient.pull(session, "").changes.isNotEmpty() }
        val onServer = CloudProgressClient.pull(session, "").changes.single()
        assertFalse(CloudProgressStore(context).hasPendingChanges())
        assertEquals(article.id, onServer.audioUri)
        assertTrue("${onServer.durationSeconds}", onServer.durationSeconds in 5..6)
        assertEquals(onServer.durationSeconds, onServer.playDurationSeconds)
        // playedPercentage is compared as a fraction within 0.02. For example, position 5000 of a
        // 100000 ms article gives 0.05.
        assertEquals(position.toDouble() / article.durationMs, onServer.playedPercentage, 0.02)
        // The expected form is a four-digit year, then two-digit month, day, hour, minute and
        // second, with one space between date and time.
        assertTrue(onServer.openTimeUtc.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
    }

    @Test
    fun wordAddedThroughTheReadersLookUpDialogReachesTheAccount() {
        val session = StubSignIn.signIn(context)
        // INTERNAL lookup makes the long press open the built-in look-up dialog.
        LookupMethodConfig.save(context, LookupMethod.INTERNAL)
        val service = ReaderHarness.bindPlayerService().get()
        val reader = openReader().get()
        // Waits until the service has loaded the article before the bridge calls act on it.
        ReaderHarness.waitFor("the article in the service") { service.loadedArticle?.uuid == article.id }

        // The page calls the bridge on a long press of a word; Robolectric's WebView runs no script.
        val page = reader.window.decorView.findViewByType<LearningReaderWebView>()
        // The shadow returns the object the view registered under "readerBridge". The cast fails
        // if that object has another type.
        val bridge = shadowOf(page).getJavascriptInterface("readerBridge") as LearningReaderWebView.Bridge
        bridge.wordLongPress("Ducks", 2, 3)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        ReaderHarness.waitFor("the word on the server") { CloudVocabClient.sync(session, "", emptyList()).changedItems.isNotEmpty() }
        // The word is sent as "Ducks" and must reach the server as "ducks".
        assertEquals("ducks", CloudVocabClient.sync(session, "", emptyList()).changedItems.single().word)
        ReaderHarness.waitFor("the queue to empty") { CloudVocabStore(context).pendingCount() == 0 }
    }

    /**
     * A breadth-first search using a queue: it returns the first view of type T in level order, or
     * throws NoSuchElementException. reified is what lets `view is T` compile.
     */
    private inline fun <reified T> android.view.View.findViewByType(): T {
        val views = ArrayDeque(listOf(this))
        while (views.isNotEmpty()) {
            val view = views.removeFirst()
            if (view is T) return view
            if (view is android.view.ViewGroup) for (index in 0 until view.childCount) views.add(view.getChildAt(index))
        }
        throw NoSuchElementException()
    }
}
