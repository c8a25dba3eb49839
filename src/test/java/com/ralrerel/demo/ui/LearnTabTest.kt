package com.ralrerel.demo.ui

import android.os.Looper
import android.view.View
import com.ralrerel.demo.ReaderHarness
import com.ralrerel.demo.ReaderHarness.shows
import com.ralrerel.demo.data.CloudProgressStore
import com.ralrerel.demo.data.CloudSyncCoordinator
import com.ralrerel.demo.network.CloudProgressClient
import com.ralrerel.demo.network.ListenDurationChange
import com.ralrerel.stub.ArticleEndpoints
import com.ralrerel.stub.StubSignIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LearnTabTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun learnTabSyncsAndShowsTodaysPlanAndLearningFigures() {
        // The cold-start pull runs once a process, and the sandbox outlives a test class.
        (CloudSyncCoordinator::class.java.getDeclaredField("coldStartScheduled").apply { isAccessible = true }
            .get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
        val session = StubSignIn.signIn(context)
        // Another device listened to one of the two catalogue articles, so one course is left.
        val now = System.currentTimeMillis()
        CloudProgressClient.push(session, "", listOf(ListenDurationChange(
            CloudProgressClient.newChangeUuid(), CloudProgressStore.epochDayOf(now), 600, ArticleEndpoints.articles[0].id,
            "", 600, 0, 0, 1.0, CloudProgressStore.isoUtc(now),
        )))
        BottomTabConfig.saveSelected(context, BottomTabId.LEARN)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Left and come back to while the sync runs: the page shown then gets its end.
        listOf("我听", "我学").forEach { tab ->
            ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, tab, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
        }
        ReaderHarness.waitFor("the completed sync") { activity.shows("云同步：已同步") }
        assertTrue(activity.shows("今日计划 15 分钟 · 1 个频道 · 1 门课程"))
        assertTrue(activity.shows("今日收听 10 / 15 分钟"))
        // Cached: shown again at once when the tab is built anew.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let { assertTrue(it.shows("今日计划 15 分钟 · 1 个频道 · 1 门课程")) }
    }

    @Test
    fun withoutAUsableSessionTheLearnTabStaysIdle() {
        StubSignIn.store(context, StubSignIn.newSession().copy(qynSigningKey = null))
        BottomTabConfig.saveSelected(context, BottomTabId.LEARN)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shows("云同步：未同步"))
        assertTrue(activity.shows("今日计划 15 分钟 · 0 个频道 · 0 门课程"))
    }
}
