/*
 * Runs a sentence-by-sentence follow-read practice screen over the stored article: it shows each
 * sentence and its translation, records the learner through the microphone, and can send the
 * recording for a remote pronunciation score. Control flows from the record button through
 * requestMicrophonePractice, startMicrophonePractice and stopMicrophonePractice into
 * requestOfficialEvaluation. That method's background result comes back on the main-thread handler
 * to showOfficialScore and then to the advance helpers, which move index and call render. The
 * index, recording and evaluating fields are shared state that every button and delayed callback
 * checks before acting, and evaluationGeneration lets late results be dropped. A bound player
 * service feeds the video preview and lets the learner jump back to the original audio at the
 * current sentence, while follow-read settings are reread from PlaybackSettingsConfig at each step
 * instead of being cached.
 */
package com.ralrerel.demo.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.data.ArticleStore
import com.ralrerel.demo.data.LearningStore
import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.network.OfficialVoiceEvaluation
import com.ralrerel.demo.network.OfficialVoiceEvaluationClient
import com.ralrerel.demo.network.OfficialVoiceEvaluationException
import com.ralrerel.demo.player.DemoMediaPlayerService
import com.ralrerel.demo.player.SubtitleSegmenter
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

class FollowReadActivity : Activity() {

    companion object {
        const val EXTRA_SENTENCE_INDEX = "sentence_index"
        /**
         * Request code for the RECORD_AUDIO prompt; onRequestPermissionsResult ignores any other
         * code.
         */
        private const val MICROPHONE_PERMISSION = 402
    }

    private lateinit var article: TingArticle
    /**
     * Position in the segmented article.subtitles list, kept within 0..lastIndex by onCreate and
     * the previous/next buttons.
     */
    private var index = 0

