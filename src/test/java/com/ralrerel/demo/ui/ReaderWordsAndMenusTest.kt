/*
 * Robolectric tests of the reader's word gestures, the options menu, reading modes, repeat count
 * and SRT export. openReader signs in, binds the player service, opens the first stub article,
 * waits for the service to load it, then calls the bridge's ready(), because Robolectric's WebView
 * runs no script. Page input is simulated by calling the Bridge object registered as
 * "readerBridge". Page output is read back from the shadow WebView's last evaluated script.
 * Controls are found by exact content description in the full view list from views(), and dialogs
 * and popups come from the shadows' latest ones. Most inputs are followed by idling the main
 * looper.
 */
package com.ralrerel.demo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.ralrerel.demo.ReaderHarness
import com.ralrerel.demo.ReaderHarness.shows
import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.data.CloudVocabStore
import com.ralrerel.demo.network.CloudVocabClient
import com.ralrerel.demo.player.DemoMediaPlayerService
import com.ralrerel.demo.player.PlayMode
import com.ralrerel.demo.reader.LearningReaderWebView
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import com.ralrerel.stub.ArticleEndpoints
import com.ralrerel.stub.StubSignIn
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReaderWordsAndMenusTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val article = ArticleEndpoints.articles[0]
    /**
     * Both fields are assigned by openReader, which every test calls first.
     */
    private lateinit var session: AuthSession
    private lateinit var service: DemoMediaPlayerService

    /** The first article open in the reader with the bound service, its page loaded as index.html reports it. */
    private fun openReader(): TingReaderIntensiveActivity {
        session = StubSignIn.signIn(context)
        service = ReaderHarness.bindPlayerService().get()
        val reader = Robolectric.buildActivity(
            TingReaderIntensiveActivity::class.java,
            Intent(context, TingReaderIntensiveActivity::class.java).putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, article.id),
        ).setup().get()
        ReaderHarness.waitFor("the article in the service") { service.loadedArticle?.uuid == article.id }
        page(reader).ready()
        idle()
        return reader
    }

    /**
     * single() throws if the tree holds no LearningReaderWebView or more than one.
     */
    private fun webView(reader: Activity): LearningReaderWebView = views(reader.window.decorView).filterIsInstance<LearningReaderWebView>().single()

    /** The object the view registers as readerBridge: what the page's script calls. */
    private fun page(reader: Activity) = shadowOf(webView(reader)).getJavascriptInterface("readerBridge") as LearningReaderWebView.Bridge

    /**
     * The shadow keeps only the most recent script, so each assertion must follow its action
     * directly.
     */
    private fun lastScript(reader: Activity): String = shadowOf(webView(reader)).lastEvaluatedJavascript

    /**
     * Builds a depth-first, pre-order list of the view and all its descendants. It is rebuilt on
     * every call, so it reflects views added since.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun pick(index: Int) {
        shadowOf(dialog()).clickOnItem(index)
        idle()
    }

    /**
     * Matches the content description exactly, unlike findViewsWithText's containment. first
     * throws if nothing matches.
     */
    private fun tap(reader: Activity, description: String) {
        views(reader.window.decorView).first { it.contentDescription == description }.performClick()
        idle()
    }

    /** Opens the reader's menu and taps [items] in it and in each dialog it opens, without idling between. */
    private fun moreMenu(reader: Activity, vararg items: Int) {
        // Each index applies to whichever dialog is latest at that moment. For example, (1, 0, 2)
        // picks item 1 of the menu, item 0 of the dialog it opens, then item 2 of the next.
        // Nothing is idled, even at the end, so only work done synchronously at the taps is
        // visible.
        tap(reader, "更多选项")
        items.forEach { shadowOf(dialog()).clickOnItem(it) }
    }

    /** Taps the row [label] of the popup menu the reader shows last. */
    private fun choose(label: String) {
        // Only the most recently shown popup window is searched.
        views(shadowOf(context).latestPopupWindow.contentView).first { it.contentDescription == label }.performClick()
        idle()
    }

    @Test
    fun tapPlaysFromTheSentenceAndLongPressLooksUpAddsToBothWordbooksAndPronounces() {
        // Built-in lookup and auto-pronounce are set before the reader opens.
        LookupMethodConfig.save(context, LookupMethod.INTERNAL)
        PlaybackSettingsConfig.preferences(context).edit().putBoolean(PlaybackSettingsConfig.KEY_AUTO_PRONOUNCE, true).apply()
        val reader = openReader()

        // With default gestures, a tap seeks to the word's sentence and requests playback, and
        // shows no dialog.
        page(reader).wordTap("lake", 2, 6)
        idle()
        assertEquals(2, service.state.sentence)
        assertTrue(service.state.playRequested)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        page(reader).wordLongPress("Every", 0, 0)
        idle()
        // The dialog title is the word in lower case.
        assertEquals("every", shadowOf(dialog()).title.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The word's audio may come back first (from the cache), with its own toast.
        assertTrue(ShadowToast.showedToast("已加入本地生词本"))
        // The local wordbook is the string set "words" in the "local_wordbook" preferences.
        assertTrue("every" in context.getSharedPreferences("local_wordbook", 0).getStringSet("words", emptySet())!!)
        ReaderHarness.waitFor("the word in the cloud wordbook") {
            CloudVocabStore(context).pendingCount() == 0 &&
                CloudVocabClient.sync(session, "", emptyList()).changedItems.any { it.word == "every" }
        }
        // Auto-pronounce must leave a .audio file under cache/official_speech that starts with the
        // RIFF container header.
        val spoken = File(context.cacheDir, "official_speech")
        ReaderHarness.waitFor("the word's audio from the service") {
            spoken.listFiles { file -> file.name.endsWith(".audio") }?.any { it.readBytes().take(4) == "RIFF".toByteArray().toList() } == true
        }
    }

    @Test
    fun singleTapOpensTheExternalDictionaryAndWithoutItFallsBackToTheBuiltInOne() {
        // Look-up moves to a single tap, so wordTap opens a dictionary instead of seeking.
        PlaybackSettingsConfig.preferences(context).edit().putString(PlaybackSettingsConfig.KEY_LOOKUP_GESTURE, PlaybackSettingsConfig.LOOKUP_SINGLE_TAP).apply()
        val reader = openReader()
        // Registers an activity that answers VIEW intents using the scheme of externalLookupUri,
        // so the external look-up resolves.
        val dictionary = ComponentName("org.example.dictionary", "org.example.dictionary.Lookup")
        val packages = shadowOf(context.packageManager)
        packages.addActivityIfNotPresent(dictionary)
        packages.addIntentFilterForActivity(dictionary, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(Uri.parse(LookupMethodConfig.externalLookupUri("x")).scheme)
        })
        // With checks on, startActivity throws ActivityNotFoundException for an intent nothing
        // resolves. That is what triggers the fallback once the dictionary is removed.
        shadowOf(context).checkActivities(true)

        page(reader).wordTap("cool", 1, 7)
        idle()
        assertEquals(Uri.parse(LookupMethodConfig.externalLookupUri("cool")), shadowOf(reader).nextStartedActivity.data)

        packages.removeActivity(dictionary)
        page(reader).wordTap("cool", 1, 7)
        idle()
        // The neutral button in the fallback dialog switches lookup to INTERNAL and opens the
        // built-in dialog for the same word.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(LookupMethod.INTERNAL, LookupMethodConfig.load(context))
        assertEquals("cool", shadowOf(dialog()).title.toString())
        assertEquals("加入生词本", dialog().getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
    }

    @Test
    fun moreMenuSendsSubtitleModeFontAndThemeToThePageAndKeepsTheTheme() {
        val reader = openReader()
        // Each choice runs at the tap, before any later playback update syncs the page again.
        moreMenu(reader, 0, 1)
        assertEquals("reader.setSubtitleMode(\"original\")", lastScript(reader))

        moreMenu(reader, 1, 0, 2)
        assertEquals("reader.setTextScale(115)", lastScript(reader))
        moreMenu(reader, 1, 1, 2)
        assertEquals("reader.setLineSpacing(1.9)", lastScript(reader))

        // The fifth theme reaches the page as four colours and is persisted as theme_index 4 in
        // "reader_settings".
        moreMenu(reader, 2, 4)
        assertEquals("reader.setTheme(\"#f3e8d2\",\"#493a2b\",\"#e7d4b3\",\"#806b54\")", lastScript(reader))
        assertEquals(4, context.getSharedPreferences("reader_settings", 0).getInt("theme_index", 0))
    }

    @Test
    fun readerModesAndRepeatCountReachTheServiceAndTheScreen() {
        val reader = openReader()
        // After a choice, the mode button's description becomes the chosen label. That is why each
        // later tap uses the previous choice's name.
        tap(reader, "阅读模式")
        choose("单句精听")
        assertEquals(PlayMode.LINE_REPEAT, service.state.mode)
        assertEquals("已按原版句子时间轴循环", ShadowToast.getTextOfLatestToast())

        tap(reader, "单句精听")
        choose("全屏模式")
        assertTrue(reader.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        tap(reader, "全屏模式")
        choose("阅读模式")
        // An exact comparison: going back to reading mode must clear the fullscreen flag and leave
        // only the light navigation bar flag.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, reader.window.decorView.systemUiVisibility)

        tap(reader, PlayMode.LINE_REPEAT.label)
        // The row label embeds the current repeat count. Item 2 sets the count to 3, which the
        // status line then shows as "循环 1/3".
        choose("循环次数 · ${service.state.repeatCount} 次")
        pick(2)
        assertEquals(3, service.state.repeatCount)
        ReaderHarness.waitFor("the repeat count in the status line") { reader.shows("循环 1/3") }
    }

    @Test
    fun srtExportSavesTheTranscriptWhereTheUserChooses() {
        val reader = openReader()
        // No app to save documents with: the copy stays in the app's cache.
        shadowOf(context).checkActivities(true)
        moreMenu(reader, 3)
        assertEquals("已保存在应用缓存：${article.id}.srt", ShadowToast.getTextOfLatestToast())
        val cached = File(context.cacheDir, "${article.id}.srt").readText()

        // Registers a document picker so the second export resolves and starts it for a result.
        val picker = ComponentName("org.example.documents", "org.example.documents.Save")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(picker)
            addIntentFilterForActivity(picker, IntentFilter(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_OPENABLE)
                addDataType("*/*")
            })
        }
        moreMenu(reader, 3)
        // peek leaves the started request in the queue. Its title suggests the file name "<article
        // id>.srt".
        val request = shadowOf(reader).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("${article.id}.srt", request.getStringExtra(Intent.EXTRA_TITLE))

        val chosen = Uri.parse("content://org.example.documents/document/1")
        val saved = ByteArrayOutputStream()
        // Output that the app opens for the chosen URI is collected in saved.
        shadowOf(context.contentResolver).registerOutputStream(chosen, saved)
        // Delivers RESULT_OK with the chosen URI, as the picker would.
        shadowOf(reader).receiveResult(request, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals("SRT 副本已保存", ShadowToast.getTextOfLatestToast())
        assertEquals(cached, saved.toString(Charsets.UTF_8))
        // Cues are separated by one blank line, with one cue per article line, so a trailing blank
        // line would add an extra element. The first cue holds index 1, the range 0 to 3.2 seconds
        // in hh:mm:ss,mmm form, then the origin and the translation.
        val cues = cached.split("\n\n")
        assertEquals(article.lines.size, cues.size)
        assertEquals("1\n00:00:00,000 --> 00:00:03,200\n${article.lines[0].origin}\n${article.lines[0].translation}", cues[0])
    }
}
