package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationDiscountCalculator
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderIngredientOptionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPracticeOptionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSpecificationOptionUiState

import java.math.BigDecimal
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads POS product option data from the local goods cache and maps it into StartOrder option UI states.
 */
class OrderProductOptionRepository {
    /**
     * Loads all option state shown by the product-options sheet from local cache.
     *
     * The full load is shop-scoped: it first resolves the current shop ID, validates that the cached
     * product belongs to that shop and then loads only the option groups enabled on the product.
     *
     * @param product Product selected from the main order grid.
     * @return Product option dialog state, optional selectability warnings included.
     */
    suspend fun loadOptionState(product: StartOrderProductUiState): StartOrderProductOptionDialogUiState =
        withContext(Dispatchers.IO) {
            // The whole load runs on the IO dispatcher, so the cache and inventory reads below
            // never block the caller's thread.
            val shopId = ShopDataScope.requireCurrentShopId()
            val cacheSnapshot = loadGoodsCacheSnapshot()
            val goods = cacheSnapshot.goodsById[product.id]
                ?: throw IllegalArgumentException("点餐商品缓存不存在：goodsId=${product.id}")
            // A cached product from another shop fails with IllegalArgumentException instead of
            // showing options priced for the wrong shop.
            require(goods.deptId == shopId) {
                "点餐商品不属于当前店铺：goodsId=${product.id}, expected=$shopId, actual=${goods.deptId}"
            }
            val specifications = if (product.hasSpecification) {
                loadSpecifications(
                    goods = goods,
                    cacheSnapshot = cacheSnapshot
                )
            } else {
                emptyList()
            }
            val practices = if (product.hasPractice) {
                loadPractices(
                    goodsId = product.id,
                    cacheSnapshot = cacheSnapshot
                )
            } else {
                emptyList()
            }
            val ingredients = if (product.hasIngredient) {
                loadIngredients(
                    goodsId = product.id,
                    cacheSnapshot = cacheSnapshot
                )
            } else {
                emptyList()
            }
            // 提示
            val loadingPromptResId = when {
                // An empty specification list also shows this prompt, because none() is true on an
                // empty list. The unlimited-stock sentinel of -1 has a nonzero signum, so it
                // counts as available.
                product.hasSpecification && specifications.none { it.inventoryCount.signum() != 0 } -> R.string.pos_ui_no_options_available
                // This is checked only when the specification prompt did not match, so the
                // specification prompt wins if both apply. It only applies when the product both
                // has practices and requires one.
                OrderProductPracticeSelectionPolicy.hasUnavailableRequiredGroup(
                    requiredPractice = product.hasPractice && product.requiredPractice,
                    practices = practices
                ) -> R.string.pos_no_preparation_options
                else -> null
            }
            StartOrderProductOptionDialogUiState(
                product = product,
                specifications = specifications,
                practices = practices,
                ingredients = ingredients,
                errorMessageResId = loadingPromptResId
            )
        }

    /**
     * Ensures the goods cache is ready and returns its current snapshot used by all option mapping functions.
     */
    private fun loadGoodsCacheSnapshot(): GoodsInfoCacheSnapshot {
        // The cache is made ready before the snapshot is taken, and that one snapshot serves every
        // lookup, so all option groups come from the same cache state.
        GoodsInfoManager.ensureCacheReady()
        return GoodsInfoManager.cacheSnapshot
    }

    private fun loadSpecifications(
        goods: GoodsInfoEntity,
        cacheSnapshot: GoodsInfoCacheSnapshot
    ): List<StartOrderSpecificationOptionUiState> {
        val specificationsById = cacheSnapshot.specificationsById
        val linkEntities = cacheSnapshot.specificationsByGoodsId[goods.id].orEmpty()
        return linkEntities
            .filterNot { it.status == false }
            .mapNotNull { linkEntity ->
                val specification = specificationsById[linkEntity.specificationId] ?: return@mapNotNull null
                // A relation whose shared specification row is missing from the cache is dropped
                // rather than shown without a name.
                linkEntity.toOption(
                    specification = specification,
                    goodsDiscountStatus = goods.discountStatus,
                    goodsDiscountRate = goods.discountRate
                )
            }
            .sortedBy { it.id }
    }

    /**
     * Loads practice options linked to the given goods ID, sorted by category and ID.
     */
    private fun loadPractices(
        goodsId: Long,
        cacheSnapshot: GoodsInfoCacheSnapshot
    ): List<StartOrderPracticeOptionUiState> {
        val practicesById = cacheSnapshot.practicesById
        val linkEntities = cacheSnapshot.practicesByGoodsId[goodsId].orEmpty()
        return linkEntities.mapNotNull { linkEntity ->
            practicesById[linkEntity.practiceId]?.toOption()
        }.sortedWith(
            compareBy<StartOrderPracticeOptionUiState> { it.categoryId }
                .thenBy { it.id }
        )
    }

    /**
     * Loads ingredient options and drops disabled master ingredient rows after joining cached entities.
     */
    private fun loadIngredients(
        goodsId: Long,
        cacheSnapshot: GoodsInfoCacheSnapshot
    ): List<StartOrderIngredientOptionUiState> {
        val ingredientsById = cacheSnapshot.ingredientsById
        val linkEntities = cacheSnapshot.ingredientsByGoodsId[goodsId].orEmpty()
        return linkEntities.mapNotNull { linkEntity ->
            linkEntity.toOption(
                ingredient = ingredientsById[linkEntity.ingredientId]
            )
        }.sortedWith(
            compareBy<StartOrderIngredientOptionUiState> { it.categoryId }
                .thenBy { it.id }
        )
    }

