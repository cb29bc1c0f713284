package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.data.toCurrencyText
import java.math.BigDecimal

class SelfOrderActivity : SelfBaseActivity() {
    private val cartFlightState = SelfCartFlightState()

    internal

    fun addProduct(product: SelfOrderProductUiState) {
        if (cartInteractionLocked() || product.soldOut) return
        // A package already in the cart is incremented instead of being configured again.
        if (product.isPackage && product.selectedCount > 0) {
            val existingItem = cartItems.firstOrNull { it.productId == product.id } ?: return
            val beforeCount = existingItem.count
            incrementCartItem(existingItem)
            // Re-read the count because incrementCartItem can refuse (cart locked, stock or
            // ingredient check), so the flight animation plays only when the count really grew.
            val afterCount = cartItems.firstOrNull { it.lineId == existingItem.lineId }?.count ?: 0
            if (afterCount > beforeCount) {
                cartFlightState.play(product.id)
            }
            return
        }
        if (product.requiresManualSelection) {
            openProductOptionDialog(product)
            return
        }
        setErrorMessage(null)
        val productCount = selectedCountsByProduct()[product.id] ?: 0
        // The first add uses the product's minimum and later adds use its increment, both at least
        // 1. With minCount 3 and incrementCount 2, the taps give 3, then 5.
        val step = if (productCount > 0) product.incrementCount.coerceAtLeast(1) else product.minCount.coerceAtLeast(1)
        product.stockCount?.also { stockCount ->
            if (productCount + step > stockCount) {
                showInsufficientStock(stockCount, productCount)
                return
            }
        }
        mergeCartItem(product.toSimpleCartItem(step))
    }

    internal

    fun removeProduct(product: SelfOrderProductUiState) {
        if (cartInteractionLocked()) return
        // Only the first line of this product is decremented when several configured lines exist.
        val item = cartItems.firstOrNull { it.productId == product.id } ?: return
        decrementCartItem(
            lineId = item.lineId,
            decrementCount = product.incrementCount.coerceAtLeast(1),
            minCount = product.minCount.coerceAtLeast(1)
        )
    }

    internal

    fun incrementCartItem(cartItem: SelfOrderCartItemUiState) {
        if (cartInteractionLocked()) return
        val item = cartItems.firstOrNull { it.lineId == cartItem.lineId } ?: return
        val product = allProducts.firstOrNull { it.id == item.productId }
        val productIncrement = product?.incrementCount?.coerceAtLeast(1) ?: 1
        val targetCount = item.count + productIncrement
        // A stock limit stored on the line takes precedence over the product's.
        val stockCount = item.stockCount ?: product?.stockCount
        val reservedCount = selectedCountForStockTarget(item)
        if (!canUseIngredientInventory(item, productIncrement)) return
        // The check uses the count reserved against this stock target, not just this line's count.
        if (stockCount != null && reservedCount + productIncrement > stockCount) {
            showInsufficientStock(stockCount, reservedCount)
            return
        }
        updateCartItems(
            cartItems.map {
                if (it.lineId == item.lineId) {
                    // The displayed price is the line total, unit price times count; 12.50 × 3
                    // shows 37.50.
                    val unitPrice = it.unitPrice.multiply(BigDecimal.valueOf(targetCount.toLong()))
                    // The original price is shown only when it is strictly higher than the unit
                    // price.
                    val originalUnitPrice = it.originalUnitPrice
                        .takeIf { price -> price.compareTo(it.unitPrice) > 0 }
                        ?.multiply(BigDecimal.valueOf(targetCount.toLong()))
                    it.copy(
                        count = targetCount,
                        displayUnitPrice = unitPrice.toCurrencyText(),
                        displayOriginalUnitPrice = originalUnitPrice?.toCurrencyText()
                    )
                } else {
                    it
                }
            }
        )
    }

    internal

    fun decrementCartItem(cartItem: SelfOrderCartItemUiState) {
        if (cartInteractionLocked()) return
        val product = allProducts.firstOrNull { it.id == cartItem.productId }
        decrementCartItem(
            lineId = cartItem.lineId,
            decrementCount = product?.incrementCount?.coerceAtLeast(1) ?: 1,
            minCount = product?.minCount?.coerceAtLeast(1) ?: 1
        )
    }

    internal

    fun toggleCartItemSelected(lineId: String, selected: Boolean) {
        if (cartInteractionLocked()) return
        val item = cartItems.firstOrNull { it.lineId == lineId } ?: return
        selectedCartLineIds = if (selected) {
            selectedCartLineIds + item.lineId
        } else {
            selectedCartLineIds - item.lineId
        }
    }

    internal

    fun toggleAllCartItemsSelected(selected: Boolean) {
        if (cartInteractionLocked()) return
        selectedCartLineIds = if (selected) {
            // Zero-count lines are never selected; the LinkedHashSet keeps cart order.
            cartItems.filter { it.count > 0 }.mapTo(LinkedHashSet()) { it.lineId }
        } else {
            emptySet()
        }
    }

