package com.ralrerel.demo.ui

import android.content.Context
import android.net.Uri

/** The stored [LookupMethod] in "demo_shell", and the URI that opens a word in the external dictionary. */
object LookupMethodConfig {
    private const val PREFERENCES = "demo_shell"
    private const val KEY_LOOKUP_METHOD = "lookup_method"

    /**
     * EUDIC until the user switches: nothing else stores EUDIC, and the reader's fallback
     * dialog is what moves a user to INTERNAL. An unknown stored name also gives EUDIC.
     */
    fun load(context: Context): LookupMethod {
        val stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_LOOKUP_METHOD, null)
        return LookupMethod.entries.firstOrNull { it.name == stored } ?: LookupMethod.EUDIC
    }

    fun save(context: Context, method: LookupMethod) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_LOOKUP_METHOD, method.name).apply()
    }

    /**
     * A scheme only the dictionary app handles, so an ACTION_VIEW finds no activity when it is not
     * installed (an https link would open in a browser instead). The word is URI-encoded.
     */
    fun externalLookupUri(word: String): String = "eudic://dict/" + Uri.encode(word)
}
