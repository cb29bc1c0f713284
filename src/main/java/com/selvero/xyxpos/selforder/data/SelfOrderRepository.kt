package com.selvero.xyxpos.selforder.data

import android.content.Context
import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsDiscountPriceCalculator
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.data.shop.resolveSelfOrderRule
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.util.createQuickOrderBlock
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderMemberUiState
import com.selvero.xyxpos.selforder.bean.SelfSubmittedOrderUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderMode
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfPackageContentUiState
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductSpecificationOptionUiState
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自助点餐数据仓库。
 *
 * Reads the self-order menu, product options and order modes from the local goods cache and shop
 * runtime config. The menu, option dialog and cart inventory builders are extension functions in
 * this package; this class holds the context and the per-item mappings they share.
 */
class SelfOrderRepository(internal val context: Context) {

    /**
     * A mode is available while the shop's self-order rule for its order type is open. A mode
     * without a rule is not available.
     */
    suspend fun loadModeAvailability(): Map<SelfOrderMode, Boolean> = withContext(Dispatchers.IO) {
        val scanConfigs = ShopRuntimeConfigManager.scanConfigs()
        SelfOrderMode.entries.associateWith { mode ->
            scanConfigs.resolveSelfOrderRule(mode.orderType.apiValue)?.open == true
        }
    }

    /**
     * Loads the menu for [rootCategoryId] and [preferredSecondaryCategoryId] from one goods cache
     * snapshot, off the main thread; [selectedCountsByProduct] fills the cards' selected counts.
     */
    suspend fun loadCategoriesAndProducts(
        rootCategoryId: Long,
        preferredSecondaryCategoryId: Long,
        selectedCountsByProduct: Map<Long, Int>
    ): SelfOrderMenuData = withContext(Dispatchers.IO) {
        GoodsInfoManager.ensureCacheReady()
        loadCategoriesAndProducts(
            GoodsInfoManager.cacheSnapshot,
            rootCategoryId,
            selectedCountsByProduct,
            preferredSecondaryCategoryId
        )
    }

    /**
     * Loads the option dialog state of [product] from one goods cache snapshot, off the main thread.
     */
    suspend fun loadProductOptionDialogState(product: SelfOrderProductUiState): SelfProductOptionDialogUiState =
        withContext(Dispatchers.IO) {
            GoodsInfoManager.ensureCacheReady()
            buildProductOptionDialogState(product, GoodsInfoManager.cacheSnapshot)
        }

    /**
     * Prices the cart for the confirm screen from one goods cache snapshot and the shop's current
     * settlement config, off the main thread. Nothing is submitted; a product that left the menu
     * throws [SelfOrderSubmissionException.ProductUnavailable].
     */
    suspend fun buildOrderConfirmation(
        mode: SelfOrderMode,
        items: List<SelfOrderCartItemUiState>,
        allProducts: List<SelfOrderProductUiState>
    ): SelfOrderConfirmUiState = withContext(Dispatchers.IO) {
        val token = ShopDataScope.captureToken()
        GoodsInfoManager.ensureCacheReady(token)
        val draft = buildSelfOrderDraft(
            cartItems = items,
            allProducts = allProducts,
            snapshot = GoodsInfoManager.cacheSnapshot,
            shopId = token.shopId,
            checkStock = false
        )
        val summary = calculateOrderSettlementSummary(draft, ShopRuntimeConfigManager.settlementConfig(), mode)
        buildSelfOrderConfirmUiState(token, items.filter { it.count > 0 }, summary)
    }

