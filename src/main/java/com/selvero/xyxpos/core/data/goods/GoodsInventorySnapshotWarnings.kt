/*
 * Merges optional warning settings into a copy of an inventory entity, falling back field by
 * field.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsInventorySnapshotWarnings(
    val enabled: Boolean?,
    val percent: Int?
) {
    val isIncomplete: Boolean
        get() = enabled == null || percent == null

    fun applyTo(
        snapshot: GoodsInventoryEntity,
        current: GoodsInventoryEntity?
    ): GoodsInventoryEntity {
        // Each field takes this object's value, else the current entity's, else the snapshot's
        // own; with percent null and current at 80, the result is 80.
        return snapshot.copy(
            warningEnabled = enabled
                ?: current?.warningEnabled
                ?: snapshot.warningEnabled,
            warningPercent = percent
                ?: current?.warningPercent
                ?: snapshot.warningPercent
        )
    }
}
