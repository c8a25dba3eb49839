/*
 * Speaks a trimmed text aloud in Simplified Chinese again and again through Android's
 * TextToSpeech, reporting each finished pass. start builds a new engine, and its init callback
 * sets up the engine and queues the first pass. Each onDone is posted to the main looper, where it
 * counts a pass and then either queues a 180 ms silence plus the next pass or finishes. start,
 * cancel and finish share a generation counter, so late callbacks from a replaced or stopped
 * engine return without effect.
 */
package com.ralrerel.demo.player

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

class TranslationRepeatSpeaker(
    context: Context
) {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var engine: TextToSpeech? = null
    /**
     * Every start, cancel and finish increments this counter; callbacks compare it with the value
     * captured at start.
     */
    private var generation = 0
    var isSpeaking = false
        private set
    var completedRepeats = 0
        private set

    fun start(
        text: String,
        repeatCount: Int,
        onProgress: (Int) -> Unit,
        onComplete: () -> Unit,
        onError: () -> Unit
    ): Boolean {
        val clean = text.trim()
        // A repeatCount of 0 means repeat until cancelled; negative counts are rejected.
        if (clean.isBlank() || repeatCount < 0) return false
        // Cancelling first shuts down any previous engine and makes its pending callbacks stale.
        cancel()
        val activeGeneration = ++generation
        isSpeaking = true
        completedRepeats = 0
        // lateinit lets the init lambda refer to the engine it belongs to.
        lateinit var created: TextToSpeech
        created = TextToSpeech(app) { status ->
            if (activeGeneration != generation) {
                // A newer start or a cancel happened before init completed, so only this engine is
                // released.
                created.shutdown()
                return@TextToSpeech
            }
            if (status != TextToSpeech.SUCCESS) {
                finish(created, activeGeneration)
                onError()
                return@TextToSpeech
            }
            engine = created
            created.language = Locale.SIMPLIFIED_CHINESE
            created.setSpeechRate(1.0f)
            created.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            created.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit

                override fun onDone(utteranceId: String?) {
                    // The silence between passes is no pass.
                    if (utteranceId?.startsWith("translation-gap-") == true) return
                    // Counting runs on the main looper, after the generation and engine checks.
                    main.post {
                        // 新加载的译文会替换当前本地引擎；旧引擎晚回调不能再改进度或启动下一遍。
                        if (activeGeneration != generation || engine !== created) {
                            return@post
                        }
                        completedRepeats += 1
                        onProgress(completedRepeats)
                        // With repeatCount 3, passes 1 and 2 queue another pass; after pass 3 the
                        // count is 3, which is not below 3, so it finishes.
                        if (repeatCount == 0 || completedRepeats < repeatCount) {
                            // The gap's ID starts with translation-gap-, so onDone ignores it and
                            // it is never counted as a pass.
                            created.playSilentUtterance(
                                180L,
                                TextToSpeech.QUEUE_ADD,
                                "translation-gap-$completedRepeats"
                            )
                            speakOnce(created, clean, activeGeneration)
                        } else {
                            finish(created, activeGeneration)
                            onComplete()
                        }
                    }
                }

                @Deprecated("Deprecated in Android")
                override fun onError(utteranceId: String?) {
                    main.post {
                        if (activeGeneration != generation) {
                            return@post
                        }
                        finish(created, activeGeneration)
                        onError()
                    }
                }

                // The overload with an error code handles errors the same way.
                override fun onError(utteranceId: String?, errorCode: Int) {
                    onError(utteranceId)
                }
            })
            speakOnce(created, clean, activeGeneration)
        }
        // Assigned before init completes so that cancel can shut this engine down early.
        engine = created
        return true
    }

    fun cancel() {
        generation += 1
        isSpeaking = false
        completedRepeats = 0
        engine?.stop()
        engine?.shutdown()
        engine = null
    }

    private fun speakOnce(target: TextToSpeech, text: String, activeGeneration: Int) {
        if (activeGeneration != generation || engine !== target) return
        target.speak(
            text,
            TextToSpeech.QUEUE_ADD,
            Bundle(),
            "translation-$activeGeneration-$completedRepeats"
        )
    }

    private fun finish(target: TextToSpeech, activeGeneration: Int) {
        // Runs at most once per generation; the increment turns any later callback into a no-op.
        if (activeGeneration != generation) return
        generation += 1
        isSpeaking = false
        target.stop()
        target.shutdown()
        // Clears the field only if a newer engine has not already replaced it.
        if (engine === target) {
            engine = null
        }
    }
}
