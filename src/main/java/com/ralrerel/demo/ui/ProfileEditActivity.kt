/*
 * Shows an editor for the signed-in account's profile, fetching it in the background and sending
 * back only the fields the user changed. onCreate reads the theme and the stored session, shows a
 * loading card, then starts loadProfile. Fetch and update both run on one worker thread and hand
 * results to the UI thread, which swaps the whole content of root for an error card or the form.
 * The destroyed flag drops results that arrive after teardown, and the saving flag blocks repeat
 * saves. A successful save stores a timestamp in shared preferences, returns RESULT_OK and closes
 * the screen.
 */
package com.ralrerel.demo.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.network.OfficialProfile
import com.ralrerel.demo.network.OfficialProfileApi
import com.ralrerel.demo.network.OfficialProfileException
import com.ralrerel.demo.network.OfficialProfilePatch
import java.util.concurrent.Executors

class ProfileEditActivity : Activity() {
    /**
     * With a single thread, fetch and update run one at a time in the order they were submitted;
     * onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var root: LinearLayout
    private var session: AuthSession? = null
    private var profile: OfficialProfile? = null
    private var saving = false
    /**
     * Set in onDestroy so that results posted back from the worker thread afterwards are ignored
     * instead of touching torn-down views.
     */
    private var destroyed = false
    /**
     * Read by every colour getter below, so it must be set before any view is built; it is
     * computed only once, in onCreate.
     */
    private var dark = false

