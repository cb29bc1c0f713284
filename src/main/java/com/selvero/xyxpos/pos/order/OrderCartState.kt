package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.hjq.toast.Toaster
import com.selvero.xyxpos.pos.bean.startorder.StartOrderConfigurationKey
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductIndexUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import java.math.BigDecimal

/**
 * 点餐购物车状态：开台点餐页与加菜页共用。
 *
 * 普通商品按商品 id 记数量（行 id 即商品 id）；带规格、做法、配料或称重的商品是独立的配置行，
 * 相同配置的非称重行会合并。
 */
@Stable
internal class OrderCartState {
    val selectedCounts: SnapshotStateMap<Long, Int> = mutableStateMapOf()
    val selectedOrder: SnapshotStateMap<Long, Long> = mutableStateMapOf()
    val selectedRemarks: SnapshotStateMap<Long, String> = mutableStateMapOf()
    val configuredSelectedItems: SnapshotStateList<StartOrderSelectedItemUiState> = mutableStateListOf()
    val selectedLineId: MutableState<Long?> = mutableStateOf(null)
    val productOptionState: MutableState<StartOrderProductOptionDialogUiState?> = mutableStateOf(null)
    val weightEditingItem: MutableState<StartOrderSelectedItemUiState?> = mutableStateOf(null)

    // Increases with every plain selection, so the newest plain line sorts first.
    private var selectionSequence = 0L

    val hasPendingItems: Boolean
        get() = selectedCounts.values.any { it > 0 } || configuredSelectedItems.isNotEmpty()

    /** Configured lines first (newest first), then the plain lines by selection order. */
    fun selectedItems(productIndex: StartOrderProductIndexUiState): List<StartOrderSelectedItemUiState> =
        configuredSelectedItems.toList() +
            buildSelectedItems(productIndex, selectedCounts, selectedOrder, selectedRemarks)

    fun totalAmount(productIndex: StartOrderProductIndexUiState): BigDecimal =
        calculateSelectedTotalAmount(productIndex, selectedCounts, configuredSelectedItems)

    /** Badge count of a product: its plain count plus the counts of its configured lines. */
    fun countOf(productId: Long): Int =
        (selectedCounts[productId] ?: 0) + configuredSelectedItems.sumOfProductCount(productId)

    fun clear() {
        Snapshot.withMutableSnapshot {
            selectedCounts.clear()
            selectedOrder.clear()
            selectedRemarks.clear()
            configuredSelectedItems.clear()
            selectedLineId.value = null
            productOptionState.value = null
            weightEditingItem.value = null
        }
    }

    /**
     * Adds one step of a plain product: the minimum count for a new line, the increment for an
     * existing one. A step beyond the available stock is refused with the inventory message.
     */
    fun increasePlainProduct(product: StartOrderProductUiState, context: Context): Boolean {
        val current = selectedCounts[product.id] ?: 0
        val step = if (current == 0) product.minCount.coerceAtLeast(1) else product.incrementCount.coerceAtLeast(1)
        val next = current + step
        if (!product.canSelectQuantity(next, BigDecimal.ZERO)) {
            Toaster.show(product.inventoryLimitMessage(context))
            return false
        }
        selectionSequence += 1
        selectedCounts[product.id] = next
        selectedOrder[product.id] = selectionSequence
        selectedLineId.value = product.id
        return true
    }

    /** Removes one increment; the line goes once it would fall below the minimum count. */
    fun decreasePlainProduct(product: StartOrderProductUiState) {
        val current = selectedCounts[product.id] ?: return
        val minCount = product.minCount.coerceAtLeast(1)
        val next = current - product.incrementCount.coerceAtLeast(1)
        if (current <= minCount || next < minCount) {
            removePlainProduct(product.id)
        } else {
            selectedCounts[product.id] = next
        }
    }

    fun removePlainProduct(productId: Long) {
        selectedCounts.remove(productId)
        selectedOrder.remove(productId)
        selectedRemarks.remove(productId)
        if (selectedLineId.value == productId) selectedLineId.value = null
    }

    fun isConfiguredLine(lineId: Long): Boolean = configuredSelectedItems.any { it.lineId == lineId }

    /** Adds one increment to a configured (non-weighed) line, within the available stock. */
    fun increaseConfiguredLine(item: StartOrderSelectedItemUiState, product: StartOrderProductUiState?, context: Context) {
        if (item.weightDishes) return
        val index = configuredSelectedItems.indexOfFirst { it.lineId == item.lineId }
        if (index < 0) return
        val step = product?.incrementCount?.coerceAtLeast(1) ?: 1
        if (product != null && !product.canSelectQuantity(countOf(product.id) + step, BigDecimal.ZERO)) {
            Toaster.show(product.inventoryLimitMessage(context))
            return
        }
        configuredSelectedItems[index] = configuredSelectedItems[index].withLineCount(item.count + step)
    }

