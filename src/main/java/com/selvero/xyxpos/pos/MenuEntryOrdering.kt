/*
 * Puts menu entries into a saved order by action name, and swaps two entries found by name, each
 * time returning a list rather than changing the one given.
 */
package com.selvero.xyxpos.pos

import com.selvero.xyxpos.pos.bean.menu.MenuEntryUiState

fun orderedMenuEntries(
    entries: List<MenuEntryUiState>,
    saved: List<String>,
): List<MenuEntryUiState> {
    val byAction = entries.associateBy { it.action.name }
    // Unknown and repeated saved names are dropped: saved [B, X, B] with entries A, B gives [B],
    // and A then follows.
    val savedVisible = saved.distinct().mapNotNull { byAction[it] }
    val savedActions = savedVisible.map { it.action }.toHashSet()
    return savedVisible + entries.filter { it.action !in savedActions }
}

fun swapMenuEntries(
    entries: List<MenuEntryUiState>,
    from: Any,
    to: Any,
): List<MenuEntryUiState> {
    val current = entries.indexOfFirst { it.action.name == from }
    val target = entries.indexOfFirst { it.action.name == to }
    if (current < 0 || target < 0 || current == target) {
        return entries
    }
    return entries.toMutableList().also { it[current] = it[target].also { _ -> it[target] = it[current] } }
}
