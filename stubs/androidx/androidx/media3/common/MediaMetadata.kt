// Stand-in for androidx.media3.common.MediaMetadata: holds the title and artist it is built with.
package androidx.media3.common

class MediaMetadata private constructor(val title: CharSequence?, val artist: CharSequence?) {
    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null

        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setArtist(artist: CharSequence?) = apply { this.artist = artist }
        fun build() = MediaMetadata(title, artist)
    }
}
