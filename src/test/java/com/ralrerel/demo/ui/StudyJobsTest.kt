/*
 * Opens the intensive reader on the first stub article, waits until the bound
 * DemoMediaPlayerService has loaded it, taps a dock control and builds the screen it starts, then
 * drives that screen by its visible text. The follow-read tests write a fake recording into the
 * cache file the screen reads, then check the score, the word colours, the replay and the advance
 * to the next sentence; the word test answers two questions and checks LearningStore's counters.
 * Sign-in goes through StubSignIn, and waits use ReaderHarness.waitFor or Robolectric's looper
 * clock.
 */
package com.ralrerel.demo.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.ralrerel.demo.ReaderHarness
import com.ralrerel.demo.ReaderHarness.shows
import com.ralrerel.demo.data.LearningStore
import com.ralrerel.demo.player.DemoMediaPlayerService
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import com.ralrerel.stub.ArticleEndpoints
import com.ralrerel.stub.StubSignIn
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Follow-read and word training, each started from the reader's dock. */
@RunWith(RobolectricTestRunner::class)
class StudyJobsTest {
    /**
     * A getter, so each use asks Robolectric for the application of the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val article = ArticleEndpoints.articles[0]

    /**
     * Matches views whose text or content description contains the label (case-insensitive in
     * Android's findViewsWithText) and takes the first that is shown and clickable; otherwise it
     * fails the test with the label.
     */
    private fun View.control(label: String): View {
        val found = ArrayList<View>()
        findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.firstOrNull { it.isShown && it.isClickable } ?: error("No control '$label' on screen")
    }

    /**
     * Idles the main looper after the click, so the work it posted has run.
     */
    private fun Activity.tap(label: String) {
        window.decorView.control(label).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Moves Robolectric's main-looper clock forward by ms and runs what falls due; no real time
     * passes.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The reader with [article] loaded into the bound service; [dock] is tapped and the screen it starts is opened. */
    private fun <T : Activity> openFromReader(dock: String, screen: Class<T>): T {
        val service: DemoMediaPlayerService = ReaderHarness.bindPlayerService().get()
        val reader = Robolectric.buildActivity(
            TingReaderIntensiveActivity::class.java,
            Intent(context, TingReaderIntensiveActivity::class.java).putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, article.id),
        ).setup().get()
        // The article reaches the service after setup returns, hence the wait before the dock is
        // tapped.
        ReaderHarness.waitFor("the article in the service") { service.loadedArticle?.uuid == article.id }
        reader.tap(dock)
        val started = shadowOf(reader).nextStartedActivity
        assertEquals(screen.name, started.component?.className)
        return Robolectric.buildActivity(screen, started).setup().get()
    }

    /** Records the shown sentence: the host's recorder fills its file; the last 15% is silence. */
    private fun FollowReadActivity.record() {
        tap("● 使用麦克风跟读")
        // 42_000 * 85 / 100 = 35_700 bytes cycle through 1 to 251 and are never zero; the last
        // 6_300 bytes are zero.
        val audio = ByteArray(42_000) { if (it < 42_000 * 85 / 100) (it % 251 + 1).toByte() else 0 }
        File(cacheDir, "follow-read-latest.m4a").writeBytes(audio)
        // Two seconds of looper time pass between starting and finishing the recording.
        idleFor(2_000)
        tap("■ 完成录音")
    }

    /**
     * Null when the text is not Spanned or the word's range has no foreground colour span or
     * several.
     */
    private fun colourOf(text: CharSequence, word: String): Int? {
        val start = text.indexOf(word)
        return (text as? Spanned)?.getSpans(start, start + word.length, ForegroundColorSpan::class.java)?.singleOrNull()?.foregroundColor
    }

