/*
 * Persists the bottom navigation setup in a private SharedPreferences file. It stores the tab
 * order as comma-joined storage ids, the enabled tabs as a string set, and the last selected tab.
 * load drops unknown ids, runs both values through normalizeOrder and normalizeEnabled, and
 * rewrites storage when the normalized form differs, so later reads see canonical data. save
 * applies the same normalization before writing. selected and saveSelected handle the current tab
 * apart from the order and enabled keys.
 */
package com.ralrerel.demo.ui

import android.content.Context

object BottomTabConfig {
    internal const val PREFERENCES = "demo_shell"
    internal const val KEY_ORDER = "bottom_tab_order"
    internal const val KEY_ENABLED = "bottom_tab_enabled"
    internal const val KEY_SELECTED = "bottom_tab_selected"

    val defaultOrder: List<BottomTabId> = listOf(
        BottomTabId.HOME, BottomTabId.LISTEN, BottomTabId.LEARN, BottomTabId.ACCOUNT,
        BottomTabId.AI_CHAT, BottomTabId.WORD_NOTES, BottomTabId.RESOURCES
    )

    val defaultEnabled: Set<BottomTabId> = setOf(
        BottomTabId.HOME, BottomTabId.LISTEN, BottomTabId.LEARN, BottomTabId.ACCOUNT
    )

    fun load(context: Context): BottomTabState {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A missing key or one holding only unknown ids yields an empty list, so normalization
        // falls back to defaultOrder.
        val order = normalizeOrder(
            preferences.getString(KEY_ORDER, null).orEmpty().split(',')
                .mapNotNull(BottomTabId::fromStorageId)
        )
        val enabled = normalizeEnabled(
            if (preferences.contains(KEY_ENABLED)) {
                preferences.getStringSet(KEY_ENABLED, emptySet()).orEmpty()
                    .mapNotNull(BottomTabId::fromStorageId).toSet()
            } else {
                defaultEnabled
            }
        )
        val state = BottomTabState(order, enabled)
        // For example, a stored "learn,home,bogus" becomes LEARN, HOME, LISTEN, ACCOUNT, AI_CHAT,
        // WORD_NOTES, RESOURCES and is written back.
        val normalizedOrder = order.joinToString(",") { it.storageId }
        val normalizedEnabled = enabled.mapTo(LinkedHashSet(), BottomTabId::storageId)
        // Write back only when the stored values differ from the normalized ones
        if (preferences.getString(KEY_ORDER, null) != normalizedOrder ||
            preferences.getStringSet(KEY_ENABLED, emptySet()).orEmpty() != normalizedEnabled
        ) {
            preferences.edit()
                .putString(KEY_ORDER, normalizedOrder)
                .putStringSet(KEY_ENABLED, normalizedEnabled)
                .apply()
        }
        return state
    }

    fun save(context: Context, order: List<BottomTabId>, enabled: Set<BottomTabId>) {
        // Callers may pass duplicates or gaps; normalizing here keeps the same invariants that
        // load produces.
        val normalizedOrder = normalizeOrder(order)
        val normalizedEnabled = normalizeEnabled(enabled)
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(KEY_ORDER, normalizedOrder.joinToString(",") { it.storageId })
            .putStringSet(KEY_ENABLED, normalizedEnabled.mapTo(LinkedHashSet(), BottomTabId::storageId))
            .apply()
    }

    /**
     * Returns null when nothing is stored or the id is unknown; the result is not checked against
     * the enabled set.
     */
    fun selected(context: Context): BottomTabId? =
        BottomTabId.fromStorageId(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_SELECTED, null)
        )

    fun saveSelected(context: Context, tab: BottomTabId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED, tab.storageId)
            // Also stored under the older index-based key
            .putInt("tab", tab.legacyIndex)
            .apply()
    }

    // Keeps the requested order without duplicates, then appends any missing default tabs
    internal fun normalizeOrder(requested: List<BottomTabId>): List<BottomTabId> =
        buildList {
            requested.distinct().forEach(::add)
            // For example, ACCOUNT, ACCOUNT, HOME gives ACCOUNT, HOME, LISTEN, LEARN, AI_CHAT,
            // WORD_NOTES, RESOURCES.
            defaultOrder.forEach { if (it !in this) add(it) }
        }

    // The account tab is always enabled
    internal fun normalizeEnabled(requested: Set<BottomTabId>): Set<BottomTabId> =
        requested.filterTo(LinkedHashSet()) { it in defaultOrder }.apply {
            // This is added after filtering, so ACCOUNT, whose canHide is false, survives even an
            // empty stored set.
            add(BottomTabId.ACCOUNT)
        }
}
