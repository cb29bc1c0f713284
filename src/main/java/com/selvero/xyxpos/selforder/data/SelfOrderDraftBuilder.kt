/*
 * Builds an order draft from the guest's cart against a single goods cache snapshot.
 * buildSelfOrderDraft resolves each cart line to its menu product, decides between package and
 * goods, checks that the snapshot entry is enabled and belongs to the shop, and then maps it with
 * toSelfOrderPackageItem or toSelfOrderGoodsItem. Only after every line is built does
 * requireSelfOrderStock add up the demand per inventory target and compare it with live stock.
 * Because all lookups use the passed snapshot, prices and names stay consistent across lines even
 * if the cache is refreshed meanwhile.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.goods.GoodsDiscountPriceCalculator
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.isStandaloneSaleAvailable
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageGoodsSnapshotParser
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import java.math.BigDecimal

/**
 * Turns the cart into order goods and package items from one goods cache snapshot of [shopId].
 * Prices, names and flags come from the master data in the snapshot; the cart only adds what the
 * guest chose (count, specification, practices, ingredients and their amounts).
 *
 * A line whose product left the menu or the master data throws
 * [SelfOrderSubmissionException.ProductUnavailable]; when [checkStock] is set, a stock target with
 * nothing left throws [SelfOrderSubmissionException.SoldOut] and one with too little throws
 * [SelfOrderSubmissionException.InsufficientStock]. Zero-count lines are left out.
 */
internal fun SelfOrderRepository.buildSelfOrderDraft(
    cartItems: List<SelfOrderCartItemUiState>,
    allProducts: List<SelfOrderProductUiState>,
    snapshot: GoodsInfoCacheSnapshot,
    shopId: Long,
    checkStock: Boolean,
): SelfOrderDraft {
    // Lines with a count of zero or below are dropped here, and the stock check reuses this
    // filtered list, so those lines never count as demand.
    val activeItems = cartItems.filter { it.count > 0 }
    // If two products share an id, associateBy keeps the last one.
    val productById = allProducts.associateBy { it.id }
    val categoryNameById = snapshot.categories.associate { it.id to it.name.orEmpty() }
    val unitNameById = snapshot.units.associate { it.id to it.name.orEmpty().trim() }
    val goodsItems = ArrayList<OrderGoodsItemEntity>()
    val packageItems = ArrayList<OrderPackageItemEntity>()
    activeItems.forEach { item ->
        val product = productById[item.productId]
            ?: throw SelfOrderSubmissionException.ProductUnavailable()
        // A line counts as a package when either the cart line or its menu product says so;
        // targetId then holds the real package id, not the product's negative menu id.
        if (item.isPackage || product.isPackage) {
            // The package must exist in the snapshot, pass isSelfOrderEnabled and belong to this
            // shop; otherwise the whole draft fails.
            val pkg = snapshot.packagesById[item.targetId]
                ?.takeIf { it.isSelfOrderEnabled() && it.deptId == shopId }
                ?: throw SelfOrderSubmissionException.ProductUnavailable()
            packageItems += pkg.toSelfOrderPackageItem(item, snapshot, categoryNameById, shopId)
        } else {
            // Unlike packages, goods are checked with isStandaloneSaleAvailable, besides the same
            // shop match.
            val goods = snapshot.goodsById[item.targetId]
                ?.takeIf { it.isStandaloneSaleAvailable() && it.deptId == shopId }
                ?: throw SelfOrderSubmissionException.ProductUnavailable()
            goodsItems += goods.toSelfOrderGoodsItem(item, snapshot, categoryNameById, unitNameById, shopId)
        }
    }
    // Stock is checked only after every line has mapped, so an unavailable product is reported
    // before any stock error.
    if (checkStock) {
        requireSelfOrderStock(activeItems, productById, snapshot)
    }
    // Goods and package lines are kept in two lists, each in cart order.
    return SelfOrderDraft(items = goodsItems, packageItems = packageItems)
}

/**
 * One order goods line. The base price is the enabled specification's price when the line has a
 * specification, else the goods price; the goods discount is applied to it as on the menu card.
 */
