package com.ralrerel.demo.ui

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrerel.demo.settings.PlaybackSettingsConfig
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
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun Activity.row(title: String): View = views(window.decorView).first { it !is Switch && it.contentDescription == title }
    private fun Activity.switch(title: String): Switch = views(window.decorView).filterIsInstance<Switch>().first { it.contentDescription == title }
    private fun Activity.seek(title: String): SeekBar = views(window.decorView).filterIsInstance<SeekBar>().first { it.contentDescription == title }
    private fun texts(row: View): List<String> = views(row).filterIsInstance<TextView>().map { it.text.toString() }

    private fun Activity.pick(title: String, index: Int) {
        row(title).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun awaitToast(expected: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun listeningRowsStoreWhatListeningReadsAndShowIt() {
        PlaybackSettingsConfig.preferences(context).edit().putBoolean("listening_wired_volume_mode", true).putBoolean("listening_wired_controls", true).commit()
        val screen = Robolectric.buildActivity(ListeningSettingsActivity::class.java).setup().get()

        screen.switch("打开文章后自动播放").performClick()
        screen.row("显示线控切换按钮  VIP").performClick()
        screen.pick("蓝牙字幕", 2)
        screen.pick("查词模式", 1)
        screen.seek("字号").progress = 5

        val stored = PlaybackSettingsConfig.listening(context)
        assertFalse(stored.autoPlay)
        assertFalse(screen.switch("打开文章后自动播放").isChecked)
        assertFalse(stored.wiredControls)
        assertFalse(stored.wiredVolumeMode)
        assertEquals("原文+译文", stored.bluetoothSubtitles)
        assertTrue(texts(screen.row("蓝牙字幕")).contains("原文+译文"))
        assertEquals(PlaybackSettingsConfig.LOOKUP_SINGLE_TAP, stored.lookupGesture)
        assertTrue(texts(screen.row("查词模式")).contains("单击查词 单击句子播放"))
        assertEquals(5, stored.fontSizeStep)
        assertTrue(texts(screen.seek("字号").parent as View).contains("5.0"))
    }

    @Test
    fun sleepTimerSetsAndClearsItsDeadline() {
        val screen = Robolectric.buildActivity(ListeningSettingsActivity::class.java).setup().get()

        screen.pick("定时关闭", 1)
        assertEquals(10, PlaybackSettingsConfig.sleepTimerMinutes(context))
        assertTrue(PlaybackSettingsConfig.preferences(context).getLong("listening_sleep_timer_deadline", 0) > System.currentTimeMillis())
        assertEquals("本次播放将在10分钟后停止", ShadowToast.getTextOfLatestToast())

        screen.pick("定时关闭", 0)
        assertEquals(0L, PlaybackSettingsConfig.preferences(context).getLong("listening_sleep_timer_deadline", -1))
        assertEquals("已关闭定时停止", ShadowToast.getTextOfLatestToast())
        assertTrue(texts(screen.row("定时关闭")).contains("禁用"))
    }

    @Test
    fun desktopSubtitlesWithoutOverlayPermissionStayOffAndAsk() {
        ShadowSettings.setCanDrawOverlays(false)
        val screen = Robolectric.buildActivity(ListeningSettingsActivity::class.java).setup().get()

        screen.switch("显示桌面字幕").performClick()
        idle()

        assertFalse(screen.switch("显示桌面字幕").isChecked)
        assertFalse(PlaybackSettingsConfig.listening(context).desktopSubtitles)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("需要在应用设置中开启悬浮窗权限，是否前往开启权限?", shadowOf(dialog).message.toString())
    }

    @Test
    fun repeatCountRowOpensTheRepeatScreenWhoseChoicesStoreCounts() {
        val listening = Robolectric.buildActivity(ListeningSettingsActivity::class.java).setup().get()
        listening.row("循环次数  VIP").performClick()
        val next = shadowOf(listening).nextStartedActivity
        assertEquals(RepeatSettingsActivity::class.java.name, next.component?.className)

        val screen = Robolectric.buildActivity(RepeatSettingsActivity::class.java, next).setup().get()
        screen.pick("原文循环次数", 3)

        assertEquals(3, PlaybackSettingsConfig.repeat(context).originCount)
        assertTrue(texts(screen.row("原文循环次数")).contains("3次"))
    }

    @Test
    fun pronunciationSpeedSwitchesAndDraggedOrderAreStored() {
        val screen = Robolectric.buildActivity(PronunciationSettingsActivity::class.java).setup().get()
        val sources = PlaybackSettingsConfig.getSpeechSources()

        screen.seek("发音语速").progress = 7
        screen.switch("听筒模式").performClick()
        val list = views(screen.window.decorView).filterIsInstance<RecyclerView>().single()
        val rowHeight = list.getChildAt(0).height.toFloat()
        val handleX = list.getChildAt(2).let { (it as ViewGroup).getChildAt(0).let { handle -> handle.left + handle.width / 2f } }
        val time = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, handleX, rowHeight * 2.5f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, handleX, rowHeight * 0.5f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, handleX, rowHeight * 0.5f, 0))

        val stored = PlaybackSettingsConfig.pronunciation(context)
        assertEquals(8, stored.speedStep)
        assertTrue(stored.earpiece)
        assertEquals(listOf(sources[2], sources[0], sources[1]) + sources.drop(3), stored.sourceOrder)
        assertEquals(sources[2], texts(list.getChildAt(0)).single())
    }

    @Test
    fun testButtonWithoutSessionShowsTheEngineFailure() {
        val screen = Robolectric.buildActivity(PronunciationSettingsActivity::class.java).setup().get()
        screen.row("测试").performClick()
        idle()
        assertEquals("正在连接美式英语在线发音", ShadowToast.getTextOfLatestToast())
        awaitToast("官方在线发音不可用，请检查登录和网络")
    }

    @Test
    fun pronunciationScreenOpensOfflineLibrariesWhoseDownloadShowsItsFailure() {
        val pronunciation = Robolectric.buildActivity(PronunciationSettingsActivity::class.java).setup().get()
        pronunciation.row("下载离线发音库").performClick()
        val next = shadowOf(pronunciation).nextStartedActivity
        val screen = Robolectric.buildActivity(OfflineSpeechLibraryActivity::class.java, next).setup().get()
        assertTrue(texts(screen.row("新版英语（美音）离线发音库")).containsAll(listOf("版本 20200429  大小 167M", "提供常用单词的离线美语发音", "未下载")))

        screen.row("下载新版英语（美音）离线发音库").performClick()
        val deadline = System.currentTimeMillis() + 10_000
        while (texts(screen.row("新版英语（美音）离线发音库状态")).single() != "请先登录后下载离线发音库" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertEquals("请先登录后下载离线发音库", texts(screen.row("新版英语（美音）离线发音库状态")).single())
        assertTrue(texts(screen.row("新版英语（美音）离线发音库")).contains("重试"))
    }
}