    internal

    fun deleteSelectedCartItems() {
        if (cartInteractionLocked()) return
        val selectedIds = selectedCartLineIds
        if (selectedIds.isEmpty()) return
        updateCartItems(cartItems.filterNot { it.lineId in selectedIds })
    }

    private fun cartInteractionLocked(): Boolean {
        // The cart is frozen from confirmation preparation until a submitted order no longer
        // awaits payment.
        return preparingConfirmation ||
                submitting ||
                orderConfirmation != null ||
                submittedOrderPendingPayment != null
    }

    // A line that would fall below its minimum count is removed from the cart.
    private fun decrementCartItem(
        lineId: String,
        decrementCount: Int,
        minCount: Int
    ) {
        updateCartItems(
            cartItems.mapNotNull { item ->
                if (item.lineId == lineId) {
                    val currentCount = item.count
                    // The line is dropped when it is already at its minimum or the step would go
                    // below it. With min 3 and step 2, a count of 5 becomes 3, but a count of 4 is
                    // removed.
                    if (currentCount <= minCount || currentCount - decrementCount < minCount) {
                        null
                    } else {
                        item.copy(
                            count = currentCount - decrementCount,
                            displayUnitPrice = item.unitPrice
                                .multiply(BigDecimal.valueOf((currentCount - decrementCount).toLong()))
                                .toCurrencyText(),
                            displayOriginalUnitPrice = item.originalUnitPrice
                                .takeIf { it.compareTo(item.unitPrice) > 0 }
                                ?.multiply(BigDecimal.valueOf((currentCount - decrementCount).toLong()))
                                ?.toCurrencyText()
                        )
                    }
                } else {
                    item
                }
            }
        )
    }

    private fun openProductOptionDialog(product: SelfOrderProductUiState) {
        setErrorMessage(null)
        productOptionDialogController.open(product)
    }

    internal

    fun addConfiguredProduct(item: SelfOrderCartItemUiState) {
        if (productOptionDialogState == null || cartInteractionLocked()) return
        setErrorMessage(null)
        // The dialog stays open when a stock or inventory check rejects the item, so the choice
        // can be changed.
        if (mergeCartItem(item)) {
            productOptionDialogController.close()
        }
    }

    private fun mergeCartItem(newItem: SelfOrderCartItemUiState): Boolean {
        if (!canUseIngredientInventory(newItem, newItem.count)) return false
        val stockCount = newItem.stockCount ?: allProducts.firstOrNull { it.id == newItem.productId }?.stockCount
        val selectedCount = selectedCountForStockTarget(newItem)
        if (stockCount != null && selectedCount + newItem.count > stockCount) {
            showInsufficientStock(stockCount, selectedCount)
            return false
        }

        val currentItems = cartItems
        val existingIndex = currentItems.indexOfFirst { it.lineId == newItem.lineId }
        val nextItems = if (existingIndex < 0) {
            // New lines are put first, so the cart lists the newest line at the top.
            listOf(newItem) + currentItems
        } else {
            currentItems.mapIndexed { index, item ->
                if (index == existingIndex) {
                    val totalCount = item.count + newItem.count
                    // The ingredient maps are replaced by the new item's, not summed with the
                    // existing ones.
                    val mergedIngredientCounts = newItem.ingredientCountsById
                    val mergedIngredientStockCounts = newItem.ingredientStockCountsById
                    item.copy(
                        count = totalCount,
                        ingredientCountsById = mergedIngredientCounts,
                        ingredientStockCountsById = mergedIngredientStockCounts,
                        displayUnitPrice = item.unitPrice
                            .multiply(BigDecimal.valueOf(totalCount.toLong()))
                            .toCurrencyText(),
                        displayOriginalUnitPrice = item.originalUnitPrice
                            .takeIf { it.compareTo(item.unitPrice) > 0 }
                            ?.multiply(BigDecimal.valueOf(totalCount.toLong()))
                            ?.toCurrencyText(),
                        stockCount = stockCount
                    )
                } else {
                    item
                }
            }
        }
        updateCartItems(nextItems)
        cartFlightState.play(newItem.productId)
        return true
    }

    private fun updateCartItems(nextItems: List<SelfOrderCartItemUiState>) {
        // Every cart change goes through here. It drops zero-count lines and removes their ids
        // from the selection, keeping the selection's order.
        val cleanedItems = nextItems.filter { it.count > 0 }
        cartItems = cleanedItems
        val cleanedLineIds = cleanedItems.mapTo(LinkedHashSet()) { it.lineId }
        selectedCartLineIds = selectedCartLineIds
            .filterTo(LinkedHashSet()) { selectedId -> selectedId in cleanedLineIds }
    }
}