private fun GoodsInfoEntity.toSelfOrderGoodsItem(
    item: SelfOrderCartItemUiState,
    snapshot: GoodsInfoCacheSnapshot,
    categoryNameById: Map<Long, String>,
    unitNameById: Map<Long, String>,
    shopId: Long,
): OrderGoodsItemEntity {
    // A line with a specId needs an enabled relation of this same goods; a null status counts as
    // enabled. A relation that is missing, disabled or belongs to other goods makes the draft
    // fail.
    val specRelation = item.specId?.let { specId ->
        snapshot.specificationRelationsById[specId]
            ?.takeIf { it.goodsId == id && it.status != false }
            ?: throw SelfOrderSubmissionException.ProductUnavailable()
    }
    // With a specification, a null or negative spec price becomes zero and does not fall back to
    // the goods price. For example, a spec price of -1 gives a base price of 0. The goods price,
    // and then zero, applies only when the line has no specification.
    val basePrice = specRelation?.let { relation -> relation.price?.takeIf { it >= BigDecimal.ZERO } ?: BigDecimal.ZERO }
        ?: price
        ?: BigDecimal.ZERO
    // Only discountedPrice is kept from the result; price stores the undiscounted base.
    val discount = GoodsDiscountPriceCalculator.calculate(basePrice, discountStatus, discountRate)
    // Uses the master specification name when it can be found, and otherwise the text the cart
    // showed.
    val specName = specRelation?.let { snapshot.specificationsById[it.specificationId]?.name } ?: item.specText
    return OrderGoodsItemEntity(
        id = null,
        detailId = null,
        goodsId = id,
        name = name ?: item.name,
        categoryId = categoryId,
        code = code,
        price = basePrice,
        discountPrice = discount.discountedPrice,
        vipPrice = specRelation?.vipPrice ?: vipPrice,
        discountStatus = discountStatus,
        discountRate = discountRate,
        unitId = unitId,
        stallId = stallId,
        hasSpecification = hasSpecification,
        hasIngredient = hasIngredient,
        ingredientLimit = ingredientLimit,
        hasPractice = hasPractice,
        requiredPractice = requiredPractice,
        practiceMultiple = practiceMultiple,
        weightDishes = weightDishes,
        exclusive = exclusive,
        ingredientItems = item.ingredientItemsJson?.takeIf { hasIngredient == true && item.ingredientCountsById.isNotEmpty() },
        practiceItems = item.practiceItemsJson?.takeIf { hasPractice == true && !item.practiceText.isNullOrBlank() },
        remark = null,
        makeTime = makeTime,
        maxCount = ingredientMaxCount,
        dateRange = dateRange,
        weekRange = weekRange,
        timeRange = timeRange,
        tempPriceChange = tempPriceChange,
        usedDiscount = usedDiscount,
        minCount = minCount,
        incrementCount = incrementCount,
        description = description,
        orderId = null,
        categoryName = categoryId?.let { categoryNameById[it] },
        unitName = unitId?.let { unitNameById[it] }?.takeIf { it.isNotBlank() },
        serveMeal = false,
        kdsProcess = null,
        mealEndTime = null,
        quantity = BigDecimal.valueOf(item.count.toLong()),
        mealedCount = BigDecimal.ZERO,
        refundCount = BigDecimal.ZERO,
        deptId = shopId,
        createBy = null,
        createTime = null,
        updateBy = null,
        updateTime = null,
        cover = item.coverUrl ?: cover,
        specId = specRelation?.id,
        practiceAmount = item.practiceAmount,
        ingredientAmount = item.ingredientAmount,
        specName = specName,
    )
}

/**
 * One order package line. Its contents are the package's configured relations, each with the
 * current goods price and stall, as the order snapshot check expects.
 */
