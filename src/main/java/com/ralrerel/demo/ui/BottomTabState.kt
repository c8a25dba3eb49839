package com.ralrerel.demo.ui

/**
 * With order [A, B, C] and enabled {C, A}, activeTabs is [A, C].
 */
data class BottomTabState(
    val order: List<BottomTabId>,
    val enabled: Set<BottomTabId>
) {
    /** The enabled tabs, in configured order. */
    val activeTabs: List<BottomTabId>
        get() = order.filter { it in enabled }
}