    @Test
    fun followReadScoresARecordedSentenceReplaysItAndAdvances() {
        StubSignIn.signIn(context)
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Hear the recording after the score (the follow-read setting a settings screen would store).
        PlaybackSettingsConfig.preferences(context).edit().putBoolean(PlaybackSettingsConfig.KEY_FOLLOW_AUTO_REPLAY, true).commit()
        // Every MediaPlayer reports a 1_000 ms length; the create listener collects each player's
        // shadow so the replay can be inspected.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val follow = openFromReader("跟读原文", FollowReadActivity::class.java)
        val first = article.lines[0].origin
        assertTrue(follow.shows("1 / ${article.lines.size}") && follow.shows(first))
        follow.tap("连续：关")

        follow.record()
        ReaderHarness.waitFor("the official score") { follow.shows("官方评分") }
        val learning = LearningStore(context).snapshot()
        assertEquals(1, learning.followReadAttempts)
        // The score text must show the same number LearningStore saved as the last score.
        assertTrue(follow.shows("官方评分 ${learning.lastFollowReadScore} · 美音"))
        val found = ArrayList<View>()
        follow.window.decorView.findViewsWithText(found, first, View.FIND_VIEWS_WITH_TEXT)
        val sentence = (found.single() as TextView).text
        // Two words of the first sentence get different colours from the score, and each must lie
        // under exactly one colour span.
        assertEquals(0xFF2E7D32.toInt(), colourOf(sentence, "Every"))
        assertEquals(0xFFC62828.toInt(), colourOf(sentence, "park"))

        // The recording plays back, then the next sentence comes up.
        val replay = players.single()
        assertEquals(DataSource.toDataSource(File(follow.cacheDir, "follow-read-latest.m4a").absolutePath), replay.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, replay.state)
        // 1_000 ms is the length the media info gives the replayed recording; the extra 700 ms
        // lets the advance that follows the replay run.
        idleFor(1_000 + 700)
        assertTrue(follow.shows("2 / ${article.lines.size}") && follow.shows(article.lines[1].origin))
        assertTrue(follow.shows("已自动进入第 2 句"))
    }

    @Test
    fun followReadShowsAScoringErrorAndRetriesTheRecording() {
        StubSignIn.signIn(context)
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val follow = openFromReader("跟读原文", FollowReadActivity::class.java)
        // Now the device holds a session the service doesn't know: it refuses the upload.
        val session = StubSignIn.newSession().also { StubSignIn.store(context, it) }

        follow.record()
        ReaderHarness.waitFor("the error") { follow.shows("会话已过期，请重新登录后评分") }
        // A refused upload counts no attempt.
        assertEquals(0, LearningStore(context).snapshot().followReadAttempts)

        StubSignIn.register(session)
        follow.tap("点击此处重试当前录音")
        ReaderHarness.waitFor("the official score") { follow.shows("官方评分") }
        assertEquals(1, LearningStore(context).snapshot().followReadAttempts)

        // Recorded again: the first recording's time limit (4.16 s from its start) doesn't cut this one.
        follow.tap("● 再录一次")
        // 2.5 s of looper time after recording again; the finish control still showing means the
        // recording was not cut.
        idleFor(2_500)
        assertTrue(follow.shows("■ 完成录音"))
    }

    @Test
    fun wordTrainingScoresARoundAndRecordsIt() {
        StubSignIn.signIn(context)
        val training = openFromReader("单词训练", WordTrainingActivity::class.java)
        // After these three taps the start control reads two selected words.
        listOf("familiar", "attention", "rhythm").forEach { training.tap("选择 $it") }
        training.tap("学习选中的2个单词")

        assertTrue(training.shows("学习 1 / 2") && training.shows("quiet"))
        // The same meaning answers both questions: it is expected to be right for quiet and wrong
        // for magic, hence 1 of 2.
        training.tap("adj. 安静的；轻声的")
        assertTrue(training.shows("学习 2 / 2") && training.shows("magic"))
        training.tap("adj. 安静的；轻声的")

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.startsWith("答对 1 / 2"))
        val learning = LearningStore(context).snapshot()
        // Completed rounds, last score and last total.
        assertEquals(listOf(1, 1, 2), listOf(learning.completedWordRounds, learning.lastWordScore, learning.lastWordTotal))

        // Back at the selection, ‹ closes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        training.tap("返回")
        assertTrue(training.isFinishing)
    }
}
