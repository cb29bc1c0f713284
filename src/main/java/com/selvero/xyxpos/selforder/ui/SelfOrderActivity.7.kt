package com.selvero.xyxpos.selforder.ui

import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.data.discountedBaseUnitPrice
import com.selvero.xyxpos.selforder.data.toCurrencyText
import com.hjq.toast.Toaster
import java.math.BigDecimal
import java.util.concurrent.CancellationException

class SelfOrderActivity : SelfBaseActivity() {
    companion object {
        /**
         * The id depends only on the product id, so each product has a single simple line id.
         */
        private fun simpleCartLineId(productId: Long): String = "p:$productId|simple"
    }

    private var appliedSettlementConfigRevision: Long = 0L

    private fun selectedCountsByProduct(): Map<Long, Int> = cartItems
        .groupBy { it.productId }
        .mapValues { (_, items) -> items.sumOf { it.count } }

    /**
     * Lines with the same product and spec count together even when their line ids differ. A null
     * spec only matches a null spec.
     */
    private fun selectedCountForStockTarget(targetItem: SelfOrderCartItemUiState): Int = cartItems
        .asSequence()
        .filter { selectedItem ->
            selectedItem.productId == targetItem.productId &&
                selectedItem.specId == targetItem.specId
        }
        .sumOf { it.count }

    fun selectedCountsBySpecification(productId: Long): Map<Long?, Int> = cartItems
        .asSequence()
        .filter { it.productId == productId }
        .groupBy { it.specId }
        .mapValues { (_, items) -> items.sumOf { it.count } }

    private fun selectedIngredientInventoryCounts(
        items: List<SelfOrderCartItemUiState> = cartItems,
    ): Map<Long, Int> {
        val counts = LinkedHashMap<Long, Int>()
        items.forEach { item ->
            item.ingredientCountsById.forEach { (ingredientId, requiredPerItem) ->
                val requiredCount = requiredPerItem * item.count
                // Lines with a zero or negative need do not add to the totals.
                if (requiredCount > 0) {
                    counts[ingredientId] = (counts[ingredientId] ?: 0) + requiredCount
                }
            }
        }
        return counts
    }

    private fun canUseIngredientInventory(
        item: SelfOrderCartItemUiState,
        additionalItemCount: Int,
    ): Boolean {
        // Items without ingredients, and zero or negative additions, always pass.
        if (item.ingredientCountsById.isEmpty() || additionalItemCount <= 0) return true
        val currentIngredientCounts = selectedIngredientInventoryCounts()
        var hasStockShortage = false
        item.ingredientCountsById.forEach { (ingredientId, requiredPerItem) ->
            val stockCount = (sequenceOf(item) + cartItems.asSequence())
                .firstNotNullOfOrNull { it.ingredientStockCountsById[ingredientId] }
            if (stockCount != null) {
                val requiredAdditional = requiredPerItem * additionalItemCount
                val selectedCount = currentIngredientCounts[ingredientId] ?: 0
                // selectedCount already covers every cart line, so only the extra need is added.
                // For example, with stock 10, 2 per item, 6 already used and 3 more items: 6 + 6 =
                // 12 > 10 is a shortage.
                if (selectedCount + requiredAdditional > stockCount) {
                    hasStockShortage = true
                }
            }
        }
        if (hasStockShortage) {
            Toaster.show(getString(R.string.self_insufficient_stock))
        }
        return !hasStockShortage
    }

    private fun showInsufficientStock(
        stockCount: Int,
        selectedCount: Int,
    ) {
        // Clamped so an over-selected cart shows 0, not a negative count. With stock 3 and 5
        // selected, it shows 0.
        val remaining = (stockCount - selectedCount).coerceAtLeast(0)
        Toaster.show(getString(R.string.self_insufficient_stock_only_left_format, remaining))
    }

    private fun SelfOrderProductUiState.toSimpleCartItem(
        count: Int,
    ): SelfOrderCartItemUiState = SelfOrderCartItemUiState(
        lineId = simpleCartLineId(id),
        productId = id,
        name = name,
        count = count,
        unitPrice = discountedBaseUnitPrice(this, price),
        basePrice = price,
        imageUrl = coverUrl,
        targetId = targetId,
        stockCount = stockCount,
        totalText = toCurrencyText(discountedBaseUnitPrice(this, price).multiply(BigDecimal.valueOf(count.toLong()))),
        originalUnitPrice = price,
        originalTotalText = price
            .takeIf { it > discountedBaseUnitPrice(this, price) }
            ?.multiply(BigDecimal.valueOf(count.toLong()))
            ?.let(::toCurrencyText),
    )

    override fun hasPendingSelfWork(): Boolean {
        return preparingConfirmation ||
            submitting ||
            submittedOrderPendingPayment != null ||
            cartItems.any { it.count > 0 }
    }

    fun requestOpenSettings() {
        openSelfSettings()
    }

    private fun openSelfSettings() {
        JumpCenter.jump(this, RouterConfig.selfOrderSettingActivityUri())
    }

    fun openOrderConfirmation() {
        // Ignores repeat taps while a confirmation or submit is running.
        if (preparingConfirmation || submitting) return
        val state = buildUiState()
        if (!state.canSubmit) {
            errorMessage = getString(
                if (state.hasInsufficientStock) {
                    R.string.self_insufficient_stock
                } else {
                    R.string.self_please_select_a_dish_first
                },
            )
            return
        }
        preparingConfirmation = true
        errorMessage = null
        lifecycleScope.launchIsolated {
            // 先记录结算配置 revision;确认单生成后若 revision 已变化,再按最新 revision 刷新确认单。
            val configRevision = OrderSyncBridge.currentSettlementConfigRevision()
            runCatching {
                repository.buildOrderConfirmation(
                    mode = mode,
                    items = state.cartItems,
                    allProducts = allProducts,
                )
            }
                .onFailure { throwable ->
                    if (throwable is CancellationException) {
                        preparingConfirmation = false
                        throw throwable
                    }
                    preparingConfirmation = false
                    val message = resolveOrderFailureMessage(throwable)
                    errorMessage = message
                    Toaster.show(message)
                }
                .onSuccess { confirmation ->
                    preparingConfirmation = false
                    orderConfirmation = confirmation
                    appliedSettlementConfigRevision = configRevision
                    val latestConfigRevision = OrderSyncBridge.currentSettlementConfigRevision()
                    if (latestConfigRevision != configRevision) {
                        refreshOrderConfirmationForSettlementConfig(latestConfigRevision)
                    }
                }
        }
    }

}