    /**
     * The hex literals are Long values because they exceed Int range; toInt keeps the same ARGB
     * bits as a negative Int.
     */
    private val background get() = if (dark) 0xFF151816.toInt() else 0xFFFFFFFF.toInt()
    private val surface get() = if (dark) 0xFF222623.toInt() else 0xFFFFFFFF.toInt()
    private val primary get() = if (dark) 0xFFF0F2EF.toInt() else 0xFF222623.toInt()
    private val secondary get() = if (dark) 0xFFAEB5B0.toInt() else 0xFF737A75.toInt()
    private val divider get() = if (dark) 0xFF343A36.toInt() else 0xFFE7E9E5.toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dark = resolveDarkMode()
        session = AuthStore(this).load()
        window.statusBarColor = background
        window.navigationBarColor = background
        // The light-status-bar flag gives dark icons on the light background; 0 clears it in dark
        // mode.
        window.decorView.systemUiVisibility = if (dark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(12), dp(18), dp(28))
            // The qualifier is needed because a bare background inside apply would resolve to the
            // LinearLayout's own drawable property.
            setBackgroundColor(this@ProfileEditActivity.background)
        }
        // fillViewport stretches root to the screen height even when its content is shorter.
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
        renderLoading()
        loadProfile()
    }

    override fun onDestroy() {
        destroyed = true
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun loadProfile() {
        val activeSession = session
        // With no session, or one that may not call the API, no request is made; the retry button
        // repeats this same check.
        if (activeSession == null || !activeSession.canCallOfficialApis()) {
            renderError("官方 Profile 会话待安全同步")
            return
        }
        executor.execute {
            // runCatching captures any exception thrown on the worker thread. Only an
            // OfficialProfileException contributes its message, and other errors get the generic
            // text.
            val loaded = runCatching { OfficialProfileApi.fetch(activeSession) }
            runOnUiThread {
                if (destroyed) return@runOnUiThread
                loaded.onSuccess { value ->
                    profile = value
                    renderForm(value)
                }.onFailure { error ->
                    renderError((error as? OfficialProfileException)?.message ?: "Profile 加载失败，请重试")
                }
            }
        }
    }

    private fun renderLoading() {
        root.removeAllViews()
        root.addView(toolbar("编辑个人资料"))
        root.addView(card("正在读取账号资料", "正在连接每日英语听力 Profile 服务…"))
    }

    private fun renderError(message: String) {
        root.removeAllViews()
        root.addView(toolbar("编辑个人资料"))
        root.addView(card("资料暂不可用", message))
        // renderLoading removes this button at once, so one error screen cannot queue a second
        // fetch.
        root.addView(action("重试") { renderLoading(); loadProfile() }.margin(top = 14))
    }

    /**
     * The value passed in, not the profile field, is the baseline that the save handler compares
     * against.
     */
    private fun renderForm(value: OfficialProfile) {
        root.removeAllViews()
        root.addView(toolbar("编辑个人资料"))
        root.addView(text("账号资料", 18f, primary, bold = true).margin(top = 14, bottom = 10))

        val nickname = EditText(this).apply {
            setText(value.nickname)
            hint = "昵称"
            textSize = 16f
            setTextColor(primary)
            setHintTextColor(secondary)
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            filters = arrayOf(InputFilter.LengthFilter(50))
            setPadding(dp(15), dp(10), dp(15), dp(10))
            background = rounded(surface, 14, divider)
            contentDescription = "昵称"
        }
        root.addView(nickname, match(dp(54)).apply { bottomMargin = dp(12) })

        val introduction = EditText(this).apply {
            setText(value.introduction)
            hint = "自我介绍（最多 200 字）"
            textSize = 15f
            setTextColor(primary)
            setHintTextColor(secondary)
            gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 4
            filters = arrayOf(InputFilter.LengthFilter(200))
            setPadding(dp(15), dp(13), dp(15), dp(13))
            background = rounded(surface, 14, divider)
            contentDescription = "自我介绍"
        }
        root.addView(introduction, match(dp(126)).apply { bottomMargin = dp(12) })

        val showMoment = Switch(this).apply {
            text = "公开我的主页"
            textSize = 16f
            setTextColor(primary)
            // A null showMoment leaves the switch unchecked and disabled, and the patch then never
            // includes it.
            isChecked = value.showMoment == true
            isEnabled = value.showMoment != null
            setPadding(dp(15), dp(8), dp(15), dp(8))
            background = rounded(surface, 14, divider)
            contentDescription = "公开我的主页"
        }
        root.addView(showMoment, match(dp(58)).apply { bottomMargin = dp(8) })

        root.addView(text("昵称、简介和主页可见性会保存到本人账号；这里不提供动态发布、点赞或评论。", 12f, secondary).margin(bottom = 18))
        root.addView(action("保存") {
            // Ignores taps while an update is in flight; the flag is cleared only when its result
            // reaches the UI thread.
            if (saving) return@action
            // Only the nickname is trimmed. A stored nickname of " Amy " with no edits still
            // counts as changed, and in the introduction, added whitespace alone counts as a
            // change.
            val nextNickname = nickname.text.toString().trim()
            val nextIntroduction = introduction.text.toString()
            if (nextNickname.isBlank()) {
                toast("昵称不能为空")
                return@action
            }
            // Only changed fields are filled in; unchanged ones stay null.
            val patch = runCatching {
                // Each field is non-null only when it differs from the loaded value. If
                // construction throws, the handler compares all fields again: when nothing differs
                // it reports no change, otherwise it shows the exception's message.
                OfficialProfilePatch(
                    nickname = nextNickname.takeIf { it != value.nickname },
                    introduction = nextIntroduction.takeIf { it != value.introduction },
                    showMoment = showMoment.isChecked.takeIf { value.showMoment != null && it != value.showMoment },
                )
            }.getOrElse { error ->
                if (
                    nextNickname == value.nickname &&
                    nextIntroduction == value.introduction &&
                    (value.showMoment == null || showMoment.isChecked == value.showMoment)
                ) {
                    toast("资料没有变化")
                } else {
                    toast(error.message ?: "资料格式不正确")
                }
                return@action
            }
            // The form is reached only when session was non-null, and nothing here clears it
            // afterwards.
            val activeSession = session ?: return@action
            save(activeSession, patch)
        })
    }

    private fun save(activeSession: AuthSession, patch: OfficialProfilePatch) {
        // Set on the UI thread before the task is queued, so a second tap that follows at once is
        // already blocked.
        saving = true
        toast("正在保存账号资料…")
        executor.execute {
            val result = runCatching { OfficialProfileApi.update(activeSession, patch) }
            runOnUiThread {
                if (destroyed) return@runOnUiThread
                saving = false
                result.onSuccess { updated ->
                    profile = updated
                    // The timestamp goes into the same preferences file that holds the theme,
                    // under the public key, so other screens can detect that the profile changed.
                    getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                        .putLong(PROFILE_MUTATION_KEY, System.currentTimeMillis()).apply()
                    // Tells the launching screen that the save succeeded before this one finishes.
                    setResult(RESULT_OK)
                    toast("账号资料已保存")
                    finish()
                }.onFailure { error ->
                    toast((error as? OfficialProfileException)?.message ?: "账号资料保存失败，请重试")
                }
            }
        }
    }

    private fun toolbar(title: String): View = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(text("‹", 32f, primary).apply {
            gravity = Gravity.CENTER
            contentDescription = "返回"
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(dp(48), dp(54)))
        addView(text(title, 22f, primary, bold = true), LinearLayout.LayoutParams(0, dp(54), 1f))
    }

    private fun card(title: String, detail: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(20), dp(28), dp(20), dp(28))
        background = rounded(surface, 16, divider)
        addView(text(title, 16f, primary, bold = true))
        addView(text(detail, 12f, secondary).margin(top = 7))
    }

    /**
     * The 48dp full-width params set here are replaced entirely if the caller later applies
     * margin.
     */
    private fun action(title: String, click: () -> Unit): TextView = text(title, 15f, 0xFFFFFFFF.toInt(), bold = true).apply {
        gravity = Gravity.CENTER
        background = rounded(ACCENT, 15)
        contentDescription = title
        setOnClickListener { click() }
        layoutParams = match(dp(48))
    }

    private fun text(value: String, size: Float, color: Int, bold: Boolean = false): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Replaces the view's existing layout params with full-width, wrap-content params whose
     * margins are converted from dp.
     */
    private fun View.margin(top: Int = 0, bottom: Int = 0): View {
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top); bottomMargin = dp(bottom) }
        return this
    }

    /**
     * -1 and -2 are LayoutParams.MATCH_PARENT and WRAP_CONTENT.
     */
    private fun match(height: Int = -2): LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1, height)

    private fun rounded(color: Int, radius: Int, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        // The 1dp outline is drawn only when a stroke colour is passed; action buttons pass none.
        stroke?.let { setStroke(dp(1), it) }
    }

    /**
     * "dark" forces dark, "system" follows the night-mode bits of the current configuration, and a
     * missing or unknown value falls back to light.
     */
    private fun resolveDarkMode(): Boolean = when (
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString("theme_mode", "light")
    ) {
        "dark" -> true
        "system" -> resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES
        else -> false
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    /**
     * Truncates toward zero, so at density 2.75, dp(18) = 49.5 becomes 49 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val PREFERENCES = "demo_shell"
        // Public so that code outside this class can read the save timestamp written in save.
        const val PROFILE_MUTATION_KEY = "official_profile_changed_at"
        // The button colour is the same in both themes, unlike the getters above.
        private const val ACCENT = 0xFF536DFE.toInt()
    }
}
