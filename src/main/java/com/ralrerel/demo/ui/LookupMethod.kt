package com.ralrerel.demo.ui

/** How a looked-up word is shown: in the external dictionary app, or in the built-in gloss dialog. */
enum class LookupMethod {
    EUDIC,
    INTERNAL,
}
