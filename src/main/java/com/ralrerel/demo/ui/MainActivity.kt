package com.ralrerel.demo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.ralrerel.demo.data.ArticleStore
import com.ralrerel.demo.data.CloudSyncCoordinator
import com.ralrerel.demo.data.CloudSyncSnapshot
import com.ralrerel.demo.data.LearningStore

/**
 * The bottom-tab shell: the active tabs of [BottomTabConfig] in their order, the selected one
 * remembered, and each tab's way into the screens that nothing else starts.
 */
class MainActivity : Activity() {
    private lateinit var content: FrameLayout
    private lateinit var bar: LinearLayout
    private var tabs: List<BottomTabId> = emptyList()
    private var selected: BottomTabId? = null
    private var learnRows: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = 0xFFFFFFFF.toInt()
        window.navigationBarColor = 0xFFFFFFFF.toInt()
        content = FrameLayout(this)
        bar = LinearLayout(this).apply { setBackgroundColor(0xFFFFFFFF.toInt()) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFF4F5F2.toInt())
            addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(View(this@MainActivity).apply { setBackgroundColor(0xFFE1E3DF.toInt()) }, LinearLayout.LayoutParams(-1, 1))
            addView(bar, LinearLayout.LayoutParams(-1, dp(58)))
        })
        CloudSyncCoordinator.scheduleColdStart(this)
    }

    // Read again on every return, so changes made in BottomTabManagerActivity show.
    override fun onResume() {
        super.onResume()
        tabs = BottomTabConfig.load(this).activeTabs
        val saved = BottomTabConfig.selected(this)
        select(if (saved in tabs) saved!! else tabs.first())
    }

    private fun select(tab: BottomTabId) {
        selected = tab
        BottomTabConfig.saveSelected(this, tab)
        bar.removeAllViews()
        for (item in tabs) {
            val color = if (item == tab) 0xFF1B7F5B.toInt() else 0xFF5F6460.toInt()
            bar.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                contentDescription = item.label
                isSelected = item == tab
                setOnClickListener { select(item) }
                addView(ReaderDockIconView(this@MainActivity).apply {
                    setIcon(item.icon)
                    setIconColor(color)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(-1, dp(28)))
                addView(TextView(this@MainActivity).apply {
                    text = item.label
                    textSize = 11.5f
                    gravity = Gravity.CENTER
                    setTextColor(color)
                }, LinearLayout.LayoutParams(-1, -2))
            }, LinearLayout.LayoutParams(0, -1, 1f))
        }
        showPage(tab)
    }

    private fun showPage(tab: BottomTabId) {
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        page.addView(TextView(this).apply {
            text = tab.label
            textSize = 22f
            setTextColor(0xFF202124.toInt())
        }, LinearLayout.LayoutParams(-1, dp(48)))
        when (tab) {
            BottomTabId.HOME -> {
                entry(page, "官网热门推荐") {
                    startActivity(Intent(this, OnlineContentActivity::class.java)
                        .putExtra(OnlineContentActivity.EXTRA_URL, HOME_URL)
                        .putExtra(OnlineContentActivity.EXTRA_TITLE, "官网热门推荐"))
                }
            }
            BottomTabId.LISTEN -> {
                val history = LearningStore(this).history()
                val article = ArticleStore.load(this)
                if (history.isNotEmpty()) {
                    // Each listened article opens the reader with the listed ones as its queue.
                    for (item in history) entry(page, item.title) {
                        startActivity(Intent(this, TingReaderIntensiveActivity::class.java)
                            .putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, item.articleId)
                            .putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_TITLE, item.title)
                            .putStringArrayListExtra(TingReaderIntensiveActivity.EXTRA_QUEUE_IDS, ArrayList(history.map { it.articleId }))
                            .putStringArrayListExtra(TingReaderIntensiveActivity.EXTRA_QUEUE_TITLES, ArrayList(history.map { it.title })))
                    }
                } else if (article != null) {
                    // Without an id the reader opens the stored article.
                    entry(page, article.title) { startActivity(Intent(this, TingReaderIntensiveActivity::class.java)) }
                } else {
                    page.addView(TextView(this).apply {
                        text = "还没有收听的原版文章"
                        textSize = 15f
                        setTextColor(0xFF3F4340.toInt())
                    }, LinearLayout.LayoutParams(-1, -2))
                }
            }
            BottomTabId.LEARN -> {
                val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                page.addView(rows, LinearLayout.LayoutParams(-1, -2))
                learnRows = rows
                showLearning(rows, CloudSyncCoordinator.snapshot(this))
                // The snapshot comes back on the coordinator's thread, to the rows shown by then.
                CloudSyncCoordinator.scheduleLearnCascade(this) { snapshot ->
                    runOnUiThread { if (!isDestroyed) learnRows?.let { showLearning(it, snapshot) } }
                }
            }
            BottomTabId.ACCOUNT -> {
                entry(page, "编辑资料") { startActivityForResult(Intent(this, ProfileEditActivity::class.java), REQUEST_PROFILE) }
                entry(page, "听力设置") { startActivity(Intent(this, ListeningSettingsActivity::class.java)) }
                entry(page, "发音设置") { startActivity(Intent(this, PronunciationSettingsActivity::class.java)) }
                entry(page, "底部Tab栏") { startActivity(Intent(this, BottomTabManagerActivity::class.java)) }
            }
            else -> Unit
        }
        content.removeAllViews()
        content.addView(page, FrameLayout.LayoutParams(-1, -1))
    }

    private fun showLearning(rows: LinearLayout, sync: CloudSyncSnapshot) {
        val learning = LearningStore(this).snapshot()
        val state = when (sync.state) {
            CloudSyncCoordinator.STATE_SYNCING -> "同步中"
            CloudSyncCoordinator.STATE_COMPLETE -> "已同步"
            CloudSyncCoordinator.STATE_CORE_COMPLETE -> "已同步，今日计划未更新"
            CloudSyncCoordinator.STATE_PARTIAL -> "部分同步失败"
            else -> "未同步"
        }
        rows.removeAllViews()
        listOf(
            "今日收听 ${learning.dailyListeningMs / 60_000} / ${LearningStore.DAILY_GOAL_MS / 60_000} 分钟" +
                if (learning.checkedInToday) " · 已打卡" else "",
            "累计收听 ${learning.totalListeningMs / 60_000} 分钟",
            "今日计划 ${sync.planDurationMinutes} 分钟 · ${sync.planChannelCount} 个频道 · ${sync.planCourseCount} 门课程",
            "单词训练 ${learning.completedWordRounds} 轮 · 上次 ${learning.lastWordScore}/${learning.lastWordTotal}",
            "跟读 ${learning.followReadAttempts} 次 · 上次 ${learning.lastFollowReadScore} 分",
            "背诵复习 ${learning.reciteReviews} 次 · 掌握 ${learning.reciteMastered}",
            "云同步：$state",
        ).forEach { line ->
            rows.addView(TextView(this).apply {
                text = line
                textSize = 15f
                setTextColor(0xFF3F4340.toInt())
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
    }

    private fun entry(page: LinearLayout, label: String, open: () -> Unit) {
        page.addView(TextView(this).apply {
            text = label
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), 0, dp(14), 0)
            setTextColor(0xFF202124.toInt())
            setBackgroundColor(0xFFFFFFFF.toInt())
            setOnClickListener { open() }
        }, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(8) })
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val REQUEST_PROFILE = 1

        /** The official site's page of recommended articles; OnlineContentActivity hands an article to the reader. */
        const val HOME_URL = "https://dict.eudic.net/webting/"
    }
}
