/*
 * Lists 29 icon identifiers with no fields or methods; ordinals follow declaration order, so
 * inserting a constant shifts every later ordinal.
 */
package com.ralrerel.demo.ui

enum class ReaderDockIcon {
    MODE,
    READER,
    MICROPHONE,
    WORD,
    PLAYLIST,
    PREVIOUS,
    PLAY,
    PAUSE,
    NEXT,
    COLLAPSE,
    EXPAND,
    HOME,
    HEADPHONES,
    BOOK,
    ACCOUNT,
    HISTORY,
    DOWNLOAD,
    UPLOAD,
    CLOUD,
    SEARCH,
    SORT,
    FILTER,
    CLOSE,
    CALENDAR,
    BELL,
    BACK,
    CHEVRON_RIGHT,
    CHAT,
    DRAG_HANDLE,
}
