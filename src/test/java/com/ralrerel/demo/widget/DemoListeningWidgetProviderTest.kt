/*
 * Creates DemoListeningWidgetProvider widgets through Robolectric's AppWidgetManager shadow and
 * reads their rendered TextViews. It checks the fallback title and progress when no article is
 * stored, then the saved article's title and progress. It also checks that only a check-in
 * broadcast addressed to the provider toggles LearningStore's daily check-in and redraws its
 * label.
 */
package com.ralrerel.demo.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.ralrerel.demo.R
import com.ralrerel.demo.data.ArticleStore
import com.ralrerel.demo.data.LearningStore
import com.ralrerel.demo.data.ProgressStore
import com.ralrerel.demo.model.TingArticle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class DemoListeningWidgetProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The shadow creates the widgets and returns the views each one last rendered, which text()
     * searches by id.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    private fun text(id: Int, view: Int): String =
        widgets.getViewFor(id).findViewById<TextView>(view).text.toString()

    @Test
    fun showsStoredArticleAndProgressOrTheFallbacks() {
        // ArticleStore keeps the last article in memory, and the sandbox outlives a test.
        ArticleStore::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, null)
        // No article is stored after the reset, so the widget falls back to fixed texts.
        val empty = widgets.createWidget(DemoListeningWidgetProvider::class.java, R.layout.widget_daily_listening)
        assertEquals("每日英语听力", text(empty, R.id.widget_title))
        assertEquals("打开官网文章后显示原版进度", text(empty, R.id.widget_progress))

        val article = TingArticle("0f8a3c1e-2b4d-4e6f-8a9b-0c1d2e3f4a5b", "Ocean Winds", "BBC", 3_725_000L, emptyList())
        ArticleStore.save(context, article)
        ProgressStore(context).save(article.uuid, 125_000L)

        val id = widgets.createWidget(DemoListeningWidgetProvider::class.java, R.layout.widget_daily_listening)

        assertEquals("Ocean Winds", text(id, R.id.widget_title))
        // Progress of 125_000 ms is 125 s, shown as 2:05; the length of 3_725_000 ms is 3725 s, or
        // 62 min 5 s, shown as 62:05, so minutes past 60 are not folded into hours.
        assertEquals("上次听到 2:05 / 62:05", text(id, R.id.widget_progress))
        // Nothing is checked in yet, so the check-in label offers the action.
        assertEquals("+ 今日本地打卡", text(id, R.id.widget_checkin))
    }

    @Test
    fun explicitCheckInTogglesAndRedrawsWhileOtherSendersAreIgnored() {
        val id = widgets.createWidget(DemoListeningWidgetProvider::class.java, R.layout.widget_daily_listening)

        // Without the provider as its component the action is not taken as a check-in.
        DemoListeningWidgetProvider().onReceive(context, Intent(DemoListeningWidgetActionPolicy.CHECK_IN))
        assertFalse(LearningStore(context).snapshot().checkedInToday)

        // An intent naming the provider is taken as a check-in; idling delivers it, after which
        // the store reads checked in and the widget shows the done label.
        context.sendBroadcast(Intent(context, DemoListeningWidgetProvider::class.java).setAction(DemoListeningWidgetActionPolicy.CHECK_IN))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(LearningStore(context).snapshot().checkedInToday)
        assertEquals("✓ 今日已打卡", text(id, R.id.widget_checkin))

        // A second check-in on the same day turns it back off.
        context.sendBroadcast(Intent(context, DemoListeningWidgetProvider::class.java).setAction(DemoListeningWidgetActionPolicy.CHECK_IN))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("+ 今日本地打卡", text(id, R.id.widget_checkin))
    }
}
