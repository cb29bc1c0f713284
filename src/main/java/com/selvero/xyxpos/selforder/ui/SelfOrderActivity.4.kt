package com.selvero.xyxpos.selforder.ui

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.data.SelfOrderRuntimeCache
import java.util.concurrent.CancellationException

class SelfOrderActivity : SelfBaseActivity() {

    private var menuRefreshVersion = 0

    companion object {

        /**
         * Builds the cart line id for a product with no options, so product 42 gives
         * "p:42|simple".
         */
        private fun simpleCartLineId(productId: Long): String = "p:$productId|simple"
    }

    fun selectPrimaryCategory(categoryId: Long) {
        // Ignores ids that are not among the loaded root categories, which leaves the selection
        // and the cache unchanged.
        if (categories.none { it.id == categoryId }) return
        selectedRootCategoryId = categoryId
        val nextSecondaryCategories = secondaryCategoriesByRootId[categoryId].orEmpty()
        // Falls back to the root id itself when the root has no secondary categories.
        selectedCategoryId = nextSecondaryCategories.firstOrNull()?.id ?: categoryId
        secondaryCategories = nextSecondaryCategories.map { it.copy(isSelected = it.id == selectedCategoryId) }
        persistMenuSelection()
    }

    fun selectSecondaryCategory(categoryId: Long) {
        if (secondaryCategories.none { it.id == categoryId }) return
        selectedCategoryId = categoryId
        secondaryCategories = secondaryCategories.map { it.copy(isSelected = it.id == categoryId) }
        persistMenuSelection()
    }

    private fun persistMenuSelection() {
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return
        // Only patches a menu that is already cached for the current shop and never creates one.
        val current = SelfOrderRuntimeCache.peekMenu(shopId) ?: return
        SelfOrderRuntimeCache.updateMenu(
            shopId = shopId,
            data = current.copy(
                categories = current.categories.map { it.copy(isSelected = it.id == selectedRootCategoryId) },
                secondaryCategories = secondaryCategories,
                selectedCategoryId = selectedCategoryId,
                selectedRootCategoryId = selectedRootCategoryId
            )
        )
    }

    private fun refreshMenu(source: String = "manual") {
        lifecycleScope.launchIsolated {
            // The version is taken before loading starts, so a refresh launched during this load
            // makes this result stale.
            val refreshVersion = menuRefreshVersion + 1
            menuRefreshVersion = refreshVersion
            val refreshStartElapsedRealtime = SystemClock.elapsedRealtime()
            CoreLogger.perf(
                "RefreshTrace",
                "self_order_menu_refresh start source=$source version=$refreshVersion root=$selectedRootCategoryId category=$selectedCategoryId"
            )
            // Cancellation is rethrown; any other failure becomes a failed result.
            val nextState = try {
                val loadedState = repository.loadCategoriesAndProducts(
                    rootCategoryId = selectedRootCategoryId,
                    preferredSecondaryCategoryId = selectedCategoryId,
                    selectedCountsByProduct = selectedCountsByProduct()
                )
                // Runs after the menu load because it needs the freshly loaded products.
                val cartInventorySnapshot = repository.loadCartInventorySnapshot(
                    cartItems = cartItems,
                    products = loadedState.products
                )
                Result.success(loadedState to cartInventorySnapshot)
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            nextState.onFailure { throwable ->
                CoreLogger.e("SelfOrderActivity", "自助菜单刷新失败", throwable)
                CoreLogger.perf(
                    "RefreshTrace",
                    "self_order_menu_refresh finish source=$source result=error cost=${SystemClock.elapsedRealtime() - refreshStartElapsedRealtime}ms"
                )
                // Only the latest refresh may show an error, so an older failure cannot overwrite
                // a newer result.
                if (refreshVersion == menuRefreshVersion) {
                    menuErrorMessage = getString(R.string.self_product_configuration_failed_to_load_please_try_again_later)
                    // Content is marked ready on failure too, together with the error message.
                    menuContentReady = true
                }
            }.onSuccess { (loadedState, cartInventorySnapshot) ->
                if (refreshVersion != menuRefreshVersion) {
                    CoreLogger.perf(
                        "RefreshTrace",
                        "self_order_menu_refresh discard source=$source version=$refreshVersion latest=$menuRefreshVersion cost=${SystemClock.elapsedRealtime() - refreshStartElapsedRealtime}ms"
                    )
                    return@onSuccess
                }
                categories = loadedState.categories
                secondaryCategories = loadedState.secondaryCategories
                secondaryCategoriesByRootId = loadedState.secondaryCategoriesByRootId
                allProducts = loadedState.products
                selectedCategoryId = loadedState.selectedCategoryId
                selectedRootCategoryId = loadedState.selectedRootCategoryId
                cartItems = cartItems.map { item ->
                    val stockCount = if (cartInventorySnapshot.lineStockCounts.containsKey(item.lineId)) {
                        cartInventorySnapshot.lineStockCounts[item.lineId]
                    } else {
                        item.stockCount
                    }
                    // Rebuilt from the item's ingredient counts in their order, so stock entries
                    // for ingredients the item no longer counts are dropped.
                    val refreshedIngredientStockMap = linkedMapOf<Long, Int?>()
                    item.ingredientCountsById.keys.forEach { ingredientId ->
                        val refreshedQty = if (cartInventorySnapshot.ingredientStockCounts.containsKey(ingredientId)) {
                            cartInventorySnapshot.ingredientStockCounts[ingredientId]
                        } else {
                            item.ingredientStockCountsById[ingredientId]
                        }
                        refreshedIngredientStockMap[ingredientId] = refreshedQty
                    }
                    item.copy(
                        stockCount = stockCount,
                        ingredientStockCountsById = refreshedIngredientStockMap
                    )
                }
                productOptionDialogController.refresh(loadedState.products)
                menuErrorMessage = null
                menuContentReady = true
                // Without a current shop, state is still applied, but the cache is not updated and
                // no success trace is logged.
                ShopDataScope.currentShopIdOrNull()?.let { shopId ->
                    SelfOrderRuntimeCache.updateMenu(
                        shopId = shopId,
                        data = loadedState.copy(
                            secondaryCategories = secondaryCategories,
                            secondaryCategoriesByRootId = secondaryCategoriesByRootId,
                            selectedCategoryId = selectedCategoryId,
                            selectedRootCategoryId = selectedRootCategoryId
                        )
                    )
                    CoreLogger.perf(
                        "RefreshTrace",
                        "self_order_menu_refresh finish source=$source result=success categories=${categories.size} secondary=${secondaryCategories.size} products=${allProducts.size} cost=${SystemClock.elapsedRealtime() - refreshStartElapsedRealtime}ms"
                    )
                }
            }
        }
    }

}
