// Stand-in for androidx.media3.common.C: only the constants the app reads, with the library's values.
package androidx.media3.common

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_SPEECH = 1
}
