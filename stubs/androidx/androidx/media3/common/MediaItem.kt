// Stand-in for androidx.media3.common.MediaItem: holds the URI, MIME type and metadata it is built with.
package androidx.media3.common

class MediaItem private constructor(val uri: String?, val mimeType: String?, val mediaMetadata: MediaMetadata?) {
    class Builder {
        private var uri: String? = null
        private var mimeType: String? = null
        private var mediaMetadata: MediaMetadata? = null

        fun setUri(uri: String?) = apply { this.uri = uri }
        fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { this.mediaMetadata = mediaMetadata }
        fun build() = MediaItem(uri, mimeType, mediaMetadata)
    }
}