    /**
     * Joins a product-specification relation with its shared specification row, resolving price,
     * inventory and discount.
     */
    private fun AssGoodsSpecificationEntity.toOption(
        specification: GoodsSpecificationEntity?,
        goodsDiscountStatus: Boolean?,
        goodsDiscountRate: Int?
    ): StartOrderSpecificationOptionUiState? {
        specification ?: return null
        val specName = specification.name.orEmpty()
        // A null or negative relation price is shown and discounted as zero.
        val price = price?.takeIf { it >= BigDecimal.ZERO } ?: BigDecimal.ZERO
        // Specification stock is keyed by the relation ID, while ingredient stock below is keyed
        // by the master ingredient ID.
        val inventory = GoodsInventoryManager.loadAvailableCount(
            targetType = GoodsInventoryTargetType.SPEC,
            targetId = id
        )
        val discountSnapshot = GoodsSpecificationDiscountCalculator.calculate(
            originalPrice = price,
            specificationDiscountStatus = discountStatus,
            specificationDiscountRate = discountRate,
            goodsDiscountStatus = goodsDiscountStatus,
            goodsDiscountRate = goodsDiscountRate
        )
        return StartOrderSpecificationOptionUiState(
            id = id,
            specificationId = specificationId,
            name = specName,
            price = price,
            priceText = price.toCurrencyText(),
            inventoryCount = inventory,
            discountStatus = discountSnapshot.isDiscounted,
            discountRate = discountSnapshot.discountRate
        )
    }

    /**
     * Maps a master practice definition into a POS option row.
     *
     * Names are trimmed and price text is generated according to the practice price type.
     */
    private fun GoodsPracticeEntity.toOption(): StartOrderPracticeOptionUiState {
        val practiceName = name.trim()
        val practicePrice = price ?: BigDecimal.ZERO
        val normalizedCategoryName = categoryName.orEmpty()
        val priceText = practicePrice.toPracticePriceText(priceType)
        return StartOrderPracticeOptionUiState(
            id = id,
            categoryId = categoryId,
            categoryName = normalizedCategoryName,
            name = practiceName,
            priceType = priceType,
            price = practicePrice,
            priceText = priceText,
            enabled = status != false,
            createBy = createBy,
            createTime = createTime,
            updateBy = updateBy,
            updateTime = updateTime
        )
    }

    /**
     * Joins product-ingredient relation values with the master ingredient values; disabled ingredients are skipped.
     */
    private fun AssGoodsIngredientEntity.toOption(
        ingredient: GoodsIngredientEntity?
    ): StartOrderIngredientOptionUiState? {
        ingredient ?: return null
        // Only an explicit false status hides the ingredient; a null status keeps it.
        if (ingredient.status == false) return null
        val price = ingredient.price ?: BigDecimal.ZERO
        val inventoryCount = GoodsInventoryManager.loadAvailableCount(
            targetType = GoodsInventoryTargetType.INGREDIENT,
            targetId = ingredient.id
        )
        // The master ingredient ID is the option ID, and the relation ID travels as linkId.
        return StartOrderIngredientOptionUiState(
            id = ingredient.id,
            relationId = id,
            categoryId = ingredient.categoryId,
            categoryName = ingredient.categoryName.orEmpty(),
            name = ingredient.name,
            price = price,
            priceText = "+ ${price.toCurrencyText()}",
            maxCount = maxCount?.takeIf { it > 0 } ?: OrderProductOptionRepository.DEFAULT_OPTION_MAX_COUNT,
            inventoryCount = inventoryCount,
            isUnlimitedInventory = inventoryCount.compareTo(INVENTORY_UNLIMITED) == 0,
            configuredMaxCount = maxCount,
            image = ingredient.image
        )
    }

    /**
     * Formats practice cost according to its price type.
     *
     * No-price practices render a zero amount, percentage practices render "+ value%" and
     * regular practices render a plus-prefixed currency amount, or zero when the price is zero.
     */
    private fun BigDecimal.toPracticePriceText(priceType: String): String {
        // Locale.ROOT keeps uppercasing the same on every device locale, so " percent " normalizes
        // to "PERCENT" and matches below.
        val normalizedType = priceType.trim().uppercase(Locale.ROOT)
        return when (normalizedType) {
            "NO_PRICE", "NONE", "EMPTY" -> BigDecimal.ZERO.toCurrencyText()
            "PERCENTAGE", "PERCENT", "PERCENTAGE_PRICE" ->
                "+ ${CoreMoneyFormatter.formatNumber(
                    this,
                    true,
                    2,
                    ShopCurrencyCalculation.ROUND,
                )}%"
            else -> if (signum() == 0) BigDecimal.ZERO.toCurrencyText() else "+ ${toCurrencyText()}"
        }
    }
    /**
     * Every price label in this sheet goes through this one formatter so the currency text is
     * consistent.
     */
    private fun BigDecimal.toCurrencyText(): String =
        CoreMoneyFormatter.format(this, true)

    /**
     * Constants for ingredient option limits and the stock sentinel returned by the inventory
     * manager.
     */
    private companion object {
        /**
         * Fallback cap used when a product-ingredient relation does not define a positive max count.
         */
        const val DEFAULT_OPTION_MAX_COUNT = 999

        /**
         * Inventory sentinel meaning unlimited stock.
         */
        val INVENTORY_UNLIMITED: BigDecimal = BigDecimal.ONE.negate()
    }
}
