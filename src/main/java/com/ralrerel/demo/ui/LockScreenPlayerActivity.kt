/*
 * Shows a player page above the keyguard, built in code, that binds to DemoMediaPlayerService
 * while started and mirrors its playback. Once connected, a listener forwards each state to the UI
 * thread. There, renderPlayback rebuilds the subtitle rows when the loaded article changes and
 * moves the highlight to the current sentence. Buttons and row taps call back into the service,
 * while a right swipe on the bottom bar asks the system to dismiss the keyguard and closes the
 * page. A handler reschedules the clock every second until onPause removes it.
 */
package com.ralrerel.demo.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.player.DemoMediaPlayerService
import com.ralrerel.demo.player.PlaybackState
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The page is rebuilt from nothing on each create, and its subtitle rows fill only after the
 * service connection delivers an article.
 */
class LockScreenPlayerActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private var service: DemoMediaPlayerService? = null
    /**
     * Holds the result of bindService, so onStop unbinds only when the bind succeeded.
     */
    private var bound = false
    /**
     * Uuid of the article whose rows are shown; it stays empty until the first rebuild.
     */
    private var articleId = ""
    private var showTranslation = true
    /**
     * Index into sentenceViews of the highlighted row, or -1 when none is highlighted.
     */
    private var activeSentence = -1
    /**
     * One pair per subtitle, in order: the original-text view first, then the translation view.
     */
    private var sentenceViews: List<Pair<TextView, TextView>> = emptyList()

    private lateinit var root: FrameLayout
    private lateinit var clock: TextView
    private lateinit var dateApp: TextView
    private lateinit var sentenceScroll: ScrollView
    private lateinit var sentenceList: LinearLayout
    private lateinit var playPause: TextView
    private lateinit var translateToggle: TextView
    private lateinit var unlockHint: TextView
    private var unlockStartX = 0f

    /**
     * These defaults equal style 1; applyStyle overwrites them, and label reads primaryColor when
     * it creates a view.
     */
    private var primaryColor = 0xFF202124.toInt()
    private var secondaryColor = 0x8A746A63.toInt()
    private var activeColor = 0xFF155199.toInt()

    /**
     * Kept as one instance so that onStop can pass the same object to remove; runOnUiThread lets
     * the service report from any thread.
     */
    private val listener: (PlaybackState) -> Unit = { state ->
        runOnUiThread { renderPlayback(state) }
    }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // If the binder is of another type, service stays null and every later service call
            // does nothing.
            service = (binder as? DemoMediaPlayerService.PlayerBinder)?.service()
            service?.observe(listener)
            rebuildSentences(service?.loadedArticle)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            // Losing the service closes the page.
            finishWithoutAnimation()
        }
    }

    private val updateClock = object : Runnable {
        override fun run() {
            val now = Date()
            // Formats 24-hour time without a leading zero, e.g. 9:05.
            clock.text = SimpleDateFormat("H:mm", Locale.getDefault()).format(now)
            dateApp.text = SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(now) + "  ·  每日英语听力"
            // Runs again a second later, so the clock keeps ticking until the callback is removed.
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the activity show over the lock screen and wake the display.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        buildPage()
        applyStyle()
        handler.post(updateClock)
    }

    private fun buildPage() {
        root = FrameLayout(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(20), dp(20), dp(20))
        }

        val header = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        clock = label("", 54f, Typeface.BOLD).apply {
            letterSpacing = 0.01f
            contentDescription = "锁屏时间"
        }
        dateApp = label("", 13f).apply { contentDescription = "锁屏日期与应用" }
        header.addView(clock)
        header.addView(dateApp)
        // -1 is MATCH_PARENT; the header keeps a fixed 105 dp height.
        content.addView(header, LinearLayout.LayoutParams(-1, dp(105)))

        sentenceList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        sentenceScroll = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            contentDescription = "锁屏字幕列表"
            addView(sentenceList)
        }
        // Height 0 with weight 1 gives the list whatever height the header, controls and unlock
        // bar leave.
        content.addView(sentenceScroll, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(28) })

        val controls = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.HORIZONTAL
        }
        controls.addView(control("↶", "后退10秒", {
            // Subtracts 10 s with no clamp here, so at 4,000 ms this passes -6,000 to seek.
            service?.seek((service?.state?.positionMs ?: 0L) - 10_000L)
        }, 20f), controlParams())
        controls.addView(control("|◀", "上一句", { service?.previous() }), controlParams())
        playPause = control("▶", "播放", { service?.toggle() }).also {
            controls.addView(it, controlParams())
        }
        controls.addView(control("▶|", "下一句", { service?.next() }), controlParams())
        translateToggle = control("译", "隐藏译文", {
            showTranslation = !showTranslation
            translateToggle.contentDescription = if (showTranslation) "隐藏译文" else "显示译文"
            // New rows read showTranslation in rebuildSentences, so they follow the current
            // choice.
            sentenceViews.forEach { it.second.visibility = if (showTranslation) View.VISIBLE else View.GONE }
        }).also { controls.addView(it, controlParams()) }
        content.addView(controls, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(22) })

        val unlock = FrameLayout(this).apply {
            contentDescription = "滑动解锁"
            isClickable = true
        }
        unlockHint = label("滑动解锁  ›", 13f).apply {
            gravity = Gravity.CENTER
            contentDescription = "滑动解锁提示"
        }
        unlock.addView(unlockHint, FrameLayout.LayoutParams(-1, -1))
        // Dragging right past 45% of the bar's width unlocks; the hint follows the finger up to 55%.
        unlock.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { unlockStartX = event.rawX; true }
                MotionEvent.ACTION_MOVE -> {
                    // Leftward drags count as 0. With a 1,000 px bar, the hint stops at 550 px.
                    val delta = (event.rawX - unlockStartX).coerceAtLeast(0f)
                    unlockHint.translationX = delta.coerceAtMost(view.width * 0.55f)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Uses the unclamped distance, so on a 1,000 px bar a release 450 px or more
                    // to the right of the press unlocks.
                    val success = (event.rawX - unlockStartX) >= view.width * 0.45f
                    // The hint slides back in both cases, success or not.
                    unlockHint.animate().translationX(0f).setDuration(160).start()
                    if (success) dismissKeyguardAndFinish()
                    true
                }
                MotionEvent.ACTION_CANCEL -> { unlockHint.translationX = 0f; true }
                else -> false
            }
        }
        content.addView(unlock, LinearLayout.LayoutParams(-1, dp(58)).apply { topMargin = dp(18) })
        root.addView(content, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
    }

    private fun applyStyle() {
        // Style 1 uses a flat light background, style 2 a blue gradient with light text, and any
        // other value the default three-colour gradient.
        when (PlaybackSettingsConfig.lockScreen(this).style) {
            1 -> {
                root.setBackgroundColor(0xFFF4F1EC.toInt())
                primaryColor = 0xFF202124.toInt(); secondaryColor = 0x8A746A63.toInt(); activeColor = 0xFF155199.toInt()
            }
            2 -> {
                root.background = GradientDrawable(GradientDrawable.Orientation.BL_TR, intArrayOf(0xFF155199.toInt(), 0xFF122E8A.toInt()))
                primaryColor = 0xFFF5F0EA.toInt(); secondaryColor = 0xCCF5F0EA.toInt(); activeColor = 0xFFFFF5E6.toInt()
            }
            else -> {
                root.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFFD8E5EF.toInt(), 0xFFF1E8DF.toInt(), 0xFFCAD7E5.toInt()))
                primaryColor = 0xFF202124.toInt(); secondaryColor = 0x8A746A63.toInt(); activeColor = 0xFF155199.toInt()
            }
        }
        // Only these three existing views are recoloured here; rows built later take the new
        // colours from label.
        clock.setTextColor(primaryColor)
        dateApp.setTextColor(secondaryColor)
        unlockHint.setTextColor(secondaryColor)
    }

    private fun rebuildSentences(article: TingArticle?) {
        // Because rebuildSentences and renderPlayback call each other, setting articleId before
        // the rebuild ends that recursion: the nested call returns at this check.
        if (article == null || article.uuid == articleId) return
        articleId = article.uuid
        // The old rows go, so no sentence is highlighted until renderPlayback below.
        activeSentence = -1
        sentenceList.removeAllViews()
        sentenceViews = article.subtitles.mapIndexed { index, sub ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                contentDescription = "锁屏字幕 ${index + 1}"
                setPadding(0, 0, dp(8), dp(24))
                isClickable = true
                // Tapping a row seeks to that sentence by its index.
                setOnClickListener { service?.seekSentence(index) }
            }
            val english = label(sub.origin, 18f).apply { setLineSpacing(dp(5).toFloat(), 1f) }
            val chinese = label(sub.translation, 14f).apply {
                setPadding(0, dp(8), 0, 0)
                setLineSpacing(dp(4).toFloat(), 1f)
                visibility = if (showTranslation) View.VISIBLE else View.GONE
            }
            row.addView(english)
            row.addView(chinese)
            sentenceList.addView(row)
            english to chinese
        }
        // A default PlaybackState stands in when no service is bound.
        renderPlayback(service?.state ?: PlaybackState())
    }

    private fun renderPlayback(state: PlaybackState) {
        // Rebuilding first ensures the sentence index is applied to rows of the current article.
        rebuildSentences(service?.loadedArticle)
        playPause.text = if (state.playRequested) "Ⅱ" else "▶"
        playPause.contentDescription = if (state.playRequested) "暂停" else "播放"
        // After a rebuild activeSentence is -1, so any real sentence index gets past this check
        // and is highlighted.
        if (state.sentence == activeSentence) return
        // Dims the previously highlighted row to the secondary colour; getOrNull skips it when the
        // index is -1 or out of range.
        sentenceViews.getOrNull(activeSentence)?.let { (en, zh) ->
            en.setTextColor(secondaryColor); en.setTypeface(Typeface.DEFAULT, Typeface.NORMAL); zh.setTextColor(secondaryColor)
        }
        activeSentence = state.sentence
        sentenceViews.getOrNull(activeSentence)?.let { (en, zh) ->
            en.setTextColor(activeColor); en.setTypeface(Typeface.DEFAULT, Typeface.BOLD); zh.setTextColor(activeColor)
            val view = en.parent as? View
            // The scroll is posted so that it runs after layout has given the row its top offset
            // inside the list.
            if (view != null) sentenceScroll.post { sentenceScroll.smoothScrollTo(0, view.top.coerceAtLeast(0)) }
        }
    }

    private fun dismissKeyguardAndFinish() {
        // Passes no callback, so the page finishes at once without waiting for the user to
        // complete unlocking.
        getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        finishWithoutAnimation()
    }

    private fun finishWithoutAnimation() {
        finish()
        // Called right after finish, this turns off the closing transition.
        overridePendingTransition(0, 0)
    }

    private fun control(text: String, description: String, action: () -> Unit, size: Float = 18f): TextView =
        label(text, size, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            contentDescription = description
            isClickable = true
            isFocusable = true
            setOnClickListener { action() }
        }

    /**
     * Width 0 with weight 1 gives each control an equal share of the row.
     */
    private fun controlParams() = LinearLayout.LayoutParams(0, -1, 1f)

    private fun label(text: String, sp: Float, style: Int = Typeface.NORMAL) = TextView(this).apply {
        this.text = text
        textSize = sp
        typeface = Typeface.create(Typeface.DEFAULT, style)
        setTextColor(primaryColor)
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Truncates toward zero; at density 2.75, 28 dp becomes 77 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callbacks then
        // fill the page.
        bound = bindService(Intent(this, DemoMediaPlayerService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        handler.post(updateClock)
    }

    override fun onPause() {
        handler.removeCallbacks(updateClock)
        super.onPause()
    }

    override fun onStop() {
        // The listener is removed before unbinding, and service is cleared so that no button
        // reaches the service while the page is stopped.
        service?.remove(listener)
        if (bound) unbindService(connection)
        bound = false
        service = null
        super.onStop()
    }

    override fun onDestroy() {
        // Clears every pending post, including the clock tick and queued scrolls.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() = finishWithoutAnimation()
}
