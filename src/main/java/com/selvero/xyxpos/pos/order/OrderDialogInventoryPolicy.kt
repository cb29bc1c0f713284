/*
 * Works out how much stock an order dialog may offer and whether a requested quantity can be
 * confirmed. Counts come from the GoodsInventoryManager cache once it is ready. Throughout, a
 * negative available count is read as unlimited stock rather than as a shortage.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType

import java.math.BigDecimal

import kotlin.ranges.coerceAtLeast

internal object OrderDialogInventoryPolicy {
    fun currentAvailableCount(
        targetType: GoodsInventoryTargetType,
        targetId: Long,
        fallbackAvailableCount: BigDecimal
    ): BigDecimal {
        // The cache is read only after it reports ready; until then the caller's own count is
        // used.
        return if (GoodsInventoryManager.isCacheReady()) {
            GoodsInventoryManager.loadAvailableCount(targetType, targetId)
        } else {
            fallbackAvailableCount
        }
    }

    fun availableIncludingEditing(
        currentAvailableCount: BigDecimal,
        editingQuantity: BigDecimal
    ): BigDecimal {
        // Returning early keeps the unlimited marker intact, because adding the editing quantity
        // to a negative count would turn it into a finite number.
        if (currentAvailableCount < BigDecimal.ZERO) {
            return GoodsInventoryQuantity.UNLIMITED
        }
        // Adds back the quantity held by the line being edited, ignoring negatives: 5 available
        // with 2 editing gives 7, while editing -1 gives 5.
        return GoodsInventoryQuantity.normalize(
            currentAvailableCount.add(editingQuantity.coerceAtLeast(BigDecimal.ZERO))
        )
    }

    fun availableForEditingTarget(
        currentAvailableCount: BigDecimal,
        currentOwnerLockedCount: BigDecimal,
        otherPendingQuantity: BigDecimal
    ): BigDecimal {
        if (currentAvailableCount < BigDecimal.ZERO) {
            return GoodsInventoryQuantity.UNLIMITED
        }
        // Adds this owner's locked stock and deducts other pending lines: 3 available, 2 locked
        // and 1 pending gives 4. A result below zero is floored to 0.
        val availableIncludingCurrentOwner = currentAvailableCount
            .add(currentOwnerLockedCount.coerceAtLeast(BigDecimal.ZERO))
            .subtract(otherPendingQuantity.coerceAtLeast(BigDecimal.ZERO))
        return GoodsInventoryQuantity.normalize(availableIncludingCurrentOwner.coerceAtLeast(BigDecimal.ZERO))
    }

    fun canConfirm(
        requestedQuantity: BigDecimal?,
        availableCount: BigDecimal
    ): Boolean {
        // Null, zero or negative requests fail, and a negative available count accepts any
        // positive request.
        return requestedQuantity != null &&
            requestedQuantity > BigDecimal.ZERO &&
            (
                availableCount < BigDecimal.ZERO ||
                    GoodsInventoryQuantity.normalize(requestedQuantity) <=
                        GoodsInventoryQuantity.normalize(availableCount.coerceAtLeast(BigDecimal.ZERO))
                )
    }
}
