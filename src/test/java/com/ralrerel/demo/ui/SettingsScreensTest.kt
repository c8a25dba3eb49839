/*
 * Drives the listening, repeat, pronunciation, offline library and bottom tab settings screens
 * under Robolectric, finding controls by their accessibility labels, then checks what
 * PlaybackSettingsConfig or BottomTabConfig stored and what the rows show. The private helpers
 * walk the window's view tree: row, switch and seek find a view by content description, pick
 * clicks a row and then an item of the dialog it opens, and drag sends raw touch events to a
 * RecyclerView. Work that finishes on other threads is awaited by polling the main looper against
 * a ten-second wall-clock deadline, in shownUntil, awaitToast and one inline loop.
 */
package com.ralrerel.demo.ui

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import com.ralrerel.stub.StubSignIn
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Depth-first, parent before children: a group lists itself and then every descendant, so the
     * first match of a search is the outermost, earliest view in layout order.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /**
     * Switches are left out so that a title shared by a row and its switch resolves to the row;
     * switch() finds the switch itself.
     */
    private fun Activity.row(title: String): View = views(window.decorView).first { it !is Switch && it.contentDescription == title }
    private fun Activity.switch(title: String): Switch = views(window.decorView).filterIsInstance<Switch>().first { it.contentDescription == title }
    private fun Activity.seek(title: String): SeekBar = views(window.decorView).filterIsInstance<SeekBar>().first { it.contentDescription == title }
    /**
     * Every TextView text inside the row, the row included if it is one; tests check with
     * contains, so the order of the labels does not matter.
     */
    private fun texts(row: View): List<String> = views(row).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Clicks the row, which is expected to open a list dialog, then clicks item index (zero-based)
     * of the newest alert dialog.
     */
    private fun Activity.pick(title: String, index: Int) {
        row(title).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
    }

    /** Drags row [from]'s handle (its first child) to row [to], across each row between, as a finger does; a [fast] one is next seen over [to]. */
    private fun drag(list: RecyclerView, from: Int, to: Int, fast: Boolean = false) {
        // Row positions come from the first child's height, so every row is taken to have that
        // height and the list to start at its top; row n is centred at rowHeight * (n + 0.5).
        val rowHeight = list.getChildAt(0).height.toFloat()
        // Touches go to the horizontal centre of the handle, in the list's coordinates.
        val handleX = (list.getChildAt(from) as ViewGroup).getChildAt(0).let { it.left + it.width / 2f }
        val time = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, handleX, rowHeight * (from + 0.5f), 0))
        // A slow drag passes over each row in between, e.g. from 2 to 0 it moves over rows 1 then
        // 0, and from 0 to 2 over 1 then 2; a fast one goes straight to the target row.
        val rows = if (fast) listOf(to) else if (to < from) (from - 1 downTo to) else (from + 1..to)
        rows.forEach { list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, handleX, rowHeight * (it + 0.5f), 0)) }
        // Every move carries the time 50 ms after the down; the up comes 100 ms after it, over the
        // target row.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, handleX, rowHeight * (to + 0.5f), 0))
    }

    /** A session stored on the device that the service has under another key, so it refuses it (401). */
    private fun storeRefusedSession(): AuthSession = StubSignIn.newSession().also {
        // Stored on the device first, so the screens read this session.
        StubSignIn.store(context, it)
        // The registered copy keeps every field but the signing key, which comes from a fresh
        // session, so the service and the device disagree on the key.
        StubSignIn.register(it.copy(qynSigningKey = StubSignIn.newSession().qynSigningKey))
    }

    /** Runs the main looper a task at a time until [shown] gives [expected]; returns every value seen. */
    private fun shownUntil(expected: String, shown: () -> String): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val seen = mutableListOf(shown())
        // Wall-clock time, because the awaited work may run on other threads; sleeping gives them
        // time to post their results.
        val deadline = System.currentTimeMillis() + 10_000
        while (seen.last() != expected && System.currentTimeMillis() < deadline) {
            // One task at a time, so every intermediate value, such as a download percentage, is
            // sampled; with nothing queued it sleeps 10 ms instead.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            seen += shown()
        }
        // Fails with the last value seen when the deadline passed first.
        assertEquals(expected, seen.last())
        return seen
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The same kind of wait as shownUntil, but on the newest toast's text, idling the whole queue
     * every 20 ms; earlier toasts are not kept here, so callers check them with
     * ShadowToast.showedToast.
     */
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
        // Both wired options start on, so the checks below show that one click on the
        // wired-controls row turns both of them off.
        PlaybackSettingsConfig.preferences(context).edit().putBoolean("listening_wired_volume_mode", true).putBoolean("listening_wired_controls", true).commit()
        val screen = Robolectric.buildActivity(ListeningSettingsActivity::class.java).setup().get()

        // A single click must leave auto-play off, so this test expects it to be on by default.
        screen.switch("打开文章后自动播放").performClick()
        screen.row("显示线控切换按钮  VIP").performClick()
        // Item 2 of the Bluetooth subtitle dialog is expected to store and show the
        // original-plus-translation option; item 1 of the lookup dialog is LOOKUP_SINGLE_TAP.
        screen.pick("蓝牙字幕", 2)
        screen.pick("查词模式", 1)
        // Setting progress from code still calls the bar's change listener in Android, which is
        // how the step gets stored; the row shows 5 as 5.0.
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
        // The value label is a sibling of the bar, hence the search in its parent.
        assertTrue(texts(screen.seek("字号").parent as View).contains("5.0"))
    }

    @Test
    fun sleepTimerSetsAndClearsItsDeadline() {
        val screen = Robolectric.buildActivity(ListeningSettingsActivity::class.java).setup().get()

        // Item 1 is expected to mean 10 minutes: it stores the minutes and a deadline later than
        // now, and it shows a toast.
        screen.pick("定时关闭", 1)
        assertEquals(10, PlaybackSettingsConfig.sleepTimerMinutes(context))
        assertTrue(PlaybackSettingsConfig.preferences(context).getLong("listening_sleep_timer_deadline", 0) > System.currentTimeMillis())
        assertEquals("本次播放将在10分钟后停止", ShadowToast.getTextOfLatestToast())

        screen.pick("定时关闭", 0)
        // Item 0 must store a deadline of 0; the -1 default tells a stored 0 apart from a missing
        // key.
        assertEquals(0L, PlaybackSettingsConfig.preferences(context).getLong("listening_sleep_timer_deadline", -1))
        assertEquals("已关闭定时停止", ShadowToast.getTextOfLatestToast())
        assertTrue(texts(screen.row("定时关闭")).contains("禁用"))
    }

    @Test
    fun desktopSubtitlesWithoutOverlayPermissionStayOffAndAsk() {
        // Robolectric reports the overlay permission as not granted, so turning the switch on must
        // be refused.
        ShadowSettings.setCanDrawOverlays(false)
        val screen = Robolectric.buildActivity(ListeningSettingsActivity::class.java).setup().get()

        screen.switch("显示桌面字幕").performClick()
        // Runs whatever the click posted to the main looper before the checks.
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
        // The row starts an activity instead of opening a dialog; Robolectric only records the
        // intent, so the test builds the next screen from it.
        val next = shadowOf(listening).nextStartedActivity
        assertEquals(RepeatSettingsActivity::class.java.name, next.component?.className)

        val screen = Robolectric.buildActivity(RepeatSettingsActivity::class.java, next).setup().get()
        // Item 3 is expected to be a count of 3.
        screen.pick("原文循环次数", 3)

        assertEquals(3, PlaybackSettingsConfig.repeat(context).originCount)
        assertTrue(texts(screen.row("原文循环次数")).contains("3次"))
    }

    @Test
    fun pronunciationSpeedSwitchesAndDraggedOrderAreStored() {
        val screen = Robolectric.buildActivity(PronunciationSettingsActivity::class.java).setup().get()
        // The order the source list starts from, read before the drag changes it.
        val sources = PlaybackSettingsConfig.getSpeechSources()

        // The stored step is expected to be one above the bar's progress: 7 stores 8.
        screen.seek("发音语速").progress = 7
        screen.switch("听筒模式").performClick()
        val list = views(screen.window.decorView).filterIsInstance<RecyclerView>().single()
        // Moving row 2 to the top over rows 1 and 0 puts it first and shifts rows 0 and 1 down,
        // giving s2, s0, s1 and then the rest.
        drag(list, from = 2, to = 0)

        val stored = PlaybackSettingsConfig.pronunciation(context)
        assertEquals(8, stored.speedStep)
        assertTrue(stored.earpiece)
        assertEquals(listOf(sources[2], sources[0], sources[1]) + sources.drop(3), stored.sourceOrder)
        // The list on screen shows the moved source first, so the adapter was told of the move as
        // well as the store.
        assertEquals(sources[2], texts(list.getChildAt(0)).single())
    }

    @Test
    fun testButtonWithoutSessionShowsTheEngineFailure() {
        val screen = Robolectric.buildActivity(PronunciationSettingsActivity::class.java).setup().get()
        // With no session stored, the test click first announces the connection and then fails;
        // the failure arrives later, hence awaitToast.
        screen.row("测试").performClick()
        idle()
        // showedToast finds any toast shown so far, not only the newest.
        assertTrue(ShadowToast.showedToast("正在连接美式英语在线发音"))
        awaitToast("官方在线发音不可用，请检查登录和网络")
    }

    @Test
    fun pronunciationScreenOpensOfflineLibrariesWhoseDownloadShowsItsFailure() {
        val pronunciation = Robolectric.buildActivity(PronunciationSettingsActivity::class.java).setup().get()
        pronunciation.row("下载离线发音库").performClick()
        val next = shadowOf(pronunciation).nextStartedActivity
        val screen = Robolectric.buildActivity(OfflineSpeechLibraryActivity::class.java, next).setup().get()
        // Before any download the US library row lists its version, size, description and a
        // not-downloaded state.
        assertTrue(texts(screen.row("新版英语（美音）离线发音库")).containsAll(listOf("版本 20200429  大小 167M", "提供常用单词的离线美语发音", "未下载")))

        screen.row("下载新版英语（美音）离线发音库").performClick()
        // Polls the status row as shownUntil does, but idles the whole queue every 20 ms; without
        // a session the download ends in a sign-in prompt and the row offers a retry.
        val deadline = System.currentTimeMillis() + 10_000
        while (texts(screen.row("新版英语（美音）离线发音库状态")).single() != "请先登录后下载离线发音库" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertEquals("请先登录后下载离线发音库", texts(screen.row("新版英语（美音）离线发音库状态")).single())
        assertTrue(texts(screen.row("新版英语（美音）离线发音库")).contains("重试"))
    }

    @Test
    fun testButtonPlaysTheFetchedWordThenFromCacheAndShowsARefusal() {
        // Every media source gets default media info, so ShadowMediaPlayer can prepare whatever
        // URL or file the screen plays.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val session = storeRefusedSession()
        val screen = Robolectric.buildActivity(PronunciationSettingsActivity::class.java).setup().get()
        screen.row("测试").performClick()
        // First try: the service refuses the stored session, and the screen reports an expired
        // session.
        awaitToast("会话已过期，请重新登录后使用官方发音")

        // With the device's session registered the service accepts it, and the word is fetched and
        // played.
        StubSignIn.register(session)
        screen.row("测试").performClick()
        idle()
        awaitToast("官方在线发音已开始")

        // The service refuses the session again: the same word still plays, from the cache.
        StubSignIn.register(session.copy(qynSigningKey = StubSignIn.newSession().qynSigningKey))
        screen.row("测试").performClick()
        idle()
        awaitToast("官方在线发音已开始")
    }

    @Test
    fun libraryDownloadRefusedShowsItsMessageAndRetryDownloadsWithProgress() {
        val session = storeRefusedSession()
        val screen = Robolectric.buildActivity(OfflineSpeechLibraryActivity::class.java).setup().get()
        // Reads the status row's single text on each call, for shownUntil to sample.
        val status = { texts(screen.row("新版英语（美音）离线发音库状态")).single() }

        screen.row("下载新版英语（美音）离线发音库").performClick()
        shownUntil("会话已过期，请重新登录后使用官方发音", status)

        StubSignIn.register(session)
        screen.row("重试新版英语（美音）离线发音库").performClick()
        // Every value between the retry and the end is kept, so the check below finds at least one
        // progress text from 1% to 99%.
        val seen = shownUntil("已下载", status)
        assertTrue(seen.toString(), seen.any { Regex("正在下载 ([1-9]|[1-9][0-9])%").matches(it) })
        // Only the US library was downloaded; the British one is still not downloaded.
        assertTrue(texts(screen.row("新版英语（英音）离线发音库")).contains("未下载"))
    }

    @Test
    fun bottomTabsDraggedAndToggledShowInTheShellOnReturn() {
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The tab bar is the third child of the shell's root layout; it is looked up on each call,
        // so labels() reads the bar as it is after the shell returns.
        val bar = { (shell.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(2) as ViewGroup }
        val labels = { (0 until bar().childCount).map { bar().getChildAt(it).contentDescription.toString() } }
        // The fourth tab (the account tab in the default order StartTest checks) is clicked, then
        // the bottom tab bar entry on it.
        bar().getChildAt(3).performClick()
        views(shell.get().window.decorView).filterIsInstance<TextView>().first { it.text == "底部Tab栏" }.performClick()
        val next = shadowOf(shell.get()).nextStartedActivity
        // The shell is paused and stopped, as when another activity covers it, and is restarted
        // below to see that it picks up the change.
        shell.pause().stop()

        val manager = Robolectric.buildActivity(BottomTabManagerActivity::class.java, next).setup()
        val screen = manager.get()
        // Moves row 3 to the top.
        drag(views(screen.window.decorView).filterIsInstance<RecyclerView>().single(), from = 3, to = 0)
        // Each click toggles a tab: the final labels expect word notes shown and listening hidden,
        // while the account click changes nothing, since its checkbox stays checked and disabled.
        screen.row("生词笔记 Tab项").performClick()
        screen.row("我听 Tab项").performClick()
        screen.row("账号 Tab项").performClick()
        val account = views(screen.window.decorView).filterIsInstance<CheckBox>().first { it.contentDescription == "显示账号" }
        assertTrue(account.isChecked && !account.isEnabled)
        manager.pause().stop().destroy()

        shell.restart().resume()
        assertEquals(listOf("账号", "首页", "我学", "生词笔记"), labels())
    }

    @Test
    fun bottomTabFastDragMovesTheRowPastTheRowsBetween() {
        val before = BottomTabConfig.load(context).order
        val screen = Robolectric.buildActivity(BottomTabManagerActivity::class.java).setup().get()

        // A fast drag jumps from row 0 to row 2 in one move, yet the result must match a slow
        // drag: row 0 lands after rows 1 and 2.
        drag(views(screen.window.decorView).filterIsInstance<RecyclerView>().single(), from = 0, to = 2, fast = true)

        assertEquals(listOf(before[1], before[2], before[0]) + before.drop(3), BottomTabConfig.load(context).order)
    }
}
