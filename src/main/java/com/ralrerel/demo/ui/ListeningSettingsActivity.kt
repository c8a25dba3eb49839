/*
 * Builds a screen of listening, word-lookup and display settings on top of the inherited settings
 * surface. render rebuilds every row from a fresh PlaybackSettingsConfig.listening snapshot, so
 * the rows show stored values; it runs in onCreate, again in onResume, and after a refused
 * desktop-subtitle request. Row callbacks mostly write preference keys through prefs() with
 * apply(), while the sleep timer goes through PlaybackSettingsConfig.setSleepTimer. The desktop
 * subtitle switch stores true only once overlay permission and, on API 33 and later, notification
 * permission are granted; otherwise it stores false, re-renders and offers to open system
 * settings.
 */
package com.ralrerel.demo.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import com.ralrerel.demo.settings.PlaybackSettingsConfig

class ListeningSettingsActivity : OriginalSettingsSurfaceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installSettingsSurface("听力设置")
        render()
    }

    private fun render() {
        // render runs more than once, so each pass starts by clearing the rows built by the
        // previous pass.
        clearRows()
        val current = PlaybackSettingsConfig.listening(this)
        group("播放设置")
        val sleepMinutes = PlaybackSettingsConfig.sleepTimerMinutes(this)
        // Zero minutes means the timer is off, so 0 shows as 禁用 while 30 shows as 30分钟.
        val sleepLabel = if (sleepMinutes == 0) "禁用" else "${sleepMinutes}分钟"
        val sleepOptions = listOf(0, 10, 20, 30, 60)
        // The callback maps the chosen index back into sleepOptions, so the labels must stay in
        // the same order; picking index 3 stores 30 minutes.
        choiceRow(
            "定时关闭",
            sleepLabel,
            sleepOptions.map { if (it == 0) "禁用" else "${it}分钟" },
            valueColor = 0xFF777777.toInt()
        ) { index, label ->
            PlaybackSettingsConfig.setSleepTimer(this, sleepOptions[index])
            // The label, not the minutes, decides the message: 禁用 confirms the timer is off, and
            // any other label is named as the stop delay.
            Toast.makeText(
                this,
                if (label == "禁用") "已关闭定时停止" else "本次播放将在${label}后停止",
                Toast.LENGTH_SHORT
            ).show()
        }
        actionRow("循环次数  VIP", showArrow = false) {
            startActivity(Intent(this, RepeatSettingsActivity::class.java))
        }
        switchRow("显示线控切换按钮  VIP", current.wiredControls) {
            // Inside the Kotlin apply block the editor is the receiver, so switching wired
            // controls off also writes listening_wired_volume_mode false in the same edit; the
            // final apply() saves both values.
            prefs().edit()
                .putBoolean("listening_wired_controls", it)
                .apply {
                    if (!it) putBoolean("listening_wired_volume_mode", false)
                }
                .apply()
        }
        switchRow("打开文章后自动播放", current.autoPlay) {
            prefs().edit().putBoolean("listening_auto_play", it).apply()
        }
        switchRow("允许和其他应用同时播放", current.allowMixedAudio) {
            prefs().edit().putBoolean("listening_allow_mixed_audio", it).apply()
        }
        switchRow("显示桌面字幕", current.desktopSubtitles) { enabled ->
            if (!enabled) {
                // Switching off needs no permission, so false is stored directly.
                prefs().edit().putBoolean("listening_desktop_subtitles", false).apply()
                return@switchRow
            }
            // Without overlay permission the value is forced to false, and render is posted to
            // body so the switch shows off again once this callback returns.
            if (!Settings.canDrawOverlays(this)) {
                prefs().edit().putBoolean("listening_desktop_subtitles", false).apply()
                body.post { render() }
                AlertDialog.Builder(this)
                    .setMessage("需要在应用设置中开启悬浮窗权限，是否前往开启权限?")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定") { _, _ ->
                        runCatching {
                            // The per-package overlay screen is tried first; if starting it
                            // throws, the general overlay settings screen is opened instead, and a
                            // second failure is ignored.
                            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                        }.onFailure {
                            runCatching { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) }
                        }
                    }
                    .show()
                return@switchRow
            }
            // From API 33, posting notifications needs the runtime POST_NOTIFICATIONS grant;
            // without it the switch is reset the same way and the dialog leads to this app's
            // notification settings.
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                prefs().edit().putBoolean("listening_desktop_subtitles", false).apply()
                body.post { render() }
                AlertDialog.Builder(this)
                    .setTitle("开启通知")
                    .setMessage("该功能需要通知栏权限，请在通知管理中开启")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定") { _, _ ->
                        startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        )
                    }
                    .show()
                return@switchRow
            }
            // Reached only when overlay permission and, where required, notification permission
            // are both granted.
            prefs().edit().putBoolean("listening_desktop_subtitles", true).apply()
        }
        switchRow("通知栏和锁屏界面显示字幕", current.notificationSubtitles) {
            prefs().edit().putBoolean("listening_notification_subtitles", it).apply()
        }
        // The label itself is stored, so listening_bluetooth_subtitles holds one of the three
        // display strings.
        choiceRow("蓝牙字幕", current.bluetoothSubtitles, listOf("原文", "译文", "原文+译文")) { _, label ->
            prefs().edit().putString("listening_bluetooth_subtitles", label).apply()
        }
        switchRow("启用投屏功能", current.castEnabled) {
            prefs().edit().putBoolean("listening_cast", it).apply()
            if (it) Toast.makeText(this, "启用投屏，保持手机与电视在同一WIFI下", Toast.LENGTH_SHORT).show()
        }
        switchRow("长句拆分", current.splitLongSentences, 66, "单句播放和跟读时，拆分长句为较短句子") {
            prefs().edit().putBoolean("listening_split_long_sentences", it).apply()
        }
        switchRow("「纯净阅读」模式下单击播放", current.pureReadClickPlay) {
            prefs().edit().putBoolean("listening_pure_read_click_play", it).apply()
        }
        switchRow("从点击单词的位置开始播放", current.playFromWord) {
            prefs().edit().putBoolean("listening_play_from_word", it).apply()
        }
        switchRow("蓝牙控制器支持", current.bluetoothControl) {
            prefs().edit().putBoolean("listening_bluetooth_control", it).apply()
        }
        switchRow("音量键翻页", current.volumeKeysTurnPage) {
            prefs().edit().putBoolean("listening_volume_keys", it).apply()
        }
        group("查词设置")
        // The stored code decides which label is shown: single_tap_lookup shows the second label
        // and any other value the first; index 0 stores long_press_lookup, index 1 stores
        // single_tap_lookup.
        choiceRow("查词模式", if (current.lookupGesture == "single_tap_lookup") "单击查词 单击句子播放" else "长按查词 单击播放", listOf("长按查词 单击播放", "单击查词 单击句子播放")) { index, _ ->
            prefs().edit().putString("listening_lookup_gesture", if (index == 0) "long_press_lookup" else "single_tap_lookup").apply()
        }
        switchRow("自动发音", current.autoPronounce) { prefs().edit().putBoolean("listening_auto_pronounce", it).apply() }
        switchRow("自动加入生词本", current.autoWordbook) { prefs().edit().putBoolean("listening_auto_wordbook", it).apply() }
        group("显示设置")
        // Font size is stored as a step from 0 to 6 and displayed with .0, so step 4 reads 4.0.
        seekRow("字号", current.fontSizeStep, 0, 6, format = { step -> "${step}.0" }) { prefs().edit().putInt("reader_font_size_step", it).apply() }
        // Brightness is stored under reader_brightness_255 as a level from 0 to 255, so 128 reads
        // 128.0.
        seekRow("屏幕亮度", current.brightness, 0, 255, format = { level -> "$level.0" }) { prefs().edit().putInt("reader_brightness_255", it).apply() }
        actionRow("字体", "系统默认") { Toast.makeText(this, "当前使用系统无衬线字体", Toast.LENGTH_SHORT).show() }
        switchRow("高亮文字居中显示", current.highlightCentered) { prefs().edit().putBoolean("reader_highlight_center", it).apply() }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every return to the screen shows values that changed while it was hidden.
        render()
    }
}
