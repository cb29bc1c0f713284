/*
 * Describes one laid-out item of a lazy collection by its index, key, data, size and offset.
 */
package com.selvero.xyxpos.core.ui.reorder

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

interface LazyCollectionItemInfo<T> {
    val index: Int
    val key: Any
    val data: T
    val size: IntSize
    val offset: IntOffset
    /**
     * Uses integer division, so odd sizes round down: offset x 10 with width 5 gives 12.
     */
    val center: IntOffset
        get() = IntOffset(
            offset.x + size.width / 2,
            offset.y + size.height / 2
        )
}
