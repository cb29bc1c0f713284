/*
 * Adds one selectable row per desk area to a lazy list, marking rows whose id is in
 * selectedAreaIds.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity

internal fun LazyListScope.tableDisplayAreaOptionItems(
    areas: List<DeskAreaEntity>,
    selectedAreaIds: Set<Long>,
    onAreaClick: (Long) -> Unit,
) {
    // No key is given, so rows are tracked by position.
    items(areas) { area ->
        TableDisplayAreaOptionRow(
            entity = area,
            selected = selectedAreaIds.contains(area.id),
            onClick = { onAreaClick(area.id) },
        )
    }
}
