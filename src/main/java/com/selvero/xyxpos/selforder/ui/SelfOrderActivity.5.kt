package com.selvero.xyxpos.selforder.ui

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.resolvedLogoUrl
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfOrderScreenUiState
import com.selvero.xyxpos.selforder.data.SelfMenuProductVisibilityPolicy
import com.selvero.xyxpos.selforder.data.toCurrencyText
import java.math.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelfOrderActivity : SelfBaseActivity() {
    private var shopRefreshVersion = 0

    companion object {
        private fun simpleCartLineId(productId: Long): String = "p:$productId|simple"
    }

    private fun refreshShopInfo(source: String) {
        lifecycleScope.launchIsolated {
            // Each refresh claims a new version before the fetch, so only the latest launch may
            // write shopName and shopLogoUrl.
            val refreshVersion = ++shopRefreshVersion
            val startedAt = SystemClock.elapsedRealtime()
            CoreLogger.perf("RefreshTrace", "self_order_shop_refresh start source=$source version=$refreshVersion")
            runCatching {
                withContext(Dispatchers.IO) { fetchShopInfo() }
            }.onFailure {
                // runCatching also catches CancellationException. Rethrowing it keeps cancellation
                // propagating instead of being logged below as a refresh error.
                if (it is CancellationException) throw it
            }.onSuccess { shop ->
                // A newer refresh has started; drop this stale result.
                if (refreshVersion != shopRefreshVersion) {
                    CoreLogger.perf(
                        "RefreshTrace",
                        "self_order_shop_refresh discard source=$source version=$refreshVersion latest=$shopRefreshVersion cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                    )
                    return@onSuccess
                }
                val currentShopId = ShopDataScope.currentShopIdOrNull()
                // Fetched info is used only if its id matches the current shop scope. With no
                // current shop or a different id, the name falls back to the default and the logo
                // to empty.
                val scopedShop = shop?.takeIf { info -> currentShopId != null && info.id == currentShopId }
                shopName = scopedShop?.name.orEmpty().ifBlank { "Lucky POS" }
                shopLogoUrl = scopedShop?.resolvedLogoUrl().orEmpty()
                CoreLogger.perf(
                    "RefreshTrace",
                    "self_order_shop_refresh finish source=$source result=success hasLogo=${shopLogoUrl.isNotBlank()} cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                )
            }.onFailure {
                CoreLogger.e("SelfOrderActivity", "自助点餐店铺信息刷新失败", it)
                CoreLogger.perf(
                    "RefreshTrace",
                    "self_order_shop_refresh finish source=$source result=error cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                )
            }
        }
    }

    private fun buildUiState(): SelfOrderScreenUiState {
        val selectedCounts = selectedCountsByProduct()
        val enhancedProducts = allProducts.map { product ->
            product.copy(selectedCount = selectedCounts[product.id] ?: 0)
        }
        val enhancedSecondaryCategories = secondaryCategories.map { category ->
            category.copy(selected = category.id == selectedCategoryId)
        }
        val enhancedPrimaryCategories = categories.map { category ->
            category.copy(selected = category.id == selectedRootCategoryId)
        }
        // A selected secondary category takes precedence over the selected root category.
        val selectedCategory = enhancedSecondaryCategories.firstOrNull { it.selected }
            ?: enhancedPrimaryCategories.firstOrNull { it.selected }
        val visibleProducts = enhancedProducts.filter {
            SelfMenuProductVisibilityPolicy.isVisible(
                selectedPrimaryCategoryId = selectedRootCategoryId,
                productPrimaryCategoryId = it.categoryId,
                selectedCategoryIds = selectedCategory?.filterCategoryIds.orEmpty()
            )
        }
        // Zero-count lines are dropped from the stock checks, the totals and the state.
        val activeCartItems = cartItems.filter { it.count > 0 }
        // Stock is checked against the total of all lines with the same product and spec. Two
        // lines of 2 with stockCount 3 sum to 4 > 3, so both are flagged.
        val targetCountsByGroup = activeCartItems
            .groupBy { it.productId to it.specId }
            .mapValues { (_, lines) -> lines.sumOf { it.count } }
        // The first non-null stock count seen for an ingredient wins. A null entry is replaced by
        // a later line's value because acc[id] == null holds for it too.
        val currentStockCountsById = activeCartItems
            .flatMap { item -> item.ingredientStockCountsById.entries }
            .fold(linkedMapOf<Long, Int?>()) { acc, (ingredientId, stockCount) ->
                if (acc[ingredientId] == null) acc[ingredientId] = stockCount
                acc
            }
        val selectedInventoryCountsById = selectedIngredientInventoryCounts(activeCartItems)
        val shortfallIngredientIds = selectedInventoryCountsById.keys.filter { ingredientId ->
            val stockCount = currentStockCountsById[ingredientId] ?: return@filter false
            selectedInventoryCountsById.getOrDefault(ingredientId, 0) > stockCount
        }.toSet()
        val enhancedCartItems = activeCartItems.map { item ->
            val targetCount = targetCountsByGroup[item.productId to item.specId] ?: item.count
            item.copy(
                stockInsufficient = (item.stockCount != null && targetCount > item.stockCount) ||
                    item.ingredientCountsById.keys.any { it in shortfallIngredientIds }
            )
        }
        // BigDecimal keeps sums exact, e.g. 12.50 × 3 = 37.50.
        val totalAmount = enhancedCartItems.fold(BigDecimal.valueOf(0L)) { acc, item ->
            acc + item.unitPrice.multiply(BigDecimal.valueOf(item.count.toLong()))
        }
        val totalCount = enhancedCartItems.sumOf { it.count }
        return SelfOrderScreenUiState(
            mode = mode,
            shopName = shopName,
            shopLogoUrl = shopLogoUrl,
            rootCategories = enhancedPrimaryCategories,
            categories = enhancedSecondaryCategories,
            products = visibleProducts,
            cartItems = enhancedCartItems,
            selectedCartLineIds = selectedCartLineIds,
            totalCount = totalCount,
            totalAmount = totalAmount,
            totalAmountText = totalAmount.toCurrencyText(),
            member = currentMember,
            preparingConfirmation = preparingConfirmation,
            submitting = submitting,
            menuErrorMessage = menuErrorMessage,
            menuContentReady = menuContentReady
        )
    }
}