    /**
     * Submits the cart as a self-service quick order of [mode] through the order command path, so
     * the master commits it (a self-order device sends it there through the sync layer). Live stock
     * is checked first. A member, when logged in, is attached to the order.
     *
     * An order the master holds for approval comes back as awaiting approval; a saved one carries
     * its take number and any notification issue of the master.
     */
    suspend fun submitOrder(
        mode: SelfOrderMode,
        member: SelfOrderMemberUiState?,
        items: List<SelfOrderCartItemUiState>,
        allProducts: List<SelfOrderProductUiState>
    ): SelfSubmittedOrderUiState = withContext(Dispatchers.IO) {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        GoodsInfoManager.ensureCacheReady(token, database)
        val draft = buildSelfOrderDraft(
            cartItems = items,
            allProducts = allProducts,
            snapshot = GoodsInfoManager.cacheSnapshot,
            shopId = token.shopId,
            checkStock = true
        )
        val summary = calculateSubmitOrderSummary(draft, ShopRuntimeConfigManager.settlementConfig(), mode)
        val result = createQuickOrderBlock(
            submitScopeToken = token,
            items = draft.items,
            packageItems = draft.packageItems,
            identityDatabase = database,
            orderType = mode.orderType,
            orderId = null,
            vipMemId = member?.memberId,
            orderSource = ShopScanConfigSource.SELF.name,
            serviceStaffId = null,
            serviceStaffName = null,
            remark = "",
            dinerCount = 1,
            applySettlementSummary = true,
            asHeldDraft = false,
            deskRecordId = null,
            repository = LocalTableOrderRepository(databaseProvider = { database }),
        )
        val orderModeTitle = context.getString(mode.titleResId)
        val totalAmountText = summary.totalDueAmount.toCurrencyText()
        when (result) {
            is OrderCreateResult.PendingApproval -> SelfSubmittedOrderUiState(
                orderId = result.orderId,
                takeNo = "",
                orderModeTitle = orderModeTitle,
                totalAmountText = totalAmountText,
                awaitingApproval = true,
            )
            is OrderCreateResult.Saved -> SelfSubmittedOrderUiState(
                orderId = requireNotNull(result.order.id) { "自助订单提交后缺少订单 ID" },
                takeNo = result.order.takeNo.orEmpty().ifBlank { result.order.orderSn.orEmpty() },
                orderModeTitle = orderModeTitle,
                totalAmountText = totalAmountText,
                syncIssue = result.syncIssue,
                actualPaymentRequired = member != null,
            )
            OrderCreateResult.Failed -> throw IllegalStateException("自助订单提交失败")
        }
    }

    /**
     * The category itself plus all of its descendants. A parent loop in the data ends instead of
     * recursing forever.
     */
    internal fun descendantCategoryIds(categories: List<GoodsCategoryEntity>, categoryId: Long): Set<Long> {
        val childrenByParentId = categories.groupBy { category -> category.pid?.takeIf { it > 0L } ?: 0L }
        val result = LinkedHashSet<Long>()
        fun collect(id: Long) {
            if (result.add(id)) {
                childrenByParentId[id].orEmpty().forEach { collect(it.id) }
            }
        }
        collect(categoryId)
        return result
    }

    /**
     * Inventory count as the self-order screens keep it: unlimited (negative) becomes -1, which
     * callers drop as "no known stock"; a limited count is rounded down to whole items.
     */
    internal fun toSelfOrderStockCount(availableCount: BigDecimal): Int =
        if (availableCount.signum() < 0) {
            -1
        } else {
            availableCount.setScale(0, RoundingMode.DOWN).toInt()
        }

    /**
     * A package can be ordered only with status exactly true, a positive id and shop, and a price
     * of zero or more.
     */
    internal fun GoodsPackageEntity.isSelfOrderEnabled(): Boolean {
        val packageDeptId = deptId ?: return false
        val packagePrice = price ?: return false
        return id > 0L && status == true && packageDeptId > 0L && packagePrice >= BigDecimal.ZERO
    }

