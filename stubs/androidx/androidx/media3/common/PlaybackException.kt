// Stand-in for androidx.media3.common.PlaybackException: an exception carrying the library's error code.
package androidx.media3.common

class PlaybackException(message: String?, cause: Throwable?, @JvmField val errorCode: Int) : Exception(message, cause)