    /** Removes one increment from a configured line; below the minimum the line is removed. */
    fun decreaseConfiguredLine(item: StartOrderSelectedItemUiState, product: StartOrderProductUiState?) {
        val index = configuredSelectedItems.indexOfFirst { it.lineId == item.lineId }
        if (index < 0) return
        val minCount = product?.minCount?.coerceAtLeast(1) ?: 1
        val next = item.count - (product?.incrementCount?.coerceAtLeast(1) ?: 1)
        if (item.weightDishes || item.count <= minCount || next < minCount) {
            removeConfiguredLine(item.lineId)
        } else {
            configuredSelectedItems[index] = configuredSelectedItems[index].withLineCount(next)
        }
    }

    fun removeConfiguredLine(lineId: Long) {
        configuredSelectedItems.removeAll { it.lineId == lineId }
        if (selectedLineId.value == lineId) selectedLineId.value = null
    }

    /** Result of the option dialog: an edited line is replaced, a new one merged or weighed first. */
    fun confirmOption(item: StartOrderSelectedItemUiState) {
        val editingItem = productOptionState.value?.editingItem
        productOptionState.value = null
        if (editingItem != null) {
            configuredSelectedItems.replaceConfiguredItem(editingItem.lineId, item)
            selectedLineId.value = item.lineId
            return
        }
        // A weighed line needs its weight before it joins the cart.
        if (item.weightDishes && (item.quantity == null || item.quantity <= BigDecimal.ZERO)) {
            weightEditingItem.value = item
            return
        }
        selectedLineId.value = configuredSelectedItems.mergeConfiguredItem(item)
    }

    /** Result of the weight dialog: an existing line takes the new weight, a new line is added. */
    fun confirmWeight(item: StartOrderSelectedItemUiState) {
        weightEditingItem.value = null
        val index = configuredSelectedItems.indexOfFirst { it.lineId == item.lineId }
        if (index >= 0) {
            configuredSelectedItems[index] = item
            selectedLineId.value = item.lineId
        } else {
            selectedLineId.value = configuredSelectedItems.mergeConfiguredItem(item)
        }
    }

    /** A configured line keeps its remark on the line; a plain line by product id. Blank clears it. */
    fun updateRemark(item: StartOrderSelectedItemUiState, remark: String) {
        val index = configuredSelectedItems.indexOfFirst { it.lineId == item.lineId }
        if (index >= 0) {
            configuredSelectedItems[index] = configuredSelectedItems[index].copy(remarkText = remark.ifBlank { null })
        } else if (remark.isBlank()) {
            selectedRemarks.remove(item.productId)
        } else {
            selectedRemarks[item.productId] = remark
        }
    }
}

/**
 * A new weighed line for a product without options; its weight is entered in the weight dialog.
 */
internal fun StartOrderProductUiState.toNewWeightSelectedItem(): StartOrderSelectedItemUiState =
    StartOrderSelectedItemUiState(
        lineId = System.nanoTime(),
        configurationKey = StartOrderConfigurationKey(
            productId = id,
            specificationId = null,
            practiceIds = emptyList(),
            ingredientCounts = emptyList(),
        ),
        productId = id,
        name = name,
        specText = specText,
        practiceText = practiceText,
        ingredientText = ingredientText,
        packageChildren = packageChildren,
        count = 1,
        totalPriceText = formatCurrency(BigDecimal.ZERO),
        unitPrice = unitPrice,
        baseUnitPrice = originalUnitPrice,
        originalUnitPrice = originalUnitPrice,
        discountStatus = discountStatus,
        discountRate = discountRate,
        categoryId = categoryId,
        code = code,
        unitId = unitId,
        stallId = stallId,
        weightDishes = true,
        quantity = null,
        selectionInventoryLimit = availableCount,
        unitName = unitText,
    )

/** The line at a new count, with both totals rebuilt from the unit prices. */
private fun StartOrderSelectedItemUiState.withLineCount(count: Int): StartOrderSelectedItemUiState {
    val countValue = BigDecimal.valueOf(count.toLong())
    return copy(
        count = count,
        quantity = countValue,
        totalPriceText = formatCurrency(unitPrice.multiply(countValue)),
        originalTotalPriceText = originalUnitPrice
            .takeIf { it > unitPrice }
            ?.multiply(countValue)
            ?.let { formatCurrency(it) },
    )
}
