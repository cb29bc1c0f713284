/*
 * Turns a stored inventory row into a change item, filling in defaults before the remaining amount
 * is worked out. Those defaults also feed the remaining-amount calculation, so the returned item's
 * setCount, mode and remainToday agree with each other.
 */
package com.selvero.xyxpos.core.data.goods

internal fun GoodsInventoryEntity.toChangedItem(): GoodsInventoryChangedItem {
    // A null count becomes UNLIMITED, so setCount is never null.
    val changedTotalCount = count ?: GoodsInventoryQuantity.UNLIMITED
    // A null, empty or whitespace-only mode falls back to TOTAL's value.
    val changedInventoryMode = inventoryMode
        ?.takeIf { it.isNotBlank() }
        ?: GoodsInventoryMode.TOTAL.value
    // The remaining amount comes from the defaulted count and mode, not from the raw row fields.
    val changedRemainingCount = GoodsInventoryBalancePolicy.remainingForSnapshot(
        setCount = changedTotalCount,
        mode = changedInventoryMode,
        dailyLimit = dailyLimit,
        deductCount = deductCount,
        remainToday = remainToday
    )
    return GoodsInventoryChangedItem(
        targetType = targetType,
        targetId = targetId,
        setCount = changedTotalCount,
        specId = specId,
        isSpec = isSpec,
        deductCount = snapshotDeductCount(),
        remainToday = changedRemainingCount,
        inventoryMode = changedInventoryMode,
        dailyLimit = dailyLimit,
        version = version,
        warningEnabled = warningEnabled,
        warningPercent = warningPercent
    )
}