    /**
     * Menu card state of a single goods. With specifications the cheapest enabled specification
     * price is shown; the product discount is applied by the screens to [SelfOrderProductUiState.price].
     */
    internal fun GoodsInfoEntity.toSelfOrderProductUiState(
        selectedCountByKey: Map<Long, Int>,
        snapshot: GoodsInfoCacheSnapshot,
        categoryMap: Map<Long, GoodsCategoryEntity>,
        unitMap: Map<Long, String>
    ): SelfOrderProductUiState {
        val specificationEnabled = hasSpecification == true
        val enabledSpecifications = if (specificationEnabled) {
            snapshot.specificationsByGoodsId[id].orEmpty().filter { it.status != false }
        } else {
            emptyList()
        }
        val basePrice = enabledSpecifications
            .mapNotNull { specification -> specification.price?.takeIf { it >= BigDecimal.ZERO } }
            .minOrNull()
            ?: price
            ?: BigDecimal.ZERO
        val displayPrice = GoodsDiscountPriceCalculator.calculate(basePrice, discountStatus, discountRate)
        val stockCount = toSelfOrderStockCount(
            GoodsInventoryManager.loadProductAvailableCount(id, enabledSpecifications.map { it.id })
        ).takeIf { it >= 0 }
        val ownCategoryId = categoryId ?: 0L
        return SelfOrderProductUiState(
            id = id,
            categoryId = ownCategoryId,
            name = name.orEmpty(),
            price = basePrice,
            priceText = displayPrice.discountedPrice.toCurrencyText(),
            discountStatus = discountStatus,
            discountRate = discountRate,
            rootCategoryId = rootCategoryIdOf(ownCategoryId, categoryMap),
            targetId = id,
            isPackage = false,
            code = code?.takeIf { it.isNotBlank() },
            remark = remark?.takeIf { it.isNotBlank() },
            coverUrl = cover?.trim()?.takeIf { it.isNotBlank() },
            imageTintArgb = id.toProductTintArgb(),
            unitId = unitId,
            unitName = unitId?.let { unitMap[it] }?.takeIf { it.isNotBlank() },
            stallId = stallId,
            hasSpecification = specificationEnabled,
            hasIngredient = hasIngredient == true,
            ingredientLimit = ingredientLimit == true,
            ingredientMaxCount = ingredientMaxCount?.takeIf { ingredientLimit == true && it > 0 },
            hasPractice = hasPractice == true,
            requiredPractice = requiredPractice == true,
            practiceMultiple = practiceMultiple == true,
            minCount = minCount?.takeIf { it > 0 } ?: 1,
            incrementCount = incrementCount?.takeIf { it > 0 } ?: 1,
            requiresManualSelection = specificationEnabled || hasPractice == true || hasIngredient == true,
            soldOut = stockCount == 0,
            stockCount = stockCount,
            selectedCount = selectedCountByKey[id] ?: 0,
            originalPriceText = basePrice.toCurrencyText().takeIf { displayPrice.isDiscounted },
            description = description?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Menu card state of a package. Packages take negative ids so they never collide with goods
     * ids; [SelfOrderProductUiState.targetId] keeps the package id. Its contents are shown in the
     * option dialog, so it always asks for a manual selection.
     */
    internal fun GoodsPackageEntity.toSelfOrderProductUiState(
        selectedCountByKey: Map<Long, Int>,
        snapshot: GoodsInfoCacheSnapshot,
        categoryMap: Map<Long, GoodsCategoryEntity>
    ): SelfOrderProductUiState {
        val uiId = -(id.coerceAtMost(Long.MAX_VALUE - 1) + 1L)
        val packagePrice = price ?: BigDecimal.ZERO
        val stockCount = toSelfOrderStockCount(
            GoodsInventoryManager.loadPackageAvailableCount(
                id,
                deptId,
                snapshot.packageGoodsByPackageId[id].orEmpty()
            )
        ).takeIf { it >= 0 }
        val ownCategoryId = categoryId ?: 0L
        return SelfOrderProductUiState(
            id = uiId,
            categoryId = ownCategoryId,
            name = name.orEmpty(),
            price = packagePrice,
            priceText = packagePrice.toCurrencyText(),
            rootCategoryId = rootCategoryIdOf(ownCategoryId, categoryMap),
            targetId = id,
            isPackage = true,
            code = code?.takeIf { it.isNotBlank() },
            coverUrl = cover?.trim()?.takeIf { it.isNotBlank() },
            imageTintArgb = uiId.toProductTintArgb(),
            requiresManualSelection = true,
            soldOut = stockCount == 0,
            stockCount = stockCount,
            selectedCount = selectedCountByKey[uiId] ?: 0,
            description = description?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Contents of a package in goods id order. Rows whose goods is not in the snapshot are left
     * out, so an empty list means the contents are not available.
     */
    internal fun loadPackageItems(packageId: Long, snapshot: GoodsInfoCacheSnapshot): List<SelfPackageContentUiState> =
        snapshot.packageGoodsByPackageId[packageId].orEmpty()
            .mapNotNull { relation ->
                val goodsId = relation.goodsId?.takeIf { it > 0L } ?: return@mapNotNull null
                val goods = snapshot.goodsById[goodsId] ?: return@mapNotNull null
                val stockCount = toSelfOrderStockCount(
                    GoodsInventoryManager.loadAvailableCount(GoodsInventoryTargetType.GOODS, goodsId)
                ).takeIf { it >= 0 }
                SelfPackageContentUiState(
                    goodsId = goodsId,
                    name = goods.name ?: relation.goodsName.orEmpty(),
                    count = relation.quantity?.takeIf { it > 0 } ?: 1,
                    price = relation.price ?: goods.price ?: BigDecimal.ZERO,
                    coverUrl = goods.cover?.trim()?.takeIf { it.isNotBlank() },
                    stallId = relation.stallId ?: goods.stallId,
                    soldOut = stockCount == 0,
                    stockCount = stockCount,
                    relationId = relation.id,
                )
            }
            .sortedWith(PackageContentGoodsIdComparator<SelfPackageContentUiState>())

    /**
     * Enabled specifications of a goods in relation id order. Stock is kept per relation id.
     */
    internal fun loadSpecificationOptions(
        goodsId: Long,
        snapshot: GoodsInfoCacheSnapshot
    ): List<SelfProductSpecificationOptionUiState> =
        snapshot.specificationsByGoodsId[goodsId].orEmpty()
            .filterNot { it.status == false }
            .mapNotNull { relation ->
                val specification = snapshot.specificationsById[relation.specificationId] ?: return@mapNotNull null
                val specificationPrice = relation.price?.takeIf { it >= BigDecimal.ZERO } ?: BigDecimal.ZERO
                val stockCount = toSelfOrderStockCount(
                    GoodsInventoryManager.loadAvailableCount(GoodsInventoryTargetType.SPEC, relation.id)
                ).takeIf { it >= 0 }
                SelfProductSpecificationOptionUiState(
                    id = relation.id,
                    specificationId = relation.specificationId,
                    name = specification.name.orEmpty(),
                    price = specificationPrice,
                    priceText = specificationPrice.toCurrencyText(),
                    coverUrl = relation.cover?.trim()?.takeIf { it.isNotBlank() },
                    soldOut = stockCount == 0,
                    stockCount = stockCount,
                )
            }
            .sortedWith(SpecificationOptionIdComparator<SelfProductSpecificationOptionUiState>())

    /**
     * Enabled practices of a goods, by category and then id.
     */
    internal fun loadPracticeOptions(
        goodsId: Long,
        snapshot: GoodsInfoCacheSnapshot
    ): List<SelfProductPracticeOptionUiState> =
        snapshot.practicesByGoodsId[goodsId].orEmpty()
            .mapNotNull { relation -> snapshot.practicesById[relation.practiceId] }
            .filterNot { it.status == false }
            .map { practice ->
                val practicePrice = practice.price ?: BigDecimal.ZERO
                SelfProductPracticeOptionUiState(
                    id = practice.id,
                    categoryId = practice.categoryId,
                    categoryName = practice.categoryName.orEmpty(),
                    name = practice.name.trim(),
                    priceType = practice.priceType,
                    price = practicePrice,
                    priceText = practicePrice.toPracticePriceText(practice.priceType),
                    createBy = practice.createBy,
                    createTime = practice.createTime,
                    updateBy = practice.updateBy,
                    updateTime = practice.updateTime,
                )
            }
            .sortedWith(
                LoadPracticeOptionsCategoryThenIdComparator(LoadPracticeOptionsCategoryComparator<SelfProductPracticeOptionUiState>())
            )

    /**
     * Enabled ingredients of a goods, by category and then id. The option id is the ingredient id;
     * stock is kept per ingredient.
     */
    internal fun loadIngredientOptions(
        goodsId: Long,
        snapshot: GoodsInfoCacheSnapshot
    ): List<SelfProductIngredientOptionUiState> =
        snapshot.ingredientsByGoodsId[goodsId].orEmpty()
            .mapNotNull { relation ->
                val ingredient = snapshot.ingredientsById[relation.ingredientId] ?: return@mapNotNull null
                if (ingredient.status == false) return@mapNotNull null
                val ingredientPrice = ingredient.price ?: BigDecimal.ZERO
                val stockCount = toSelfOrderStockCount(
                    GoodsInventoryManager.loadAvailableCount(GoodsInventoryTargetType.INGREDIENT, ingredient.id)
                ).takeIf { it >= 0 }
                SelfProductIngredientOptionUiState(
                    id = ingredient.id,
                    relationId = relation.id,
                    categoryId = ingredient.categoryId,
                    categoryName = ingredient.categoryName.orEmpty(),
                    name = ingredient.name,
                    price = ingredientPrice,
                    priceText = "+ ${ingredientPrice.toCurrencyText()}",
                    maxCount = relation.maxCount?.takeIf { it > 0 } ?: DEFAULT_OPTION_MAX_COUNT,
                    coverUrl = ingredient.image?.trim()?.takeIf { it.isNotBlank() },
                    soldOut = stockCount == 0,
                    stockCount = stockCount,
                    configuredMaxCount = relation.maxCount,
                    image = ingredient.image,
                )
            }
            .sortedWith(
                SelfProductIngredientCategoryThenIdComparator<SelfProductIngredientOptionUiState>(
                    SelfProductIngredientCategoryComparator<SelfProductIngredientOptionUiState>()
                )
            )

    /**
     * Walks up the parents while they are in the category list; a category whose parent is
     * missing or not positive is its own root, as in the menu's root list.
     */
    private fun rootCategoryIdOf(categoryId: Long, categoryMap: Map<Long, GoodsCategoryEntity>): Long {
        var current = categoryId
        val visited = HashSet<Long>()
        while (visited.add(current)) {
            val parentId = categoryMap[current]?.pid?.takeIf { it > 0L } ?: break
            if (parentId !in categoryMap) break
            current = parentId
        }
        return current
    }

    /**
     * No-price practices show zero, percentage practices "+ value%", and the rest a plus-prefixed
     * amount, or zero when the price is zero.
     */
    private fun BigDecimal.toPracticePriceText(priceType: String): String =
        when (priceType.trim().uppercase(Locale.ROOT)) {
            "NO_PRICE", "NONE", "EMPTY" -> BigDecimal.ZERO.toCurrencyText()
            "PERCENTAGE", "PERCENT", "PERCENTAGE_PRICE" ->
                "+ ${CoreMoneyFormatter.formatNumber(this, true, 2, ShopCurrencyCalculation.ROUND)}%"
            else -> if (signum() == 0) BigDecimal.ZERO.toCurrencyText() else "+ ${toCurrencyText()}"
        }

    /** Stable placeholder tint picked from the product id; package ids are negative. */
    private fun Long.toProductTintArgb(): Long {
        val palette = PRODUCT_TINT_PALETTE
        return palette[((this % palette.size + palette.size) % palette.size).toInt()]
    }

    private companion object {
        /** Cap used when a goods-ingredient relation sets no positive max count. */
        const val DEFAULT_OPTION_MAX_COUNT = 999

        /** The same ten placeholder tints as the POS product cards. */
        val PRODUCT_TINT_PALETTE = listOf(
            4293306748L,
            4290041758L,
            4291338362L,
            4286470727L,
            4292200377L,
            4290283872L,
            4288308537L,
            4291867226L,
            4287258696L,
            4292189031L,
        )
    }
}
