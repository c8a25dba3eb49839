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
import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.data.CloudVocabStore
import com.ralrerel.demo.network.CloudVocabClient
import com.ralrerel.demo.player.DemoMediaPlayerService
import com.ralrerel.demo.reader.LearningReaderWebView
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import com.ralrerel.stub.ArticleEndpoints
import com.ralrerel.stub.StubSignIn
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

    private fun webView(reader: Activity): LearningReaderWebView = views(reader.window.decorView).filterIsInstance<LearningReaderWebView>().single()

    /** The object the view registers as readerBridge: what the page's script calls. */
    private fun page(reader: Activity) = shadowOf(webView(reader)).getJavascriptInterface("readerBridge") as LearningReaderWebView.Bridge

    private fun lastScript(reader: Activity): String = shadowOf(webView(reader)).lastEvaluatedJavascript

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun pick(index: Int) {
        shadowOf(dialog()).clickOnItem(index)
        idle()
    }

    private fun tap(reader: Activity, description: String) {
        views(reader.window.decorView).first { it.contentDescription == description }.performClick()
        idle()
    }

    /** Taps the row [label] of the popup menu the reader shows last. */
    private fun choose(label: String) {
        views(shadowOf(context).latestPopupWindow.contentView).first { it.contentDescription == label }.performClick()
        idle()
    }

    @Test
    fun tapPlaysFromTheSentenceAndLongPressLooksUpAddsToBothWordbooksAndPronounces() {
        LookupMethodConfig.save(context, LookupMethod.INTERNAL)
        PlaybackSettingsConfig.preferences(context).edit().putBoolean(PlaybackSettingsConfig.KEY_AUTO_PRONOUNCE, true).apply()
        val reader = openReader()

        page(reader).wordTap("lake", 2, 6)
        idle()
        assertEquals(2, service.state.sentence)
        assertTrue(service.state.playRequested)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        page(reader).wordLongPress("Every", 0, 0)
        idle()
        assertEquals("every", shadowOf(dialog()).title.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("已加入本地生词本", ShadowToast.getTextOfLatestToast())
        assertTrue("every" in context.getSharedPreferences("local_wordbook", 0).getStringSet("words", emptySet())!!)
        ReaderHarness.waitFor("the word in the cloud wordbook") {
            CloudVocabStore(context).pendingCount() == 0 &&
                CloudVocabClient.sync(session, "", emptyList()).changedItems.any { it.word == "every" }
        }
        val spoken = File(context.cacheDir, "official_speech")
        ReaderHarness.waitFor("the word's audio from the service") {
            spoken.listFiles { file -> file.name.endsWith(".audio") }?.any { it.readBytes().take(4) == "RIFF".toByteArray().toList() } == true
        }
    }

    @Test
    fun singleTapOpensTheExternalDictionaryAndWithoutItFallsBackToTheBuiltInOne() {
        PlaybackSettingsConfig.preferences(context).edit().putString(PlaybackSettingsConfig.KEY_LOOKUP_GESTURE, PlaybackSettingsConfig.LOOKUP_SINGLE_TAP).apply()
        val reader = openReader()
        val dictionary = ComponentName("org.example.dictionary", "org.example.dictionary.Lookup")
        val packages = shadowOf(context.packageManager)
        packages.addActivityIfNotPresent(dictionary)
        packages.addIntentFilterForActivity(dictionary, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(Uri.parse(LookupMethodConfig.externalLookupUri("x")).scheme)
        })
        shadowOf(context).checkActivities(true)

        page(reader).wordTap("cool", 1, 7)
        idle()
        assertEquals(Uri.parse(LookupMethodConfig.externalLookupUri("cool")), shadowOf(reader).nextStartedActivity.data)

        packages.removeActivity(dictionary)
        page(reader).wordTap("cool", 1, 7)
        idle()
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(LookupMethod.INTERNAL, LookupMethodConfig.load(context))
        assertEquals("cool", shadowOf(dialog()).title.toString())
        assertEquals("加入生词本", dialog().getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
    }
}
