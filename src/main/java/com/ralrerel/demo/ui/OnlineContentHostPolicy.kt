/*
 * Accepts a URL only when its scheme is https and its host is one fixed domain or any subdomain of
 * it.
 */
package com.ralrerel.demo.ui

import java.util.Locale

object OnlineContentHostPolicy {
    fun isAllowed(scheme: String?, host: String?): Boolean {
        if (!scheme.equals("https", ignoreCase = true)) return false
        val value = host?.lowercase(Locale.US) ?: return false
        return value == "eudic.net" || value.endsWith(".eudic.net")
    }
}
