package com.ralrerel.demo.ui

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import com.ralrerel.demo.R
import com.ralrerel.demo.ReaderHarness
import com.ralrerel.demo.data.ArticleStore
import com.ralrerel.demo.data.LearningStore
import com.ralrerel.demo.data.ProgressStore
import com.ralrerel.demo.network.CloudProgressClient
import com.ralrerel.demo.network.OfficialHttp
import com.ralrerel.demo.player.DemoMediaPlayerService
import com.ralrerel.demo.player.PlayMode
import com.ralrerel.demo.reader.LearningReaderWebView
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import com.ralrerel.demo.widget.DemoListeningWidgetProvider
import com.ralrerel.stub.ArticleEndpoints
import com.ralrerel.stub.OfficialStubServer
import com.ralrerel.stub.StubArticle
import com.ralrerel.stub.StubSignIn
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val audio = ArticleEndpoints.articles[0]
    private val video = ArticleEndpoints.articles[1]
    private lateinit var service: DemoMediaPlayerService

    @Before
    fun forgetTheStoredArticle() {
        // ArticleStore keeps the last article in memory, and the sandbox outlives a test.
        ArticleStore::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, null)
    }

    private fun settings(edit: android.content.SharedPreferences.Editor.() -> Unit) =
        PlaybackSettingsConfig.preferences(context).edit().apply(edit).commit()

    private fun open(intent: Intent): ActivityController<TingReaderIntensiveActivity> =
        Robolectric.buildActivity(TingReaderIntensiveActivity::class.java, intent).setup()

    /** As the site's links open it: its id and title. */
    private fun open(article: StubArticle, queue: List<StubArticle> = emptyList()) = open(
        Intent(context, TingReaderIntensiveActivity::class.java)
            .putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, article.id)
            .putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_TITLE, article.title)
            .putStringArrayListExtra(TingReaderIntensiveActivity.EXTRA_QUEUE_IDS, ArrayList(queue.map { it.id }))
            .putStringArrayListExtra(TingReaderIntensiveActivity.EXTRA_QUEUE_TITLES, ArrayList(queue.map { it.title })),
    ).get()

    private fun signedInService(): ServiceController<DemoMediaPlayerService> {
        StubSignIn.signIn(context)
        return ReaderHarness.bindPlayerService().also { service = it.get() }
    }

    private val playing get() = service.videoPlayer.isPlaying

    /** Runs the clock (the stand-in player, the service's tick) for [ms]. */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Views showing exactly [text], as their text or their description. */
    private fun views(root: View, text: String): List<View> = ArrayList<View>().also {
        root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }.filter { it.isShown && (it.contentDescription == text || (it as? TextView)?.text?.toString() == text) }

    private fun Activity.shows(text: String) = views(window.decorView, text).isNotEmpty()

    /** The title in the top bar (which fades out a while after it shows). */
    private val Activity.shownTitle: String
        get() {
            val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            return ((root.getChildAt(1) as ViewGroup).getChildAt(1) as TextView).text.toString()
        }

    private fun Activity.click(text: String) {
        val view = views(window.decorView, text).first()
        // A dock tile's label is a plain TextView inside the clickable tile.
        (if (view is TextView && !view.isClickable) view.parent as View else view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens a dock tile's popup and picks [choice] in it. */
    private fun Activity.choose(tile: String, choice: String) {
        click(tile)
        val popup = shadowOf(context).latestPopupWindow
        views(popup.contentView, choice).first { it.isClickable }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : View> findOrNull(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findOrNull(root.getChildAt(it), type) }
        else -> null
    }

    private fun <T : View> find(root: View, type: Class<T>): T = findOrNull(root, type)!!

    private val Activity.page get() = find(window.decorView, LearningReaderWebView::class.java)

    /** What the reader asked the page to run; the page never reports ready here, so all of it waits in the queue. */
    @Suppress("UNCHECKED_CAST")
    private fun Activity.pageScripts(): List<String> =
        (LearningReaderWebView::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(page) as Collection<String>).toList()

    /** A sentence tapped on the page, as its script reports it through the bridge. */
    private fun Activity.tapSentence(index: Int) {
        (shadowOf(page).getJavascriptInterface("readerBridge") as LearningReaderWebView.Bridge).sentenceClick(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Jumps to the last sentence and plays it out. */
    private fun Activity.playToTheEnd(article: StubArticle) {
        tapSentence(article.lines.lastIndex)
        ReaderHarness.waitFor("the last sentence playing") { playing && service.state.sentence == article.lines.lastIndex }
        run(article.lines.last().endMs - article.lines.last().startMs + 100)
    }

    /** Connections to the media host that it took and never answered; closed at the test's end. */
    private val held = CopyOnWriteArrayList<Socket>()

    @After
    fun letTheMediaHostAnswerAgain() {
        held.forEach { it.close() }
        OfficialStubServer.ensureStarted()
    }

    /**
     * A jump to [sentence] while the media host takes the connection and says nothing: the player
     * buffers on it. The stand-in server is then back for every later connection.
     */
    private fun Activity.jumpIntoAStall(sentence: Int) {
        val before = held.size
        OfficialStubServer.stop()
        val host = ServerSocket(443, 50, InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")))
        thread(isDaemon = true) { runCatching { held += host.accept() } }
        tapSentence(sentence)
        ReaderHarness.waitFor("the media host taking the connection") { held.size > before }
        host.close()
        OfficialStubServer.ensureStarted()
    }

    @Test
    fun opensAnArticleFromTheSitesListAndTheListenTabsHistoryWithItsQueue() {
        val firstService = signedInService()
        open(audio)
        ReaderHarness.waitFor("the first article") { playing }
        // The site's list page in the shell's home page; its link to the video article tapped.
        val page = Robolectric.buildActivity(
            OnlineContentActivity::class.java,
            Intent(context, OnlineContentActivity::class.java).putExtra(OnlineContentActivity.EXTRA_URL, MainActivity.HOME_URL),
        ).setup().get()
        val link = Regex("href=\"([^\"]*${video.id}[^\"]*)\"").find(OfficialHttp.getText(MainActivity.HOME_URL, 1 shl 20))!!
            .groupValues[1].replace("&amp;", "&")
        val web = find(page.window.decorView, WebView::class.java)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        val reader = open(shadowOf(page).nextStartedActivity)

        ReaderHarness.waitFor("autoplay") { service.loadedArticle?.uuid == video.id && playing }
        assertEquals(video.durationMs, service.videoPlayer.duration)
        assertEquals(video.title, reader.get().shownTitle)
        val load = reader.get().pageScripts().single { it.startsWith("reader.load(") }
        video.lines.forEach { assertTrue(load.contains(it.origin) && load.contains(it.translation)) }
        assertTrue(find(reader.get().window.decorView, androidx.media3.ui.PlayerView::class.java).isShown)
        assertEquals(video.source, service.loadedArticle?.source)
        reader.pause().stop().destroy()
        firstService.destroy()

        // Later, with autoplay off, a new service (as after the process ended) and the listen tab:
        // the newest first, each opening the reader with the list as its queue.
        settings { putBoolean(PlaybackSettingsConfig.KEY_AUTO_PLAY, false) }
        service = ReaderHarness.bindPlayerService().get()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click("我听")
        assertTrue(main.shows(audio.title))
        main.click(video.title)
        val again = open(shadowOf(main).nextStartedActivity).get()

        ReaderHarness.waitFor("the listened article ready") {
            service.loadedArticle?.uuid == video.id && service.videoPlayer.playbackState == Player.STATE_READY
        }
        assertFalse(playing)
        assertEquals(video.title, again.shownTitle)
        assertTrue(again.shows("播放"))
        again.click("播放")
        again.playToTheEnd(video)
        ReaderHarness.waitFor("the next listed article") { service.loadedArticle?.uuid == audio.id && playing }
    }

    @Test
    fun aRefusedIdOrNoSessionShowsTheReadersMessage() {
        OfficialStubServer.ensureStarted()
        service = ReaderHarness.bindPlayerService().get()
        val refused = open(Intent(context, TingReaderIntensiveActivity::class.java).putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, "desktopplay-42"))
        assertTrue(refused.get().shows("请先从官网热门推荐选择一篇原版文章"))

        val noSession = open(audio).also { ReaderHarness.waitFor("the login hint") { it.shows("请先登录并同步原版媒体会话") } }
        assertTrue(noSession.shownTitle.startsWith(audio.title))
        assertNull(service.loadedArticle)

        // Signed in, an article the site doesn't have shows its own error.
        StubSignIn.signIn(context)
        val unknown = open(Intent(context, TingReaderIntensiveActivity::class.java).putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, "00000000-0000-0000-0000-000000000000"))
        ReaderHarness.waitFor("the site's answer") { unknown.get().shows("HTTP 404") }
    }

    @Test
    fun transportPlaysPausesSeeksJumpsAndChangesSpeed() {
        signedInService()
        val reader = open(audio)
        ReaderHarness.waitFor("autoplay") { playing }

        reader.click("暂停")
        ReaderHarness.waitFor("pause") { !playing && reader.shows("播放") }
        reader.click("播放")
        ReaderHarness.waitFor("play") { playing && reader.shows("暂停") }

        reader.tapSentence(3)
        ReaderHarness.waitFor("sentence 4") { playing && service.state.sentence == 3 }
        assertEquals(audio.lines[3].startMs, service.videoPlayer.currentPosition)
        reader.click("下一句")
        ReaderHarness.waitFor("sentence 5") { playing && service.state.sentence == 4 }
        reader.click("上一句")
        reader.click("上一句")
        ReaderHarness.waitFor("sentence 3") { playing && service.state.sentence == 2 }
        assertEquals(audio.lines[2].startMs, service.videoPlayer.currentPosition)

        // Paused, the bar moves by a twentieth of its length for a key step.
        reader.click("暂停")
        val bar = find(reader.window.decorView, SeekBar::class.java)
        val before = bar.progress.toLong()
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        ReaderHarness.waitFor("the seek") { service.videoPlayer.playbackState == Player.STATE_READY }
        assertEquals(before + audio.durationMs / 20, service.videoPlayer.currentPosition)
        reader.click("播放")

        reader.choose("倍速", "1.4×")
        assertEquals(1.4f, service.state.speed)
        val from = service.videoPlayer.currentPosition
        run(1_000)
        assertEquals(from + 1_400, service.videoPlayer.currentPosition)
        assertTrue(reader.shows("1.4×"))

        // Another article opened then plays at the speed its reader shows.
        val other = open(video)
        ReaderHarness.waitFor("the other article") { service.loadedArticle?.uuid == video.id && playing }
        assertTrue(other.shows("1.0×"))
        val start = service.videoPlayer.currentPosition
        run(1_000)
        assertEquals(start + 1_000, service.videoPlayer.currentPosition)
    }

    @Test
    fun eachPlayModeActsAtTheArticleEnd() {
        signedInService()
        val reader = open(audio, queue = listOf(audio, video))
        ReaderHarness.waitFor("autoplay") { playing }

        // In order, the queue's next article follows, and the reader shows it.
        reader.playToTheEnd(audio)
        ReaderHarness.waitFor("the next article") { service.loadedArticle?.uuid == video.id && playing }
        assertEquals(video.title, reader.shownTitle)
        assertEquals(0L, service.videoPlayer.currentPosition)
        // At the queue's end it stops.
        reader.playToTheEnd(video)
        ReaderHarness.waitFor("the stop") { !service.state.playRequested && reader.shows("播放") }
        assertEquals(video.id, service.loadedArticle?.uuid)

        // One article repeated twice: it plays again, then stops.
        settings { putInt(PlaybackSettingsConfig.KEY_ARTICLE_REPEATS, 2) }
        reader.choose("顺序播放", "单篇循环")
        assertEquals(PlayMode.ARTICLE_REPEAT, service.state.mode)
        reader.click("播放")
        reader.playToTheEnd(video)
        ReaderHarness.waitFor("the replay") { playing && service.state.sentence == 0 }
        reader.playToTheEnd(video)
        ReaderHarness.waitFor("the stop") { !service.state.playRequested }

        // The channel repeated once goes on round the queue.
        reader.choose("单篇循环", "频道循环")
        reader.click("播放")
        reader.playToTheEnd(video)
        reader.playToTheEnd(video)
        ReaderHarness.waitFor("round to the first") { service.loadedArticle?.uuid == audio.id && playing }
    }

    @Test
    fun lineRepeatReplaysTheLineThenSpeaksItsTranslationAndGoesOn() {
        settings {
            putInt(PlaybackSettingsConfig.KEY_LINE_ORIGIN_REPEATS, 3)
            putInt(PlaybackSettingsConfig.KEY_LINE_TRANSLATION_REPEATS, 2)
        }
        signedInService()
        val reader = open(audio)
        ReaderHarness.waitFor("autoplay") { playing }
        reader.choose("顺序播放", "单句循环")
        // The reader's own count, picked over the repeat settings' 3, is the one the line repeats by.
        reader.choose("单句循环", "循环次数 · 3 次")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val line = audio.lines[0]

        ReaderHarness.waitFor("the line again") { run(100); reader.shows("循环 2/2") }
        assertEquals(0, service.state.sentence)
        ReaderHarness.waitFor("the translation") { run(100); assertFalse(reader.shows("循环 3/2")); reader.shows("译文 1/2") }
        assertFalse(playing)

        // The host's speech engine comes up and speaks.
        val speech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(speech).onInitListener.onInit(TextToSpeech.SUCCESS)
        ReaderHarness.waitFor("the next line") { playing && service.state.sentence == 1 }
        assertEquals(listOf(line.translation, line.translation), shadowOf(speech).spokenTextList)

        // 下一句 while the next translation is spoken: playback goes on at the line after.
        ReaderHarness.waitFor("the next translation") { run(100); reader.shows("译文 1/2") }
        val speaking = service.state.sentence
        reader.click("下一句")
        ReaderHarness.waitFor("the line after") { playing && service.state.sentence == speaking + 1 }
    }

    @Test
    fun sleepTimerStopsPlaybackAndPlayingAgainRunsOn() {
        signedInService()
        val reader = open(audio)
        ReaderHarness.waitFor("autoplay") { playing }
        // Set ten minutes ago.
        PlaybackSettingsConfig.setSleepTimer(context, 10, System.currentTimeMillis() - 600_000)

        run(200)
        assertFalse(service.state.playRequested)
        assertFalse(playing)
        assertEquals(0, PlaybackSettingsConfig.sleepTimerMinutes(context))
        assertTrue(reader.shows("播放"))

        reader.click("播放")
        ReaderHarness.waitFor("play") { playing }
        run(1_200)
        assertTrue(reader.shows("0:01"))

        // A timer that runs out while paused is cleared, and the next play runs on.
        reader.click("暂停")
        PlaybackSettingsConfig.setSleepTimer(context, 10, System.currentTimeMillis() - 600_000)
        run(200)
        reader.click("播放")
        run(1_000)
        assertTrue(playing)
    }

    @Test
    fun mediaThatFailsShowsTheErrorAndPlayingAgainRecovers() {
        signedInService()
        val reader = open(audio)
        ReaderHarness.waitFor("autoplay") { playing }
        val userId = service.loadedMedia!!.url.substringAfter("uid=").substringBefore("&")

        // The account signs in elsewhere: the media URL signed with the old key is refused.
        val elsewhere = StubSignIn.newSession(userId)
        StubSignIn.register(elsewhere)
        reader.tapSentence(2)
        ReaderHarness.waitFor("the error") { reader.shows("原版媒体恢复失败，请点播放重试") }
        assertFalse(service.state.playRequested)

        // Signed in here again: playing again re-resolves the media where it stopped.
        StubSignIn.store(context, elsewhere)
        reader.click("播放")
        ReaderHarness.waitFor("recovered playback") { playing }
        assertEquals(audio.lines[2].startMs, service.videoPlayer.currentPosition)
        assertFalse(reader.shows("原版媒体恢复失败，请点播放重试"))
    }

    @Test
    fun progressAndListeningTimeAreSavedAndShownAgain() {
        StubSignIn.signIn(context)
        val first = ReaderHarness.bindPlayerService()
        service = first.get()
        val reader = Robolectric.buildActivity(
            TingReaderIntensiveActivity::class.java,
            Intent(context, TingReaderIntensiveActivity::class.java).putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, audio.id),
        ).setup()
        ReaderHarness.waitFor("autoplay") { playing }
        run(5_000)
        reader.get().click("暂停")
        reader.pause().stop().destroy()
        first.unbind()

        assertEquals(5_000L, ProgressStore(context).load(audio.id))
        assertEquals(5_000L, LearningStore(context).snapshot().dailyListeningMs)
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widget = widgets.createWidget(DemoListeningWidgetProvider::class.java, R.layout.widget_daily_listening)
        assertEquals("上次听到 0:05 / 0:17", widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_progress).text.toString())

        service = ReaderHarness.bindPlayerService().get()
        val again = open(audio)
        ReaderHarness.waitFor("the article again") { service.videoPlayer.playbackState == Player.STATE_READY }
        assertEquals(5_000L, service.state.positionMs)
        assertTrue(again.shows("0:05"))
        assertEquals(1, service.state.sentence)
    }

    @Test
    fun aStalledStreamIsReloadedWhereItStoppedAndPlaysOn() {
        signedInService()
        val reader = open(audio)
        ReaderHarness.waitFor("autoplay") { playing }

        reader.jumpIntoAStall(2)
        run(11_000)
        assertEquals(Player.STATE_BUFFERING, service.videoPlayer.playbackState)
        // Twelve seconds without progress: the stream is resolved again and reloaded there.
        // (Well within the 15 s the held connection takes to time out as a player error.)
        run(1_200)
        ReaderHarness.waitFor("playback again", timeoutMs = 5_000) { playing }
        assertEquals(audio.lines[2].startMs.toDouble(), service.videoPlayer.currentPosition.toDouble(), 200.0)
        val at = service.videoPlayer.currentPosition
        run(1_000)
        assertEquals(at + 1_000, service.videoPlayer.currentPosition)
        assertTrue(reader.shows("暂停"))
    }

    @Test
    fun theQueuesNextArticleGetsItsOwnOpenTimeAndRecoveryBudget() {
        val session = StubSignIn.signIn(context)
        val binding = ReaderHarness.bindPlayerService()
        service = binding.get()
        val reader = open(audio, queue = listOf(audio, video))
        ReaderHarness.waitFor("autoplay") { playing }
        // Open times are to the second.
        Thread.sleep(1_000)
        val advancedFrom = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        reader.playToTheEnd(audio)
        ReaderHarness.waitFor("the next article") { service.loadedArticle?.uuid == video.id && playing }
        run(1_500)
        // The last client leaving saves the listening, which goes to the account.
        binding.unbind()
        ReaderHarness.waitFor("its listening on the server") { CloudProgressClient.pull(session, "").changes.any { it.audioUri == video.id } }
        val opened = CloudProgressClient.pull(session, "").changes.single { it.audioUri == video.id }.openTimeUtc
        assertTrue("opened $opened, advanced from $advancedFrom", opened >= advancedFrom)

        // Stalls on the way through it are each recovered, as in an article opened by itself.
        for (sentence in 1..3) {
            reader.jumpIntoAStall(sentence)
            run(12_200)
            ReaderHarness.waitFor("playback again at sentence ${sentence + 1}", timeoutMs = 5_000) { playing }
        }
    }

    @Test
    fun theSameArticleLoadedAgainWithItsLinesSplitOtherwisePlaysByTheNewLines() {
        signedInService()
        open(audio)
        ReaderHarness.waitFor("autoplay") { playing }

        // As the reader hands the article over again once 长句拆分 has cut its first line in two.
        val loaded = service.loadedArticle!!
        val first = loaded.subtitles[0]
        val pieces = listOf(
            first.copy(origin = "Every morning I walk", endMs = 1_599L),
            first.copy(index = 1, origin = "through the old park.", startMs = 1_600L),
        )
        service.load(loaded.copy(subtitles = pieces + loaded.subtitles.drop(1).map { it.copy(index = it.index + 1) }), service.loadedMedia!!, autoPlay = true)
        service.seekSentence(3)
        ReaderHarness.waitFor("sentence 4 playing") { playing && service.state.sentence == 3 }
        assertEquals(audio.lines[2].startMs, service.videoPlayer.currentPosition)
    }
}
