// Stand-in for androidx.media3.common.AudioAttributes: holds usage and content type; nothing plays sound with them.
package androidx.media3.common

class AudioAttributes private constructor(val usage: Int, val contentType: Int) {
    class Builder {
        private var usage = C.USAGE_MEDIA
        private var contentType = 0

        fun setUsage(usage: Int) = apply { this.usage = usage }
        fun setContentType(contentType: Int) = apply { this.contentType = contentType }
        fun build() = AudioAttributes(usage, contentType)
    }
}