private fun GoodsPackageEntity.toSelfOrderPackageItem(
    item: SelfOrderCartItemUiState,
    snapshot: GoodsInfoCacheSnapshot,
    categoryNameById: Map<Long, String>,
    shopId: Long,
): OrderPackageItemEntity {
    // Every configured relation must resolve to goods of this shop whose status is exactly true.
    // One bad relation makes the whole package unavailable rather than being skipped.
    val contents = snapshot.packageGoodsByPackageId[id].orEmpty().map { relation ->
        val goods = relation.goodsId?.let { snapshot.goodsById[it] }
            ?.takeIf { it.status == true && it.deptId == shopId }
            ?: throw SelfOrderSubmissionException.ProductUnavailable()
        // The content price is the goods' current price, not the price stored on the relation, and
        // the quantity must be positive.
        OrderPackageGoodsSnapshotParser.Item(
            relationId = relation.id,
            goodsId = goods.id,
            goodsName = goods.name ?: relation.goodsName.orEmpty(),
            quantity = relation.quantity?.takeIf { it > 0 } ?: throw SelfOrderSubmissionException.ProductUnavailable(),
            price = goods.price ?: throw SelfOrderSubmissionException.ProductUnavailable(),
            stallId = goods.stallId,
        )
    }
    // A null encoding result is treated as an unavailable product.
    val contentsJson = OrderPackageGoodsSnapshotParser.encode(contents)
        ?: throw SelfOrderSubmissionException.ProductUnavailable()
    // The line price is the package's own price, not the sum of its contents.
    return OrderPackageItemEntity(
        id = null,
        detailId = null,
        packageId = id,
        code = code,
        name = name ?: item.name,
        status = status,
        price = price,
        categoryId = categoryId,
        remark = null,
        orderId = null,
        categoryName = categoryId?.let { categoryNameById[it] },
        serveMeal = false,
        cover = cover,
        mealEndTime = null,
        quantity = item.count,
        mealedCount = 0,
        refundCount = 0,
        deptId = shopId,
        items = contentsJson,
        createBy = null,
        createTime = null,
        updateBy = null,
        updateTime = null,
    )
}

/**
 * Checks the live stock of every target the cart draws on: a specification, a goods, a package or
 * an ingredient. Lines on the same target are added up first. Unlimited stock is never checked.
 */
private fun SelfOrderRepository.requireSelfOrderStock(
    items: List<SelfOrderCartItemUiState>,
    productById: Map<Long, SelfOrderProductUiState>,
    snapshot: GoodsInfoCacheSnapshot,
) {
    // Keys pair the type with the id, so the same id counts separately as goods, spec, package or
    // ingredient. Insertion order decides which failing target is reported first.
    val requiredByTarget = LinkedHashMap<Pair<GoodsInventoryTargetType, Long>, Int>()
    items.forEach { item ->
        val target = when {
            // Uses the same package rule as the draft builder. A line with a specification draws
            // on the spec's stock instead of the goods stock.
            item.isPackage || productById[item.productId]?.isPackage == true -> GoodsInventoryTargetType.PACKAGE to item.targetId
            item.specId != null -> GoodsInventoryTargetType.SPEC to item.specId
            else -> GoodsInventoryTargetType.GOODS to item.targetId
        }
        // Lines on the same target add up: two lines of one spec with counts 2 and 3 require 5.
        requiredByTarget[target] = (requiredByTarget[target] ?: 0) + item.count
        // Ingredient counts are per item, so 2 of an ingredient on a line of 3 items requires 6.
        item.ingredientCountsById.forEach { (ingredientId, perItem) ->
            val required = perItem * item.count
            if (required > 0) {
                val ingredientTarget = GoodsInventoryTargetType.INGREDIENT to ingredientId
                requiredByTarget[ingredientTarget] = (requiredByTarget[ingredientTarget] ?: 0) + required
            }
        }
    }
    requiredByTarget.forEach { (target, requiredCount) ->
        val (targetType, targetId) = target
        // Package availability is derived from the package id, its shop and its content relations;
        // every other type is read by type and id.
        val available = if (targetType == GoodsInventoryTargetType.PACKAGE) {
            val pkg = snapshot.packagesById[targetId]
            GoodsInventoryManager.loadPackageAvailableCount(
                targetId,
                pkg?.deptId,
                snapshot.packageGoodsByPackageId[targetId].orEmpty()
            )
        } else {
            GoodsInventoryManager.loadAvailableCount(targetType, targetId)
        }
        // A limited count is rounded down first, so 2.7 available allows only 2.
        val stockCount = toSelfOrderStockCount(available)
        // A negative count means unlimited stock.
        if (stockCount < 0) return@forEach
        // The first failing target throws and stops the loop. With 5 required and 3 available,
        // this throws InsufficientStock(3).
        if (stockCount == 0) throw SelfOrderSubmissionException.SoldOut()
        if (requiredCount > stockCount) throw SelfOrderSubmissionException.InsufficientStock(stockCount)
    }
}