    private lateinit var counter: TextView
    private lateinit var sentence: TextView
    private lateinit var translation: TextView
    private lateinit var result: TextView
    private lateinit var recordButton: Button
    private lateinit var modeButton: TextView
    private lateinit var videoPreview: PlayerView
    /**
     * Nullable so updateVideoVisibility can return without acting until buildPage has created the
     * container.
     */
    private var videoPreviewContainer: FrameLayout? = null
    /**
     * Main-looper handler that runs every delayed step (tone release, auto-stop, auto-advance,
     * auto-start) and receives evaluation results, so all view updates happen on the UI thread;
     * onDestroy clears it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One daemon worker, so evaluations run one at a time off the main thread and do not keep the
     * process alive; onDestroy shuts it down.
     */
    private val evaluationExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "official-voice-evaluation").apply { isDaemon = true }
    }
    private var continuousMode = false
    private var recording = false
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordingStartedAt = 0L
    /**
     * Measured with elapsedRealtime, so it is unaffected by wall-clock changes; the retry click
     * reuses it.
     */
    private var lastRecordedDurationMs = 0L
    /**
     * Player for replaying the learner's own recording; any previous instance is released before a
     * new one is created.
     */
    private var recordingPlayback: MediaPlayer? = null
    private var playerService: DemoMediaPlayerService? = null
    /**
     * Holds what bindService returned, so onStop only unbinds a binding that was actually made.
     */
    private var playerBound = false
    /**
     * True while a score request is outstanding; it blocks recording, sentence changes and the
     * delayed advance and auto-start steps.
     */
    private var evaluating = false
    // Bumped for every new evaluation so that stale results are ignored.
    private var evaluationGeneration = 0L

    /**
     * When the service connects, its video player is attached to the preview and visibility is
     * recomputed, because only now is the loaded media known.
     */
    private val playerConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            playerService = (service as? DemoMediaPlayerService.PlayerBinder)?.service()
            videoPreview.player = playerService?.videoPlayer
            updateVideoVisibility()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            videoPreview.player = null
            playerService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val original = ArticleStore.load(this)
        if (original == null) {
            Toast.makeText(this, "请先打开一篇原版文章", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Depending on the listening setting, long subtitles may be split into shorter sentences;
        // index and every later lookup refer to this transformed list.
        article = SubtitleSegmenter.transform(
            original,
            PlaybackSettingsConfig.listening(this).splitLongSentences
        )
        // A missing extra gives 0, and an out-of-range one is clamped; for example, 50 with 20
        // subtitles becomes 19.
        index = intent.getIntExtra(EXTRA_SENTENCE_INDEX, 0).coerceIn(0, article.subtitles.lastIndex)
        window.statusBarColor = Color.WHITE
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(buildPage())
        // render writes into views that buildPage assigns, so it must come after
        // setContentView(buildPage()).
        render()
        // The help dialog appears only the first time, tracked by a private preference flag.
        val preferences = getSharedPreferences("follow_read_help", MODE_PRIVATE)
        if (!preferences.getBoolean("seen", false)) {
            showHelp()
            preferences.edit().putBoolean("seen", true).apply()
        }
        scheduleAutoStart()
    }

    /**
     * Builds the whole view tree in code and, as side effects, assigns the lateinit view fields;
     * it must run before render or updateTextVisibility touch them.
     */
    private fun buildPage(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xFFFAF9F5.toInt())

        addView(LinearLayout(this@FollowReadActivity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(5), dp(10), dp(5))
            addView(label("‹", 34f).apply {
                gravity = Gravity.CENTER
                contentDescription = "返回"
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(dp(44), dp(54)))
            addView(label("跟读原文", 18f, Typeface.BOLD).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(0, dp(54), 1f))
            // The toggle only flips continuousMode and its label; the flag is read later by
            // advanceContinuous after a score.
            addView(label("连续：关", 12f).apply {
                gravity = Gravity.CENTER
                setOnClickListener {
                    continuousMode = !continuousMode
                    text = if (continuousMode) "连续：开" else "连续：关"
                    Toast.makeText(
                        this@FollowReadActivity,
                        if (continuousMode) "完成评分后将自动进入下一句" else "已切换为单句练习",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }.also { modeButton = it }, LinearLayout.LayoutParams(dp(82), dp(54)))
        })

        videoPreview = PlayerView(this@FollowReadActivity).apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setBackgroundColor(Color.BLACK)
        }
        // The container is one focusable accessibility item and blocks focus to the player view
        // inside it.
        videoPreviewContainer = FrameLayout(this@FollowReadActivity).apply {
            contentDescription = "跟读视频预览"
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            isFocusable = true
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            addView(videoPreview, FrameLayout.LayoutParams(-1, -1))
        }
        addView(videoPreviewContainer, LinearLayout.LayoutParams(-1, dp(190)))
        // The service is not bound yet, so loadedMedia is null; null != false is true, and the
        // preview shows unless the hideVideo setting is on.
        updateVideoVisibility()

        // The scroll area takes all remaining height through weight 1.
        addView(ScrollView(this@FollowReadActivity).apply {
            addView(LinearLayout(this@FollowReadActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(24), dp(28), dp(24), dp(28))
                addView(label("", 13f).apply {
                    counter = this
                    gravity = Gravity.CENTER
                    setTextColor(0xFF777D78.toInt())
                })
                addView(label("", 24f, Typeface.BOLD).apply {
                    sentence = this
                    gravity = Gravity.CENTER
                    setPadding(0, dp(28), 0, dp(12))
                })
                addView(label("", 15f).apply {
                    translation = this
                    gravity = Gravity.CENTER
                    setTextColor(0xFF7C827D.toInt())
                })
                addView(Button(this@FollowReadActivity).apply {
                    text = "返回精听播放原音"
                    isAllCaps = false
                    setOnClickListener { playOriginalAndReturn() }
                }, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(30) })
                addView(Button(this@FollowReadActivity).apply {
                    text = "● 使用麦克风跟读"
                    textSize = 17f
                    isAllCaps = false
                    setTextColor(Color.WHITE)
                    setBackgroundColor(0xFF536DFE.toInt())
                    setOnClickListener {
                        // Taps are ignored while a score is pending; otherwise the same button
                        // starts or stops recording.
                        if (evaluating) return@setOnClickListener
                        if (recording) stopMicrophonePractice() else requestMicrophonePractice()
                    }
                    recordButton = this
                }, LinearLayout.LayoutParams(dp(190), dp(62)).apply { topMargin = dp(18) })
                addView(label("仅在主动授权后录音；自动打分会把本次录音发送到官方语音评分服务", 13f).apply {
                    result = this
                    gravity = Gravity.CENTER
                    setTextColor(0xFF777D78.toInt())
                    setPadding(0, dp(18), 0, dp(20))
                })
                addView(LinearLayout(this@FollowReadActivity).apply {
                    gravity = Gravity.CENTER
                    addView(Button(this@FollowReadActivity).apply {
                        text = "上一句"
                        isAllCaps = false
                        setOnClickListener {
                            // Sentence changes are refused during recording or evaluation, so
                            // index cannot move under an active recording or a pending score, and
                            // the coerce calls hold it at the first and last sentence.
                            if (!recording && !evaluating) {
                                index = (index - 1).coerceAtLeast(0); render()
                            }
                        }
                    }, LinearLayout.LayoutParams(0, dp(50), 1f))
                    addView(Button(this@FollowReadActivity).apply {
                        text = "下一句"
                        isAllCaps = false
                        setOnClickListener {
                            if (!recording && !evaluating) {
                                index = (index + 1).coerceAtMost(article.subtitles.lastIndex); render()
                            }
                        }
                    }, LinearLayout.LayoutParams(0, dp(50), 1f))
                }, LinearLayout.LayoutParams(-1, -2))
            })
        }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /**
     * With permission already granted, recording starts at once; otherwise the system prompt's
     * answer arrives in onRequestPermissionsResult.
     */
    private fun requestMicrophonePractice() {
        if (
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startMicrophonePractice()
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                MICROPHONE_PERMISSION
            )
        }
    }

    /**
     * Jumps the bound player to the current sentence only when the service has this same article
     * loaded, compared by uuid, then plays and closes this screen.
     */
    private fun playOriginalAndReturn() {
        val service = playerService
        if (service == null) {
            result.text = "原音播放器正在连接，请稍后再试"
            result.contentDescription = "跟读状态：原音播放器连接中"
            result.setTextColor(0xFF777D78.toInt())
            return
        }
        if (service.loadedArticle?.uuid != article.uuid) {
            result.text = "当前原音尚未载入，请返回精听页重试"
            result.contentDescription = "跟读状态：当前原音尚未载入"
            result.setTextColor(0xFFC62828.toInt())
            return
        }
        service.seekSentence(index)
        service.play()
        finish()
    }

    private fun startMicrophonePractice() {
        if (recording || evaluating) return
        val followReadSettings = PlaybackSettingsConfig.followRead(this)
        // The same cache file name is reused, so each recording overwrites the previous one.
        val file = File(cacheDir, "follow-read-latest.m4a")
        // API 31 and later use the Context constructor; older versions use the deprecated
        // no-argument one.
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(this)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        try {
            if (followReadSettings.ding) {
                // A 120 ms beep at volume 70; the generator is released 160 ms later, after the
                // tone has ended.
                ToneGenerator(AudioManager.STREAM_MUSIC, 70).let { tone ->
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
                    handler.postDelayed({ tone.release() }, 160)
                }
            }
            // With noise reduction on, the VOICE_RECOGNITION source is used instead of the raw
            // microphone.
            next.setAudioSource(
                if (followReadSettings.noiseReduction) {
                    MediaRecorder.AudioSource.VOICE_RECOGNITION
                } else {
                    MediaRecorder.AudioSource.MIC
                }
            )
            // MediaRecorder needs source, format, encoder, output file, prepare and then start in
            // this order; a failure at any step lands in the catch below.
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioEncodingBitRate(96_000)
            next.setAudioSamplingRate(44_100)
            next.setOutputFile(file.absolutePath)
            next.prepare()
            next.start()
            // State is committed only after start succeeds, so a failed start leaves recording
            // false.
            recorder = next
            recordingFile = file
            recordingStartedAt = SystemClock.elapsedRealtime()
            recording = true
            updateTextVisibility(true)
            recordButton.text = "■ 完成录音"
            val subtitle = article.subtitles[index]
            // Example: a 2,400 ms subtitle at 150 percent gives 3,600 ms. A 300 ms subtitle is
            // first raised to 1,000, giving 1,500. A 20,000 ms subtitle at 100 percent is capped
            // at 15,000.
            val maxDuration = ((subtitle.endMs - subtitle.startMs).coerceAtLeast(1_000L) *
                followReadSettings.durationPercent / 100).coerceIn(1_500L, 15_000L)
            result.text = "正在本机录音…最长 ${maxDuration / 1000.0} 秒；点击按钮可提前完成"
            // The user may already have stopped by hand, or started another recording, so the
            // auto-stop checks that this recording is still the one running.
            handler.postDelayed({
                if (recording && recorder === next && !isFinishing) stopMicrophonePractice()
            }, maxDuration)
        } catch (error: Exception) {
            // Only the recorder and the partial file are cleaned up; the flags were never set, so
            // the learner can simply tap again.
            next.release()
            file.delete()
            result.text = "无法启动本地录音：${error.javaClass.simpleName}"
        }
    }

    private fun stopMicrophonePractice() {
        if (!recording) return
        // The duration is taken before any state is cleared, so it covers only the recording that
        // just ended.
        lastRecordedDurationMs = SystemClock.elapsedRealtime() - recordingStartedAt
        val followReadSettings = PlaybackSettingsConfig.followRead(this)
        val activeRecorder = recorder
        // The flags are cleared before stop(), so the screen leaves the recording state even if
        // stop throws.
        recording = false
        recorder = null
        updateTextVisibility(false)
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stopped almost at once; the catch treats that as too short and deletes
            // the file.
            activeRecorder?.stop()
            activeRecorder?.release()
            recordButton.text = "● 再录一次"
            // With auto-scoring on, the recording is uploaded; otherwise it is optionally
            // replayed, with nothing to do after playback.
            if (followReadSettings.autoScore) {
                requestOfficialEvaluation(lastRecordedDurationMs)
            } else {
                result.text = "本地录音完成 · 自动打分已关闭"
                if (followReadSettings.autoReplay) {
                    replayRecording {}
                }
            }
        } catch (error: RuntimeException) {
            activeRecorder?.release()
            recordingFile?.delete()
            recordButton.text = "● 再录一次"
            result.text = "录音过短，请再试一次"
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != MICROPHONE_PERMISSION) return
        // firstOrNull treats an empty result array, as with a cancelled prompt, as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startMicrophonePractice()
        } else {
            result.text = "未获得麦克风权限；仍可使用下方模拟评分"
        }
    }

    /**
     * Resets every per-sentence view and clears evaluating. It must run after index changes.
     */
    private fun render() {
        val item = article.subtitles[index]
        counter.text = "${index + 1} / ${article.subtitles.size}"
        sentence.text = item.origin
        translation.text = item.translation
        updateTextVisibility(false)
        recordButton.text = "● 使用麦克风跟读"
        result.text = "仅在主动授权后录音；自动打分会把本次录音发送到官方语音评分服务"
        result.contentDescription = "跟读状态：等待录音"
        result.setTextColor(0xFF777D78.toInt())
        result.isClickable = false
        result.setOnClickListener(null)
        evaluating = false
    }

    /**
     * Applies only in continuous mode. On the last sentence it appends a completion note;
     * otherwise, after 700 ms, it moves on unless the screen is finishing or busy by then, and it
     * leaves starting the next recording to the learner.
     */
    private fun advanceContinuous() {
        if (!continuousMode) return
        if (index >= article.subtitles.lastIndex) {
            result.append("\n连续练习已完成全部句子")
            return
        }
        handler.postDelayed({
            if (isFinishing || recording || evaluating) return@postDelayed
            index++
            render()
            result.text = "连续跟读：已自动进入第 ${index + 1} 句；请选择录音或模拟评分"
        }, 700)
    }

    /**
     * A threshold above zero enables score-based advancing. With threshold 85, a score of 90
     * advances even when continuous mode is off, while 70 falls back to advanceContinuous; a
     * threshold of 0 always falls back.
     */
    private fun advanceAfterScore(score: Int) {
        val threshold = PlaybackSettingsConfig.followRead(this).scoreThreshold
        if (threshold > 0 && score >= threshold) {
            advanceSentence("评分已达 $score 分，自动进入下一句")
        } else {
            advanceContinuous()
        }
    }

    /**
     * The same 700 ms delayed step as advanceContinuous, but it shows the given message and then
     * lets scheduleAutoStart begin the next recording.
     */
    private fun advanceSentence(message: String) {
        if (index >= article.subtitles.lastIndex) {
            result.append("\n已完成全部句子")
            return
        }
        handler.postDelayed({
            if (isFinishing || recording || evaluating) return@postDelayed
            index++
            render()
            result.text = message
            scheduleAutoStart()
        }, 700)
    }

    private fun requestOfficialEvaluation(recordedDurationMs: Long) {
        // The file is checked again here because the retry click can call this later, after the
        // file may have been deleted.
        val file = recordingFile
        if (file == null || !file.isFile) {
            result.text = "录音文件无效，请重新录音"
            return
        }
        // The sentence and settings are captured on the main thread, so a later change of index
        // does not alter what is scored.
        val subtitle = article.subtitles[index]
        val followReadSettings = PlaybackSettingsConfig.followRead(this)
        val generation = ++evaluationGeneration
        evaluating = true
        recordButton.text = "正在评分…"
        result.text = "正在上传至官方语音评分服务…（录音 ${recordedDurationMs / 1000.0} 秒）"
        result.contentDescription = "跟读状态：官方评分中"
        result.isClickable = false
        result.setOnClickListener(null)

        // On the worker thread, a missing login session becomes an
        // OfficialVoiceEvaluationException carrying a user-facing message, and runCatching
        // captures it along with any other failure.
        evaluationExecutor.execute {
            val evaluation = runCatching {
                val session = AuthStore(applicationContext).load()
                if (session == null) {
                    throw OfficialVoiceEvaluationException("请先登录后使用官方语音评分")
                }
                OfficialVoiceEvaluationClient.evaluate(
                    session,
                    file,
                    subtitle.origin,
                    followReadSettings.accent
                )
            }
            handler.post {
                // The result is dropped if the screen is closing or if a newer request or
                // onDestroy has bumped the generation since this one started.
                if (isFinishing || generation != evaluationGeneration) return@post
                evaluating = false
                recordButton.text = "● 再录一次"
                evaluation.onSuccess { score ->
                    Log.i(
                        "OfficialVoiceEvaluation",
                        "state=scored score=${score.score} words=${score.words.size}"
                    )
                    showOfficialScore(score)
                    // The score is stored before advancing. With autoReplay on, the advance waits
                    // until the recording has finished playing back.
                    LearningStore(this).recordFollowRead(score.score)
                    val continueNextSentence = { advanceAfterScore(score.score) }
                    if (followReadSettings.autoReplay) {
                        replayRecording(continueNextSentence)
                    } else {
                        continueNextSentence()
                    }
                }.onFailure { error ->
                    val message = (error as? OfficialVoiceEvaluationException)?.message
                        ?: "官方语音评分失败，请检查网络后重试"
                    result.text = message
                    result.contentDescription = "跟读状态：官方评分失败"
                    result.setTextColor(0xFFC62828.toInt())
                    result.append("\n点击此处重试当前录音")
                    // The failure text becomes a retry button that resends the same recording
                    // file.
                    result.isClickable = true
                    result.setOnClickListener { requestOfficialEvaluation(lastRecordedDurationMs) }
                }
            }
        }
    }

    /**
     * Shows the overall and sub-scores with a colour chosen by colorMode and the 80-point line.
     * For example, 85 is green in mode 0 and blue in mode 1, and 79 is red or amber.
     */
    private fun showOfficialScore(evaluation: OfficialVoiceEvaluation) {
        val followReadSettings = PlaybackSettingsConfig.followRead(this)
        // Only "en-GB" is labelled British; every other accent value is shown as American.
        val accent = if (followReadSettings.accent == "en-GB") "英音" else "美音"
        result.text = "官方评分 ${evaluation.score} · $accent\n" +
            "流利度 ${evaluation.fluency}  发音 ${evaluation.pronunciation}  完整度 ${evaluation.alignment}"
        result.contentDescription = "跟读状态：官方评分 ${evaluation.score} 分"
        result.isClickable = false
        result.setOnClickListener(null)
        result.setTextColor(
            if (followReadSettings.colorMode == 1 && evaluation.score >= 80) {
                0xFF3867D6.toInt()
            } else if (followReadSettings.colorMode == 1) {
                0xFFC49A00.toInt()
            } else if (evaluation.score >= 80) {
                0xFF2E7D32.toInt()
            } else {
                0xFFC62828.toInt()
            }
        )
        // Without per-word results, the sentence keeps its plain text.
        if (evaluation.words.isNotEmpty()) {
            sentence.text = coloredSentence(evaluation, followReadSettings.colorMode)
        }
    }

    /**
     * Colours each scored word by searching the lowercased sentence from a moving cursor, so
     * repeated words colour successive occurrences. In "The cat saw the dog", the first "the"
     * matches 0..3, and the second, searched from 3, matches 12..15. A word not found after the
     * cursor falls back to the first match anywhere, and one not found at all is skipped.
     */
    private fun coloredSentence(
        evaluation: OfficialVoiceEvaluation,
        colorMode: Int
    ): CharSequence {
        val source = article.subtitles[index].origin
        val spannable = SpannableStringBuilder(source)
        val lower = source.lowercase(Locale.ROOT)
        var cursor = 0
        evaluation.words.forEach { word ->
            val token = word.word.trim().lowercase(Locale.ROOT)
            if (token.isBlank()) return@forEach
            var start = lower.indexOf(token, cursor)
            if (start < 0) start = lower.indexOf(token)
            if (start < 0) return@forEach
            val end = (start + token.length).coerceAtMost(source.length)
            // Three bands per word: 80 and above, 60 to 79, and below 60, each with a colour from
            // the palette selected by colorMode.
            val color = if (colorMode == 1 && word.score >= 80) {
                0xFF3867D6.toInt()
            } else if (colorMode == 1 && word.score >= 60) {
                0xFF777D78.toInt()
            } else if (colorMode == 1) {
                0xFFC49A00.toInt()
            } else if (word.score >= 80) {
                0xFF2E7D32.toInt()
            } else if (word.score >= 60) {
                0xFF777D78.toInt()
            } else {
                0xFFC62828.toInt()
            }
            spannable.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            cursor = end
        }
        return spannable
    }

    /**
     * The original sentence becomes INVISIBLE, keeping its space, either always by setting or only
     * while recording. The translation becomes GONE, collapsing its space.
     */
    private fun updateTextVisibility(recordingNow: Boolean) {
        val followReadSettings = PlaybackSettingsConfig.followRead(this)
        sentence.visibility = if (followReadSettings.hideOrigin ||
            (recordingNow && followReadSettings.hideWhileRecording)
        ) View.INVISIBLE else View.VISIBLE
        translation.visibility = if (followReadSettings.hideTranslation) View.GONE else View.VISIBLE
    }

    /**
     * The preview shows unless the setting hides it or the service reports non-video media; with
     * no service or nothing loaded, the != false test treats the media as video. The height is
     * also set to 0 so the layout collapses.
     */
    private fun updateVideoVisibility() {
        val container = videoPreviewContainer ?: return
        val show = !PlaybackSettingsConfig.followRead(this).hideVideo &&
            playerService?.loadedMedia?.isVideo != false
        container.visibility = if (show) View.VISIBLE else View.GONE
        container.layoutParams = container.layoutParams?.apply {
            height = if (show) dp(190) else 0
        }
    }

    /**
     * The callback runs exactly once on each path: at once when the file is missing or playback
     * cannot start, or on completion after the player releases itself.
     */
    private fun replayRecording(onFinished: () -> Unit) {
        val file = recordingFile
        if (file == null || !file.isFile) {
            onFinished()
            return
        }
        recordingPlayback?.release()
        recordingPlayback = runCatching {
            MediaPlayer().apply {
                setDataSource(file.absolutePath)
                setOnCompletionListener {
                    it.release()
                    // The field is cleared only if it still points at this player, so a newer
                    // replay is not lost.
                    if (recordingPlayback == it) recordingPlayback = null
                    onFinished()
                }
                prepare()
                start()
            }
        }.getOrNull()
        if (recordingPlayback == null) onFinished()
    }

    /**
     * Starts recording automatically only when the setting is on, nothing is in progress and
     * permission is already granted, because it never prompts. The delay is echoSeconds seconds,
     * for example 2 gives 2,000 ms, and the busy checks are repeated when it fires.
     */
    private fun scheduleAutoStart() {
        val followReadSettings = PlaybackSettingsConfig.followRead(this)
        if (!followReadSettings.autoStart || recording || evaluating) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            result.append("\n自动开始将在授予麦克风权限后生效")
            return
        }
        handler.postDelayed({
            if (!isFinishing && !recording && !evaluating) startMicrophonePractice()
        }, followReadSettings.echoSeconds * 1_000L)
    }

    private fun showHelp(): AlertDialog = AlertDialog.Builder(this)
        .setTitle("跟读说明")
        .setMessage(
            "绿色代表发音准确，红色代表仍需练习。右上角可切换连续跟读。只有主动点击麦克风按钮" +
                "并通过系统授权后才录音；开启自动打分时，本次录音会发送到每日英语听力官方语音评分服务。"
        )
        .setPositiveButton("我知道了", null)
        .show()

    /**
     * Binding in onStart and unbinding in onStop ties the service connection to the time the
     * screen is visible.
     */
    override fun onStart() {
        super.onStart()
        playerBound = bindService(
            Intent(this, DemoMediaPlayerService::class.java),
            playerConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Rereads the hideVideo setting and the service's media each time the screen returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        updateVideoVisibility()
    }

    override fun onStop() {
        // The preview is detached before unbinding, so it keeps no reference to the service's
        // player.
        videoPreview.player = null
        if (playerBound) unbindService(playerConnection)
        playerBound = false
        playerService = null
        super.onStop()
    }

    private fun label(value: String, size: Float, style: Int = Typeface.NORMAL): TextView =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(0xFF252A26.toInt())
            typeface = Typeface.create(Typeface.DEFAULT, style)
            gravity = Gravity.CENTER_VERTICAL
        }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(10) is 27.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // Pending delayed steps are removed first, so none runs against a destroyed screen.
        handler.removeCallbacksAndMessages(null)
        if (recording) {
            try {
                recorder?.stop()
            } catch (error: RuntimeException) {
                recordingFile?.delete()
            }
        }
        recorder?.release()
        recorder = null
        recordingPlayback?.release()
        recordingPlayback = null
        // Bumping the generation discards any evaluation result still on its way, and shutdownNow
        // tries to interrupt the worker.
        evaluationGeneration++
        evaluationExecutor.shutdownNow()
        super.onDestroy()
    }
}
