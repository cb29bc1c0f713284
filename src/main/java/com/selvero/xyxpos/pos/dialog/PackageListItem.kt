/*
 * Draws one order package row from the list position, shows it as selected when its derived key is
 * in the selected set, and gives it a reusable click toggle.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity

private class PackageListItem(
    private val items: List<Any?>,
    private val onToggleItem: (String) -> Unit,
    private val selectedItemKeys: Set<String>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val item = items[index] as OrderPackageItemEntity
        val key = item.id?.let(::packageSelectionKey)
        // A package with a null id gets no key, so it is never shown as selected.
        val selected = key?.let(selectedItemKeys::contains) == true
        // Keyed on the key and handler, so recompositions reuse the same toggle.
        val toggle = remember(key, onToggleItem) {
            PackageToggle(itemKey = key, onToggleItem = onToggleItem)
        }
        SplitOrderPackageRow(
            entity = item,
            selected = selected,
            onClick = toggle
        )
    }
}
