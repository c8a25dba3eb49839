/*
 * Shows the current sentence of a TingArticle's subtitles in a floating window drawn over other
 * apps, with playback buttons, vertical dragging, a lock mode and appearance settings. The owner
 * calls sync with each PlaybackState; sync attaches the window when needed and redraws text or the
 * play glyph only when they change. Button taps are passed to the constructor callbacks, while
 * size, colour, position, translation and lock state are read from and written to shared
 * preferences, so they persist across windows. Lock state drives both the window flags and the
 * touch handling, and a main-thread Runnable hides the controls after a timeout.
 */
package com.ralrerel.demo.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.abs

import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.settings.PlaybackSettingsConfig

/**
 * onLockChanged fires after locking, after a real unlock, and when a window attaches while already
 * locked.
 */
internal class DesktopSubtitleOverlay(
    context: Context,
    private val onPrevious: () -> Unit,
    private val onToggle: () -> Unit,
    private val onNext: () -> Unit,
    private val onClosed: () -> Unit,
    private val onLockChanged: () -> Unit,
) {
    private val appContext = context.applicationContext
    /**
     * The key "listening_desktop_subtitles" in this store is set to false here whenever the
     * overlay must turn itself off, so the next sync does not reattach it.
     */
    private val prefs = PlaybackSettingsConfig.preferences(appContext)
    private val windowManager = appContext.getSystemService(WindowManager::class.java)
    /**
     * All view and window changes run on the main thread, so the hide timer posts to the main
     * looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val root = FrameLayout(appContext)
    private val container = LinearLayout(appContext)
    private val topBar = LinearLayout(appContext)
    private val subtitle = TextView(appContext)
    private val divider = View(appContext)
    private val controls = LinearLayout(appContext)
    private val settings = LinearLayout(appContext)
    /**
     * These are assigned in buildView, which init runs, so sync and updateLockState can use them
     * safely.
     */
    private lateinit var play: TextView
    private lateinit var lock: TextView
    private lateinit var translation: TextView
    /**
     * Non-null only while the window is attached; dismiss clears it and ensureShown rebuilds it.
     */
    private var params: WindowManager.LayoutParams? = null
    private var attached = false
    private var controlsVisible = true
    private var playing = false
    /**
     * Remembers whether the settings row was open when the controls were hidden, so showControls
     * can reopen it.
     */
    private var settingsVisible = false
    /**
     * Starts at -1 so the first valid sentence index always differs and forces the first render.
     */
    private var sentence = -1
    private var origin = ""
    private var translated = ""
    private var startY = 0
    private var downRawX = 0f
    private var downRawY = 0f
    private var moved = false
    /**
     * A single Runnable instance, so removeCallbacks can cancel any pending hide before a new one
     * is posted.
     */
    private val hideChrome = Runnable { hideControls() }

    /**
     * Read from preferences on every access, so a lock set elsewhere in the same store takes
     * effect at once.
     */
    val isLocked: Boolean get() = prefs.getBoolean("desktop_subtitle_locked", false)

    init { buildView() }

    fun sync(article: TingArticle?, state: PlaybackState) {
        if (!PlaybackSettingsConfig.listening(appContext).desktopSubtitles || article == null) {
            // A locked overlay is unlocked silently before it goes, so the lock does not outlive
            // the feature being switched off.
            if (isLocked) unlock(showToast = false)
            dismiss()
            return
        }
        if (!Settings.canDrawOverlays(appContext)) {
            prefs.edit().putBoolean("listening_desktop_subtitles", false).apply()
            dismiss()
            return
        }
        // A negative or out-of-range index returns early and leaves any shown window with its
        // previous sentence.
        val item = article.subtitles.getOrNull(state.sentence) ?: return
        ensureShown()
        // Text is compared as well as the index, so edited subtitles for the same sentence still
        // redraw.
        if (sentence != state.sentence || origin != item.origin || translated != item.translation) {
            sentence = state.sentence
            origin = item.origin
            translated = item.translation
            renderSubtitle()
        }
        if (playing != state.playRequested) {
            playing = state.playRequested
            play.text = if (playing) "Ⅱ" else "▶"
            play.contentDescription = if (playing) "暂停" else "播放"
        }
    }

    /**
     * Does nothing when unlocked, so onLockChanged and the toast follow only a real change.
     */
    fun unlock(showToast: Boolean = true) {
        if (!isLocked) return
        prefs.edit().putBoolean("desktop_subtitle_locked", false).apply()
        updateLockState()
        showControls()
        if (showToast) Toast.makeText(appContext, "桌面字幕已解锁", Toast.LENGTH_SHORT).show()
        onLockChanged()
    }

    fun dismiss() {
        // The pending hide is cancelled even when detached; a failed removeView is ignored and the
        // state is reset anyway.
        handler.removeCallbacks(hideChrome)
        if (!attached) return
        runCatching { windowManager.removeView(root) }
        attached = false
        params = null
    }

    private fun ensureShown() {
        if (attached) return
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            touchableFlags(),
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP
            x = 0
            // Restores the saved offset, clamped so at least 150 dp stays on screen. Example:
            // height 2400 px at density 3 gives a maximum of 2400 - 450 = 1950, so a stored 2000
            // becomes 1950.
            y = prefs.getInt("desktop_subtitle_y", 600)
                .coerceIn(0, screenHeight() - dp(150))
            // From Android 12 on, touches pass through a not-touchable overlay to other apps only
            // when its opacity is at most 0.8 by default, so a locked window uses 0.8.
            alpha = if (isLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                0.8f
            } else {
                1.0f
            }
        }
        runCatching {
            windowManager.addView(root, params)
            // attached is set only after addView succeeds; on failure the feature preference is
            // turned off and a toast is shown.
            attached = true
            showControls(initial = true)
            if (isLocked) onLockChanged()
        }.onFailure {
            attached = false
            params = null
            prefs.edit().putBoolean("listening_desktop_subtitles", false).apply()
            Toast.makeText(appContext, "显示桌面字幕发生错误", Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun buildView() {
        // Builds the view tree once: root holds container, which stacks topBar, subtitle, divider,
        // controls and settings.
        root.setPadding(dp(14), 0, dp(14), 0)
        root.contentDescription = "桌面字幕"
        root.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        container.orientation = LinearLayout.VERTICAL
        root.addView(container, FrameLayout.LayoutParams(-1, -2))

        topBar.orientation = LinearLayout.HORIZONTAL
        topBar.gravity = Gravity.CENTER_VERTICAL
        topBar.setPadding(dp(12), 0, dp(10), 0)
        topBar.background = rounded(0xFF292B2F.toInt(), 5f)
        val title = textButton("◉ 每日英语听力", "桌面字幕标题", 15f).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF9B9B9B.toInt())
            isClickable = false
        }
        topBar.addView(title, LinearLayout.LayoutParams(0, dp(34), 1f))
        topBar.addView(textButton("×", "关闭桌面字幕", 30f).apply {
            setOnClickListener {
                // The feature preference is cleared before dismissing so a later sync does not
                // bring the window back.
                prefs.edit().putBoolean("listening_desktop_subtitles", false).apply()
                dismiss(); onClosed()
            }
        }, LinearLayout.LayoutParams(dp(46), dp(34)))
        container.addView(topBar, match(dp(34)))

        subtitle.textSize = fontSizes()[fontIndex()]
        subtitle.setTextColor(colorValues()[colorIndex()])
        subtitle.gravity = Gravity.CENTER
        subtitle.minLines = 2
        subtitle.setLineSpacing(0f, 1.2f)
        subtitle.setPadding(dp(16), dp(8), dp(16), dp(8))
        subtitle.setShadowLayer(3.5f, 0f, 1f, Color.BLACK)
        subtitle.contentDescription = "桌面字幕内容"
        subtitle.isClickable = true
        // The clickable subtitle would consume touches before root does, so it routes them to the
        // same drag handler.
        subtitle.setOnTouchListener(::handleMove)
        container.addView(subtitle, matchWrap().apply { leftMargin = dp(16); rightMargin = dp(16) })

        divider.setBackgroundColor(0xFF575757.toInt())
        container.addView(divider, match(1).apply { leftMargin = dp(14); rightMargin = dp(14) })

        controls.orientation = LinearLayout.HORIZONTAL
        controls.gravity = Gravity.CENTER
        controls.setPadding(dp(7), 0, dp(7), 0)
        lock = control("▣", "锁定桌面字幕") {
            // Locking makes the window not touchable and hides the controls; only an outside call
            // to unlock restores them.
            prefs.edit().putBoolean("desktop_subtitle_locked", true).apply()
            updateLockState(); hideControls()
            Toast.makeText(appContext, "桌面字幕已锁定，点击通知栏解锁", Toast.LENGTH_SHORT).show()
            onLockChanged()
        }
        controls.addView(lock, weightedControl())
        controls.addView(control("|◀", "上一句", onPrevious), weightedControl())
        play = control("▶", "播放", onToggle)
        controls.addView(play, weightedControl())
        controls.addView(control("▶|", "下一句", onNext), weightedControl())
        // showControls reapplies the settings row visibility and restarts the hide timer.
        controls.addView(control("⚙", "桌面字幕设置") { settingsVisible = !settingsVisible; settings.visibility = if (settingsVisible) View.VISIBLE else View.GONE; showControls() }, weightedControl())
        container.addView(controls, match(dp(46)))

        settings.orientation = LinearLayout.HORIZONTAL
        settings.gravity = Gravity.CENTER_VERTICAL
        settings.setPadding(dp(16), 0, dp(16), 0)
        settings.visibility = View.GONE
        // The saved colour preference is an index into colorValues, so the array order decides
        // what each stored value means.
        colorValues().forEachIndexed { index, colorValue ->
            settings.addView(textButton("●", "字幕颜色${index + 1}", 27f).apply {
                setTextColor(colorValue)
                // Outline the white swatch so it stays visible
                setShadowLayer(if (index == 0) 2f else 0f, 0f, 0f, Color.BLACK)
                setOnClickListener { prefs.edit().putInt("desktop_subtitle_color", index).apply(); subtitle.setTextColor(colorValue); showControls() }
            }, LinearLayout.LayoutParams(dp(40), dp(46)))
        }
        // This weighted spacer pushes the font and translation buttons to the right edge.
        settings.addView(View(appContext), LinearLayout.LayoutParams(0, 1, 1f))
        settings.addView(textButton("A+", "增大字幕字号", 18f).apply { setOnClickListener { changeFont(1) } }, LinearLayout.LayoutParams(dp(50), dp(46)))
        settings.addView(textButton("A-", "减小字幕字号", 18f).apply { setOnClickListener { changeFont(-1) } }, LinearLayout.LayoutParams(dp(50), dp(46)))
        translation = textButton("Aa", "显示译文", 17f).apply {
            setOnClickListener {
                val visible = !showTranslation
                prefs.edit().putBoolean("desktop_subtitle_translation", visible).apply()
                renderSubtitle(); updateTranslationControl(); showControls()
            }
        }
        settings.addView(translation, LinearLayout.LayoutParams(dp(54), dp(46)))
        container.addView(settings, match(dp(46)))
        updateTranslationControl()
        root.setOnTouchListener(::handleMove)
    }

    // Drags the overlay vertically; a tap without movement toggles the controls
    private fun handleMove(view: View, event: MotionEvent): Boolean {
        // Returning false while locked lets the touch go unhandled; the window is also flagged not
        // touchable then.
        if (isLocked) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                handler.removeCallbacks(hideChrome)
                // Offsets use raw screen coordinates because the window moves during the drag,
                // which would shift view-relative ones.
                startY = params?.y ?: 0
                downRawX = event.rawX; downRawY = event.rawY; moved = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = (event.rawY - downRawY).toInt()
                // More than 8 dp on either axis counts as a drag, and once set it stays set until
                // the next ACTION_DOWN; only y is applied.
                moved = moved || abs(event.rawX - downRawX) > dp(8) || abs(dy) > dp(8)
                if (moved) {
                    params?.let {
                        it.y = (startY + dy).coerceIn(0, screenHeight() - dp(150))
                        runCatching { windowManager.updateViewLayout(root, it) }
                    }
                }
                return true
            }
            // A cancel without movement toggles nothing. A finished drag, or a cancel while the
            // controls show, restarts the 3 s hide, since ACTION_DOWN cancelled it.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (moved) {
                    // The final position is saved only at the end of a drag, not on every move.
                    params?.let { prefs.edit().putInt("desktop_subtitle_y", it.y).apply() }
                    scheduleHide()
                } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                    if (controlsVisible) hideControls() else showControls()
                } else if (controlsVisible) {
                    scheduleHide()
                }
                // Reports the gesture as a click for accessibility services.
                view.performClick()
                return true
            }
            else -> return false
        }
    }

    private fun showControls(initial: Boolean = false) {
        if (isLocked) return
        controlsVisible = true
        container.background = rounded(0xB3000000.toInt(), 5f)
        topBar.visibility = View.VISIBLE; divider.visibility = View.VISIBLE; controls.visibility = View.VISIBLE
        settings.visibility = if (settingsVisible) View.VISIBLE else View.GONE
        handler.removeCallbacks(hideChrome)
        // The first showing after attach stays 4 s; later ones stay 3 s.
        handler.postDelayed(hideChrome, if (initial) 4000L else 3000L)
    }

    private fun hideControls() {
        // Captured before everything is set to GONE, so an open settings row reopens next time.
        controlsVisible = false; settingsVisible = settings.visibility == View.VISIBLE
        container.background = null
        topBar.visibility = View.GONE; divider.visibility = View.GONE; controls.visibility = View.GONE; settings.visibility = View.GONE
        handler.removeCallbacks(hideChrome)
    }

    private fun scheduleHide() { handler.removeCallbacks(hideChrome); handler.postDelayed(hideChrome, 3000L) }

    private fun updateLockState() {
        // updateLockState only changes params while attached; when detached, ensureShown reads the
        // lock through touchableFlags later.
        lock.text = if (isLocked) "□" else "▣"
        lock.contentDescription = if (isLocked) "解锁桌面字幕" else "锁定桌面字幕"
        params?.let {
            it.flags = touchableFlags()
            it.alpha = if (isLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 0.8f else 1.0f
            if (attached) runCatching { windowManager.updateViewLayout(root, it) }
        }
    }

    private fun renderSubtitle() {
        // The translation goes on a second line only when enabled and not blank; otherwise just
        // the original shows.
        subtitle.text = if (showTranslation && translated.isNotBlank()) "$origin\n$translated" else origin
        subtitle.contentDescription = subtitle.text
    }

    private fun updateTranslationControl() {
        // The button is dimmed while translations are hidden.
        translation.alpha = if (showTranslation) 1.0f else 0.55f
        translation.contentDescription = if (showTranslation) "隐藏译文" else "显示译文"
    }

    private fun changeFont(delta: Int) {
        // The index is clamped to the table. Example: the default index 1 (16) plus A+ gives 2
        // (18); A+ at index 4 (22) stays 4.
        val next = (fontIndex() + delta).coerceIn(fontSizes().indices)
        prefs.edit().putInt("desktop_subtitle_font", next).apply()
        subtitle.textSize = fontSizes()[next]; showControls()
    }

    // A locked overlay lets touches pass through to the apps below
    private fun touchableFlags(): Int =
        (if (isLocked) WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else 0) or
            /**
             * NOT_FOCUSABLE leaves key input with the app below, and NOT_TOUCH_MODAL lets touches
             * outside the window reach other windows.
             */
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL

    private fun textButton(value: String, label: String, sizeSp: Float): TextView = TextView(appContext).apply {
        text = value; textSize = sizeSp; setTextColor(Color.WHITE); gravity = Gravity.CENTER
        contentDescription = label; isClickable = true; isFocusable = true; background = null
    }

    private fun control(value: String, label: String, action: () -> Unit): TextView =
        textButton(value, label, 23f).apply {
            // Each control tap restarts the hide timer, except while locked, when showControls
            // returns early.
            setOnClickListener { action(); showControls() }
        }

    private fun weightedControl(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, dp(46), 1f)

    private fun updateLayout() { params?.let { if (attached) runCatching { windowManager.updateViewLayout(root, it) } } }
    private val showTranslation: Boolean get() = prefs.getBoolean("desktop_subtitle_translation", false)
    /**
     * A stored index outside the table is clamped to the nearest end.
     */
    private fun colorIndex(): Int = prefs.getInt("desktop_subtitle_color", 0).coerceIn(colorValues().indices)
    private fun fontIndex(): Int = prefs.getInt("desktop_subtitle_font", 1).coerceIn(fontSizes().indices)
    private fun colorValues(): IntArray = intArrayOf(Color.WHITE, Color.BLACK, 0xFF4B63FF.toInt(), 0xFFFFD8E3.toInt(), 0xFFFFD25A.toInt())
    private fun fontSizes(): FloatArray = floatArrayOf(
        14f,
        16f,
        18f,
        20f,
        22f,
    )
    private fun screenHeight(): Int = appContext.resources.displayMetrics.heightPixels
    /**
     * Truncates toward zero: dp(150) at density 2.75 is 412.5, giving 412 px.
     */
    private fun dp(value: Int): Int = (value * appContext.resources.displayMetrics.density).toInt()
    private fun rounded(color: Int, radius: Float): GradientDrawable = GradientDrawable().apply {
        // The radius is given in dp and scaled to pixels here.
        setColor(color); cornerRadius = radius * appContext.resources.displayMetrics.density
    }
    private fun match(height: Int) = LinearLayout.LayoutParams(-1, height)
    private fun matchWrap() = LinearLayout.LayoutParams(-1, -2)
}
