/*
 * Supports the order and start-order pages by turning product selections into line items,
 * rebuilding editable lines from settled order goods, building the entities sent on submit, and
 * checking inventory locks around submission. It also shapes payment and refund dialog state,
 * discount option ids, customer display lines and user-facing failure messages. Selection maps
 * keyed by product id feed buildSelectedItems and calculateSelectedTotalAmount. The MutableList
 * extensions then edit configured lines, matched by lineId or productId. Inventory checks run
 * under a ShopDataScopeToken: syncAndCheckSubmitInventory runs before submit and
 * finalizeSubmittedInventoryLocks after it. Entity conversion reads the current shop id from
 * ShopDataScope, and money text follows OrderMoneyCalculationContext.current().
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayLine
import com.selvero.xyxpos.core.data.desk.sortedByCateringXDeskOrder
import com.selvero.xyxpos.core.data.goods.GoodsDiscountPriceCalculator
import com.selvero.xyxpos.core.data.goods.GoodsInventoryInsufficientException
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockConflict
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.operationCount
import com.selvero.xyxpos.core.data.order.refundOperationCount
import com.selvero.xyxpos.core.data.order.OrderItemOptionDisplayFormatter
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscountType
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderSubmissionSnapshotException
import com.selvero.xyxpos.core.data.order.toUserText
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.paymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.requiresPaymentResultConfirmation
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.network.isHttpRequestTimeout
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import com.selvero.xyxpos.pos.bean.order.OrderDiscountOptionUiState
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderMemberPaymentDialogUiState
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.OrderPaymentDialogUiState
import com.selvero.xyxpos.pos.bean.order.OrderPaymentMethodType
import com.selvero.xyxpos.pos.bean.order.OrderPaymentRefundUiState
import com.selvero.xyxpos.pos.bean.order.OrderReceivedPaymentUiState
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductIndexUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.selvero.xyxpos.pos.dialog.WaiterStaffItemUiState

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.corebase.R as CoreBaseR

/**
 * Option id shared by percentage and fixed-amount discounts; resolveSelectedDiscountId and
 * matchesDiscountOption both map those two types onto this one id.
 */
internal const val ORDER_DISCOUNT_OPTION_MANUAL = "manual_discount"
/**
 * Option id for the FREE discount type, kept in step with resolveSelectedDiscountId and
 * matchesDiscountOption.
 */
internal const val ORDER_DISCOUNT_OPTION_FREE = "free_order"
internal const val INVENTORY_LOCK_SYNC_DEBOUNCE_MILLIS = 120L

/**
 * Runs on the IO dispatcher around the blocking desk cache refresh. It returns desks the order can
 * move to: not the order's current desk, not explicitly disabled, and not held by an open desk
 * record, sorted with sortedByCateringXDeskOrder.
 */
internal suspend fun loadMoveDeskTargets(
    orderId: Long,
    fallbackDeskId: Long?,
): List<OrderMoveDeskUiState> = withContext(Dispatchers.IO) {
    // The desk recorded for the order wins. fallbackDeskId is used only when there is no record or
    // its deskId is null. If both are null, no desk is excluded as "current".
    val currentDeskId = OrderUtil.loadDeskRecordByOrderId(orderId)?.deskId ?: fallbackDeskId
    val deskQueryResult = DeskInfoUtil.refreshDeskQueryCacheBlocking()
    // A record counts as open only while its closeTime is null or blank; every desk id on such a
    // record is treated as occupied.
    val activeDeskRecords = deskQueryResult.activeDeskRecordMap.values
        .filter { it.closeTime.isNullOrBlank() }
    val occupiedDeskIds = activeDeskRecords.mapNotNull { it.deskId }.toSet()
    // Only status == false excludes a desk, so a null status counts as usable. A blank or missing
    // name is shown as the desk id text.
    deskQueryResult.desks
        .filter { desk -> currentDeskId == null || desk.id != currentDeskId }
        .filter { desk -> desk.status != false }
        .filter { desk -> desk.id !in occupiedDeskIds }
        .sortedByCateringXDeskOrder()
        .map { desk ->
            OrderMoveDeskUiState(
                deskId = desk.id,
                name = desk.name.orEmpty().ifBlank { desk.id.toString() },
                areaName = desk.deskArea?.name.orEmpty(),
            )
        }
}

/**
 * Same filtering as loadMoveDeskTargets, but the source desk is given directly instead of being
 * looked up from an order record.
 */
internal suspend fun loadOpenDeskMoveTargets(sourceDeskId: Long): List<OrderMoveDeskUiState> =
    withContext(Dispatchers.IO) {
        val deskQueryResult = DeskInfoUtil.refreshDeskQueryCacheBlocking()
        val activeDeskRecords = deskQueryResult.activeDeskRecordMap.values
            .filter { it.closeTime.isNullOrBlank() }
        val occupiedDeskIds = activeDeskRecords.mapNotNull { it.deskId }.toSet()
        deskQueryResult.desks
            .filter { desk -> desk.id != sourceDeskId }
            .filter { desk -> desk.status != false }
            .filter { desk -> desk.id !in occupiedDeskIds }
            .sortedByCateringXDeskOrder()
            .map { desk ->
                OrderMoveDeskUiState(
                    deskId = desk.id,
                    name = desk.name.orEmpty().ifBlank { desk.id.toString() },
                    areaName = desk.deskArea?.name.orEmpty(),
                )
            }
    }

/**
 * Shows only the name when the phone is blank or the "--" placeholder; otherwise it shows "name /
 * phone".
 */
internal fun OpenDeskMemberUiState.toOrderMemberDisplayText(): String =
    if (phoneValue == "--" || phoneValue.isBlank()) name else "$name / $phoneValue"

/**
 * Each selected product becomes one line whose lineId equals its productId. Counts for ids missing
 * from productById are dropped. Lines sort by selectedOrder value descending, then by index
 * position. Example: A (order 5, position 2), B (order 5, position 1) and C (order 9) come out as
 * C, B, A. A missing order value sorts as 0, and a missing position sorts as Int.MAX_VALUE.
 */
internal fun buildSelectedItems(
    productIndex: StartOrderProductIndexUiState,
    selectedCounts: Map<Long, Int>,
    selectedOrder: Map<Long, Long>,
    selectedRemarks: Map<Long, String>
): List<StartOrderSelectedItemUiState> =
    selectedCounts.mapNotNull { (id, count) ->
        val product = productIndex.productById[id] ?: return@mapNotNull null
        // The original total is filled only when discountStatus is true; otherwise it stays null
        // and no struck-through price is shown.
        Triple(
            selectedOrder[product.id] ?: 0L,
            productIndex.positionById[product.id] ?: Int.MAX_VALUE,
            StartOrderSelectedItemUiState(
                lineId = product.id,
                productId = product.id,
                name = product.name,
                specText = product.specText,
                practiceText = product.practiceText,
                ingredientText = product.ingredientText,
                remarkText = selectedRemarks[product.id]?.takeIf { it.isNotBlank() },
                packageChildren = product.packageChildren,
                count = count,
                totalPriceText = formatCurrency(product.unitPrice.multiply(BigDecimal.valueOf(count.toLong()))),
                originalTotalPriceText = product.originalUnitPrice
                    ?.takeIf { product.discountStatus }
                    ?.multiply(BigDecimal.valueOf(count.toLong()))
                    ?.let(::formatCurrency),
                baseUnitPrice = product.originalUnitPrice,
                unitPrice = product.unitPrice,
                originalUnitPrice = product.originalUnitPrice,
                discountStatus = product.discountStatus,
                discountRate = product.discountRate,
                categoryId = product.categoryId,
                code = product.code,
                unitId = product.unitId,
                stallId = product.stallId,
                quantity = BigDecimal.valueOf(count.toLong())
            )
        )
    }
        .sortedWith(
            compareByDescending<Triple<Long, Int, StartOrderSelectedItemUiState>> { it.first }
                .thenBy { it.second }
        )
        .map { it.third }

/**
 * Total = sum of unitPrice × count over the plain selections, plus each configured line's
 * resolveLineAmount. Example: a plain item at 12.50 × 2 and a weighed configured line whose
 * unitPrice is 8.30 give 25.00 + 8.30 = 33.30.
 */
internal fun calculateSelectedTotalAmount(
    productIndex: StartOrderProductIndexUiState,
    selectedCounts: Map<Long, Int>,
    configuredSelectedItems: List<StartOrderSelectedItemUiState>
): BigDecimal {
    // Selected ids that are not in productById add nothing to the total.
    val productOrderAmounts = selectedCounts.mapNotNull { (productId, count) ->
        val product = productIndex.productById[productId] ?: return@mapNotNull null
        Pair(
            productIndex.positionById[productId] ?: Int.MAX_VALUE,
            product.unitPrice.multiply(BigDecimal.valueOf(count.toLong()))
        )
    }.sortedBy { it.first }
    val plainAmount = productOrderAmounts.fold(BigDecimal.ZERO) { acc, amount ->
        acc.add(amount.second)
    }
    // Configured lines are not multiplied here; resolveLineAmount decides per line whether count
    // applies.
    val configuredAmount = configuredSelectedItems.fold(BigDecimal.ZERO) { acc, item ->
        acc.add(item.resolveLineAmount())
    }
    return plainAmount.add(configuredAmount)
}

/**
 * Sums counts over every line with this productId, so several configured variants of one product
 * add together.
 */
internal fun List<StartOrderSelectedItemUiState>.sumOfProductCount(productId: Long): Int =
    asSequence()
        .filter { item -> item.productId == productId }
        .sumOf { item -> item.count }

/**
 * For weight dishes unitPrice already holds the whole line amount (buildSettledSelectedItems
 * stores the line amount there), so count must not multiply it again.
 */
internal fun StartOrderSelectedItemUiState.resolveLineAmount(): BigDecimal =
    if (weightDishes) unitPrice else unitPrice.multiply(BigDecimal.valueOf(count.toLong()))

/**
 * Only weight-dish lines can be invalid, when their quantity is null, zero or negative;
 * count-based lines are never flagged.
 */
internal fun List<StartOrderSelectedItemUiState>.hasInvalidQuantity(): Boolean =
    any { item ->
        item.weightDishes && (item.quantity == null || item.quantity <= BigDecimal.ZERO)
    }

/**
 * A new lineId is inserted at the front of the list; an existing lineId is replaced in place and
 * keeps its position.
 */
internal fun MutableList<StartOrderSelectedItemUiState>.replaceConfiguredItem(
    lineId: Long,
    item: StartOrderSelectedItemUiState
) {
    val index = indexOfFirst { current -> current.lineId == lineId }
    if (index < 0) {
        add(0, item)
    } else {
        this[index] = item
    }
}

/**
 * Only a weight-dish line with this lineId is updated; if none matches, nothing happens.
 */
internal fun MutableList<StartOrderSelectedItemUiState>.updateConfiguredItemQuantity(
    lineId: Long,
    quantity: BigDecimal
) {
    val index = indexOfFirst { item -> item.lineId == lineId && item.weightDishes }
    if (index < 0) return
    this[index] = this[index].withUpdatedQuantity(quantity)
}

/**
 * Returns true only when a weight-dish line with this lineId was removed; a null id or no match
 * returns false.
 */
internal fun MutableList<StartOrderSelectedItemUiState>.removeConfiguredWeightItem(
    lineId: Long?
): Boolean {
    if (lineId == null) return false
    val index = indexOfFirst { item -> item.lineId == lineId && item.weightDishes }
    if (index < 0) return false
    removeAt(index)
    return true
}

/**
 * Updates only the first line with this productId. A blank remark is stored as null so it is not
 * shown.
 */
internal fun MutableList<StartOrderSelectedItemUiState>.updateSelectedItemRemark(
    productId: Long,
    remark: String
): Boolean {
    val index = indexOfFirst { item -> item.productId == productId }
    if (index < 0) return false
    this[index] = this[index].copy(
        remarkText = remark.ifBlank { null }
    )
    return true
}

/**
 * Steps the first line for this product down by its increment and removes it once it would fall
 * below the minimum. Example: min 2, step 1. Count 3 becomes 2 and stays; count 2 is removed. With
 * min 1 and step 2, count 2 would give 0 and is removed.
 */
internal fun MutableList<StartOrderSelectedItemUiState>.decrementConfiguredProduct(
    product: StartOrderProductUiState
) {
    val existingItem = indexOfFirst { item -> item.productId == product.id }
        .takeIf { it >= 0 }
        ?.let { index -> this[index] }
        ?: return
    // Increment and minimum are clamped to at least 1, so a zero or negative setting still moves
    // one unit.
    val incrementCount = product.incrementCount.coerceAtLeast(1)
    val minCount = product.minCount.coerceAtLeast(1)
    val nextCount = existingItem.count - incrementCount
    if (existingItem.count <= minCount || nextCount < minCount) {
        // The product's index is found again here; it points at the same line that existingItem
        // came from.
        removeAt(indexOfFirst { item -> item.productId == product.id })
        return
    }
    // Both price texts are recomputed from the unit prices for the new count; the original total
    // stays null unless the line is discounted.
    val updatedItem = existingItem.copy(
        count = nextCount,
        totalPriceText = formatCurrency(
            existingItem.unitPrice.multiply(BigDecimal.valueOf(nextCount.toLong()))
        ),
        originalTotalPriceText = existingItem.originalUnitPrice
            ?.takeIf { existingItem.discountStatus }
            ?.multiply(BigDecimal.valueOf(nextCount.toLong()))
            ?.let(::formatCurrency)
    )
    val index = indexOfFirst { item -> item.productId == product.id }
    if (index >= 0) {
        this[index] = updatedItem
    }
}

/**
 * Finds the goods row behind one displayed dish. An itemId takes priority. A dish tied only to a
 * package row matches the id-less goods row that matchesSettlementPackageItem pairs with that
 * package. The row then goes through buildSettledSelectedItems, so a single line is mapped exactly
 * as a full list would be.
 */
internal fun resolveSettledSelectedItem(
    dish: OrderDishUiState,
    items: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    packageChildrenByItemId: Map<Long, List<OrderPackageChildUiState>>
): StartOrderSelectedItemUiState? {
    val targetItem = when {
        dish.itemId != null -> items.firstOrNull { item -> item.id == dish.itemId }
        dish.packageItemId != null -> {
            val packageItem =
                packageItems.firstOrNull { item -> item.id == dish.packageItemId } ?: return null
            items.firstOrNull { item ->
                item.id == null && item.matchesSettlementPackageItem(packageItem)
            }
        }
        else -> null
    } ?: return null
    return buildSettledSelectedItems(
        items = listOf(targetItem),
        packageItems = packageItems,
        packageChildrenByItemId = packageChildrenByItemId
    ).firstOrNull()
}

/**
 * Rebuilds editable lines from settled order goods. A goods row without an id is linked to its
 * parent package row, and the package id then becomes the lineId and the key for packageChildren.
 * Rows that have neither id are logged and dropped.
 */
internal fun buildSettledSelectedItems(
    items: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    packageChildrenByItemId: Map<Long, List<OrderPackageChildUiState>>
): List<StartOrderSelectedItemUiState> = items.mapNotNull { item ->
    val packageItem =
        item.takeIf { it.id == null }?.let { child ->
            packageItems.firstOrNull { parent ->
                child.matchesSettlementPackageItem(parent)
            }
        }
    val dishPackageId = packageItem?.id
    val operationCount = item.operationCount
    val refundOperationCount = item.refundOperationCount
    // 只剩退菜数量时，按退菜数量展示
    val refundOnly = operationCount == 0 && refundOperationCount > 0
    val activeQuantity = if (refundOnly) refundOperationCount else operationCount
    val amountItem = if (refundOnly) item.copy(quantity = item.refundCount) else item
    val activeAmount = OrderGoodsAmountCalculator.lineAmount(amountItem, activeQuantity)
    val originalAmount = OrderGoodsAmountCalculator.originalLineAmount(amountItem, activeQuantity)
    // Weight dishes show the whole line amount as their unit price; resolveLineAmount depends on
    // this.
    val activeUnitPrice = if (item.weightDishes == true) {
        activeAmount
    } else {
        item.resolveDisplayUnitPrice()
    }
    val originalUnitPrice = if (item.weightDishes == true) {
        originalAmount
    } else {
        item.resolveOriginalDisplayUnitPrice()
    }
    // Without a package id or item id the line cannot be edited or refunded, so it is left out
    // rather than given a made-up key.
    val dishItemId = dishPackageId ?: item.id ?: run {
        CoreLogger.e("OrderPage", "结算菜品缺少真实行主键，无法操作 item=$item")
        return@mapNotNull null
    }
    // The original total is shown only when the original unit price is above the active one.
    // Example: price 20, discountPrice 16 and a practice add-on of 2 give active 18 and original
    // 22. discountStatus also requires that gap.
    StartOrderSelectedItemUiState(
        lineId = dishItemId,
        orderItemId = item.id,
        orderPackageItemId = dishPackageId,
        productId = item.goodsId ?: item.id ?: 0L,
        name = item.name.orEmpty(),
        specText = if (packageItem == null) {
            // Spec text is built only for standalone goods; rows linked to a package get null.
            OrderItemOptionDisplayFormatter.specificationText(
                specName = item.specName,
                hasSpecification = item.hasSpecification,
                specId = item.specId,
                deptId = item.deptId
            )
        } else {
            null
        },
        practiceText = OrderItemOptionDisplayFormatter.practiceText(item.practiceItems),
        ingredientText = OrderItemOptionDisplayFormatter.ingredientText(item.ingredientItems),
        ingredientItemsJson = item.ingredientItems,
        practiceItemsJson = item.practiceItems,
        remarkText = item.remark,
        packageChildren = dishPackageId?.let { packageId ->
            packageChildrenByItemId[packageId]
        }.orEmpty(),
        count = activeQuantity,
        totalPriceText = formatCurrency(activeAmount),
        originalTotalPriceText = originalAmount
            .takeIf { originalUnitPrice > activeUnitPrice }
            ?.let(::formatCurrency),
        fullyRefunded = refundOnly,
        specId = item.specId,
        baseUnitPrice = item.price ?: BigDecimal.ZERO,
        unitPrice = activeUnitPrice,
        originalUnitPrice = originalUnitPrice,
        discountStatus = item.discountStatus == true && originalUnitPrice > activeUnitPrice,
        discountRate = item.discountRate,
        practiceAmount = item.practiceAmount,
        ingredientAmount = item.ingredientAmount,
        weightDishes = item.weightDishes == true,
        quantity = amountItem.quantity,
        unitName = item.unitName
    )
}

/**
 * All four fields must match. Null and empty names or createTimes count as equal, and the goods
 * row's goodsId is compared with the package's packageId.
 */
internal fun OrderGoodsItemEntity.matchesSettlementPackageItem(packageItem: OrderPackageItemEntity): Boolean =
    detailId == packageItem.detailId &&
        goodsId == packageItem.packageId &&
        name.orEmpty() == packageItem.name.orEmpty() &&
        createTime.orEmpty() == packageItem.createTime.orEmpty()

/**
 * discountPrice is used only when discountStatus is true, falling back to price and then zero.
 * Practice and ingredient amounts are then added. Example: discountPrice 16 + practice 2 +
 * ingredient 1 = 19.
 */
internal fun OrderGoodsItemEntity.resolveDisplayUnitPrice(): BigDecimal {
    val baseUnitPrice = if (discountStatus == true) {
        discountPrice ?: price ?: BigDecimal.ZERO
    } else {
        price ?: BigDecimal.ZERO
    }
    return baseUnitPrice
        .add(practiceAmount ?: BigDecimal.ZERO)
        .add(ingredientAmount ?: BigDecimal.ZERO)
}

/**
 * Same add-ons as resolveDisplayUnitPrice, but always on the undiscounted price, so it never comes
 * out below the display price when the discount is lower.
 */
internal fun OrderGoodsItemEntity.resolveOriginalDisplayUnitPrice(): BigDecimal =
    (price ?: BigDecimal.ZERO)
        .add(practiceAmount ?: BigDecimal.ZERO)
        .add(ingredientAmount ?: BigDecimal.ZERO)

/**
 * Keeps only non-package lines whose product is in the list. Package lines go through
 * buildSubmitPackageItems, so together the two cover each known line once.
 */
internal fun buildSubmitItems(
    selectedItems: List<StartOrderSelectedItemUiState>,
    products: List<StartOrderProductUiState>
): List<OrderGoodsItemEntity> {
    val productById = products.associateBy { product -> product.id }
    return selectedItems.mapNotNull { item ->
        val product = productById[item.productId] ?: return@mapNotNull null
        if (product.isPackage) return@mapNotNull null
        item.toOrderGoodsItemEntity(product)
    }
}

/**
 * Counterpart of buildSubmitItems for package products only.
 */
internal fun buildSubmitPackageItems(
    selectedItems: List<StartOrderSelectedItemUiState>,
    products: List<StartOrderProductUiState>
): List<OrderPackageItemEntity> {
    val productById = products.associateBy { product -> product.id }
    return selectedItems.mapNotNull { item ->
        val product = productById[item.productId] ?: return@mapNotNull null
        if (!product.isPackage) return@mapNotNull null
        item.toOrderPackageItemEntity(product)
    }
}

/**
 * Runs only while the shop scope still matches expectedShopToken. It syncs this owner's locks to
 * lockRequests, reloads the owner's locks and checks each request against them. It returns the
 * first limit message (null when all fit) and the reloaded locks.
 */
internal fun syncAndCheckSubmitInventory(
    context: Context,
    inventoryLockOwnerId: String,
    lockRequests: List<GoodsInventoryLockRequest>,
    expectedShopToken: ShopDataScopeToken
): Pair<String?, List<GoodsInventoryLockRequest>> =
    ShopDataScope.withUnchanged(expectedShopToken) {
        GoodsInventoryManager.syncLocks(
            inventoryLockOwnerId,
            lockRequests,
            expectedShopToken = expectedShopToken
        )
        val ownerLocks = GoodsInventoryManager.loadOwnerLocks(inventoryLockOwnerId, expectedShopToken)
        // associateBy keeps the last lock for a repeated type and id pair.
        val ownerLocksByTarget = ownerLocks.associateBy { lock -> lock.targetType to lock.targetId }
        findSubmitInventoryLimitMessage(context, lockRequests, ownerLocksByTarget) to ownerLocks
    }

/**
 * The scope is checked before switching dispatchers, so a changed shop stops the flow before any
 * IO work. This owner's locks are cleared inside a trace span. A snapshot with an empty lock list
 * is then dispatched under the trigger "<traceSource>_submitted".
 */
internal suspend fun finalizeSubmittedInventoryLocks(
    inventoryLockOwnerId: String,
    traceSource: String,
    expectedShopToken: ShopDataScopeToken
) {
    ShopDataScope.requireUnchanged(expectedShopToken)
    withContext(Dispatchers.IO) {
        ShopDataScope.withUnchanged(expectedShopToken) {
            CoreFlowTrace.sync(
                name = "page.inventory_finalize",
                detail = "owner=$inventoryLockOwnerId token=$expectedShopToken",
            ) {
                GoodsInventoryManager.clearLocksByOwner(inventoryLockOwnerId, expectedShopToken)
            }
        }
    }
    GoodsInventoryReportManager.dispatchInventoryLockSnapshotAsync(
        trigger = "${traceSource}_submitted",
        ownerId = inventoryLockOwnerId,
        locks = emptyList(),
        expectedShopToken = expectedShopToken,
    )
}

/**
 * Returns the message for the first request that does not fit, or null. The owner's own locked
 * count is added back to the available count, so its own locks do not count against it. Example:
 * available 3, owner locked 2: a request for 5 fits; a request for 6 gets "only 5 left".
 */
internal fun findSubmitInventoryLimitMessage(
    context: Context,
    lockRequests: List<GoodsInventoryLockRequest>,
    ownerLocksByTarget: Map<Pair<GoodsInventoryTargetType, Long>, GoodsInventoryLockRequest>
): String? =
    lockRequests.firstNotNullOfOrNull { lockRequest ->
        val available = GoodsInventoryManager.loadAvailableCount(
            targetType = lockRequest.targetType,
            targetId = lockRequest.targetId
        )
        // A negative available count is skipped and never produces a message.
        if (available < BigDecimal.ZERO) {
            return@firstNotNullOfOrNull null
        }
        val currentOwnerLockedCount = ownerLocksByTarget[
            lockRequest.targetType to lockRequest.targetId
        ]?.count ?: GoodsInventoryQuantity.ZERO
        val selectableAvailable = available
            .add(currentOwnerLockedCount)
            .coerceAtLeast(BigDecimal.ZERO)
            .let(GoodsInventoryQuantity::normalize)
        if (lockRequest.count <= selectableAvailable) {
            return@firstNotNullOfOrNull null
        }
        val targetName = context.getString(
            lockRequest.targetType.toInventoryTargetDisplayNameResId()
        )
        // When nothing is selectable the sold-out text is used instead of a remaining-count text.
        if (selectableAvailable <= BigDecimal.ZERO) {
            context.getString(
                R.string.pos_is_sold_out_please_choose_again_format,
                targetName
            )
        } else {
            context.getString(
                R.string.pos_is_out_of_stock_there_are_only_copies_left_format,
                targetName,
                GoodsInventoryQuantity.format(selectableAvailable)
            )
        }
    }

/**
 * Exhaustive over the four target types; a new type must be given a label here before this
 * compiles.
 */
internal fun GoodsInventoryTargetType.toInventoryTargetDisplayNameResId(): Int =
    when (this) {
        GoodsInventoryTargetType.GOODS -> CoreR.string.core_common_items
        GoodsInventoryTargetType.SPEC -> CoreR.string.core_common_variant
        GoodsInventoryTargetType.INGREDIENT -> CoreR.string.core_common_condiments
        GoodsInventoryTargetType.PACKAGE -> CoreR.string.core_common_combo
    }

/**
 * Returns an empty string when the desired count was fully locked; otherwise it names the type
 * with the desired, actual and other-owner counts. Example: desired 3, actual 1, others 2 gives a
 * message; desired 2, actual 2 gives "".
 */
internal fun GoodsInventoryLockConflict.toInventoryLockConflictMessage(context: Context): String =
    if (desiredLockCount <= actualLockedCount) {
        ""
    } else {
        context.getString(
            CoreR.string.core_insufficient_inventory_of_expected_to_lock_copies_but_actually_locked_format,
            context.getString(targetType.toInventoryTargetDisplayNameResId()),
            GoodsInventoryQuantity.format(desiredLockCount),
            GoodsInventoryQuantity.format(actualLockedCount),
            GoodsInventoryQuantity.format(otherOwnersLockedCount)
        )
    }

/**
 * Checks are ordered: submission snapshot errors first, then inventory shortfalls, then network
 * failure text, then the fallback.
 */
internal fun Throwable.toInventoryAwareSubmitMessage(
    context: Context,
    fallback: String
): String {
    if (this is OrderSubmissionSnapshotException) {
        return this.toUserText().resolve(context)
    }
    if (this is GoodsInventoryInsufficientException) {
        // The exception's target type string is matched case-insensitively against each entry's
        // value; an unknown type returns the fallback.
        val inventoryTargetType = GoodsInventoryTargetType.entries.firstOrNull { type ->
            type.value.equals(targetType, ignoreCase = true)
        } ?: return fallback
        val targetName = context.getString(inventoryTargetType.toInventoryTargetDisplayNameResId())
        return if (available <= BigDecimal.ZERO) {
            context.getString(
                R.string.pos_is_sold_out_please_choose_again_format,
                targetName
            )
        } else {
            context.getString(
                R.string.pos_is_out_of_stock_there_are_only_copies_left_format,
                targetName,
                GoodsInventoryQuantity.format(available)
            )
        }
    }
    // Any other throwable shows its request failure text when one exists, otherwise the fallback.
    return requestFailureTextOrNull(this)
        ?.let { text -> text.resolve(context) }
        ?: fallback
}

/**
 * Avatar text falls back to the first character of the name. Staff with an id of zero or less, or
 * a blank name, are dropped after mapping.
 */
internal fun List<PosStaffAccount>.toWaiterStaffItems(): List<WaiterStaffItemUiState> =
    map { staff ->
        WaiterStaffItemUiState(
            id = staff.id,
            name = staff.name,
            role = staff.role,
            avatarText = staff.avatarText.ifBlank { staff.name.take(1) },
            avatarColor = Color(staff.avatarStartColor),
            avatarUrl = staff.avatarUrl
        )
    }.filter { staff -> staff.id > 0L && staff.name.isNotBlank() }

/**
 * Builds a new, unsaved goods row with ids and timestamps null. The unit price is baseUnitPrice
 * when positive, otherwise the product price, and the discount is recalculated from it. Category,
 * code, unit and stall fall back from line to product, with code finally falling back to the
 * product id text. Option flags are set when either the product or the line has them. Weight
 * dishes send their quantity; others send count. deptId comes from the current shop scope.
 */
internal fun StartOrderSelectedItemUiState.toOrderGoodsItemEntity(product: StartOrderProductUiState): OrderGoodsItemEntity {
    val unitPrice = baseUnitPrice.takeIf { it > BigDecimal.ZERO } ?: product.unitPrice
    val discountPrice = GoodsDiscountPriceCalculator.calculate(
        originalPrice = unitPrice,
        discountStatus = discountStatus,
        discountRate = discountRate
    )
    val resolvedUnitId = unitId ?: product.unitId
    val resolvedStallId = stallId ?: product.stallId
    return OrderGoodsItemEntity(
        id = null,
        detailId = null,
        goodsId = product.targetId,
        name = name,
        categoryId = categoryId.takeIf { it > 0L } ?: product.categoryId,
        code = code ?: product.code ?: productId.toString(),
        price = discountPrice.originalPrice,
        discountPrice = discountPrice.discountedPrice,
        vipPrice = null,
        discountStatus = discountPrice.isDiscounted,
        discountRate = discountPrice.discountRate,
        unitId = resolvedUnitId,
        stallId = resolvedStallId,
        hasSpecification = product.hasSpecification || !specText.isNullOrBlank(),
        hasIngredient = product.hasIngredient || !ingredientText.isNullOrBlank(),
        ingredientLimit = product.ingredientLimit,
        hasPractice = product.hasPractice || !practiceText.isNullOrBlank(),
        requiredPractice = product.requiredPractice,
        practiceMultiple = product.practiceMultiple,
        weightDishes = weightDishes || product.weightDishes,
        exclusive = null,
        ingredientItems = ingredientItemsJson,
        practiceItems = practiceItemsJson,
        remark = remarkText,
        makeTime = null,
        maxCount = product.ingredientMaxCount,
        dateRange = null,
        weekRange = null,
        timeRange = null,
        tempPriceChange = null,
        usedDiscount = null,
        minCount = product.minCount,
        incrementCount = product.incrementCount,
        description = product.description,
        orderId = null,
        categoryName = null,
        unitName = unitName ?: product.unitText,
        serveMeal = false,
        kdsProcess = null,
        mealEndTime = null,
        quantity = if (weightDishes || product.weightDishes) quantity else BigDecimal.valueOf(count.toLong()),
        mealedCount = BigDecimal.ZERO,
        refundCount = BigDecimal.ZERO,
        deptId = ShopDataScope.requireCurrentShopId(),
        createBy = null,
        createTime = null,
        updateBy = null,
        updateTime = null,
        specId = specId,
        practiceAmount = practiceAmount,
        ingredientAmount = ingredientAmount,
        specName = specText
    )
}

/**
 * The package row takes the line's unitPrice as is, with no discount recalculation. Its quantity
 * is the integer count, and the product's package items JSON is copied.
 */
internal fun StartOrderSelectedItemUiState.toOrderPackageItemEntity(product: StartOrderProductUiState): OrderPackageItemEntity =
    OrderPackageItemEntity(
        id = null,
        detailId = null,
        packageId = product.targetId,
        code = product.code ?: product.targetId.toString(),
        name = name,
        status = null,
        price = unitPrice,
        categoryId = product.categoryId,
        remark = remarkText,
        orderId = null,
        categoryName = null,
        serveMeal = false,
        cover = product.coverUrl,
        mealEndTime = null,
        quantity = count,
        mealedCount = 0,
        refundCount = 0,
        deptId = ShopDataScope.requireCurrentShopId(),
        items = product.packageItemsJson,
        createBy = null,
        createTime = null,
        updateBy = null,
        updateTime = null
    )

/**
 * A null selection or an id missing from the index gives null.
 */
internal fun resolveCurrentProduct(
    pageState: StartOrderPageUiState,
    selectedProductId: Long?
): StartOrderProductUiState? = selectedProductId?.let(pageState.productIndex.productById::get)

/**
 * Selecting the already selected id clears it; any other id becomes the selection.
 */
internal fun Long?.toggleSelection(targetId: Long): Long? = if (this == targetId) null else targetId

/**
 * String version of the same toggle rule.
 */
internal fun String?.toggleSelection(targetId: String): String? = if (this == targetId) null else targetId

/**
 * Picks the first erase config that is both auto-enabled and enabled; null flags count as off, and
 * no match gives null.
 */
internal fun resolveDefaultEraseConfigId(pageState: OrderPageUiState): Long? =
    pageState.settlementConfig.eraseConfigs
        .firstOrNull { config -> config.autoEnabled == true && config.enabled == true }
        ?.id

/**
 * Builds the dialog for one shop pay channel. Cash shop denominations are used only for cash
 * channels that are not accounting-only. The maximum is the remaining amount only in
 * WITHIN_REMAINING mode and is null otherwise. The confirm text gives scan channels priority, then
 * accounting, then collection.
 */
internal fun ShopPayChannelEntity.toPaymentDialogUiState(
    payChannelMap: Map<Long, PayChannelEntity>,
    remainingAmount: BigDecimal
): OrderPaymentDialogUiState {
    val matchedChannel = channelId?.let(payChannelMap::get)
    val methodLabel = resolvePaymentMethodLabel(payChannelMap)
    val methodType = resolvePaymentMethodType(payChannelMap)
    val systemAccountingPayment = isAccountingPayment(matchedChannel)
    val requestAmountMode = paymentRequestAmountMode(
        payChannel = matchedChannel
    )
    val showsSignpostExpired = !systemAccountingPayment && isCashPayment(payChannelMap)
    val showsRemovePayMode = isScanPayment(payChannelMap)
    val denominations = if (showsSignpostExpired) {
        ShopCashDenominationRepository.peekCashReceiptAmounts()
    } else {
        emptyList()
    }
    val requestAmount = remainingAmount.takeIf {
        requestAmountMode == OrderPaymentRequestAmountMode.WITHIN_REMAINING
    }
    // Uses the method type's label resource when there is one. Otherwise the generic pay label is
    // used only when there is no label text, and null lets the title text show.
    val titleResId = resolvePaymentMethodLabelResId(methodType)
        ?: CoreR.string.core_common_pay.takeIf { methodLabel.isNullOrBlank() }
    return OrderPaymentDialogUiState(
        title = methodLabel,
        remainingAmount = remainingAmount,
        maximumAmount = requestAmount,
        initialAmount = remainingAmount,
        confirmButtonText = "",
        confirmButtonTextResId = when {
            showsRemovePayMode -> CoreR.string.core_common_pay
            systemAccountingPayment -> R.string.pos_accounting
            else -> R.string.pos_collection
        },
        titleResId = titleResId,
        accountingNoticeResId = R.string.pos_this_payment_is_only_used_for_system_accounting_please_be.takeIf {
            systemAccountingPayment
        },
        useShopCashDenominations = showsSignpostExpired,
        quickAmounts = denominations,
        useInlineAmountEditor = showsRemovePayMode,
    )
}

/**
 * The member dialog always uses the member-payment label for its title and confirm button; the
 * title text is left empty.
 */
internal fun ShopPayChannelEntity.toMemberPaymentDialogUiState(
    memberId: Long?,
    memberText: String,
    remainingAmount: BigDecimal
): OrderMemberPaymentDialogUiState =
    OrderMemberPaymentDialogUiState(
        title = "",
        memberId = memberId,
        memberText = memberText,
        remainingAmount = remainingAmount,
        initialAmount = remainingAmount,
        confirmButtonTextResId = CoreR.string.core_common_member_payment,
        titleResId = CoreR.string.core_common_member_payment,
    )

/**
 * Only CASH and CASH_RMB method types count as cash.
 */
internal fun ShopPayChannelEntity.isCashPayment(payChannelMap: Map<Long, PayChannelEntity>): Boolean =
    when (resolvePaymentMethodType(payChannelMap)) {
        OrderPaymentMethodType.CASH,
        OrderPaymentMethodType.CASH_RMB -> true
        else -> false
    }

/**
 * The channel code is trimmed and uppercased before lookup. A channel missing from the map passes
 * an empty code. Only QRIS_V1 and CDCP_V1 count as scan payments.
 */
internal fun ShopPayChannelEntity.isScanPayment(payChannelMap: Map<Long, PayChannelEntity>): Boolean {
    val channelCode = channelId?.let(payChannelMap::get)?.code.orEmpty().trim().uppercase()
    return PaymentChannelCode.fromValue(channelCode) in setOf(
        PaymentChannelCode.QRIS_V1,
        PaymentChannelCode.CDCP_V1,
    )
}

/**
 * Uses the same code normalisation as isScanPayment and matches only MEMBER_PAY.
 */
internal fun ShopPayChannelEntity.isMemberPayment(payChannelMap: Map<Long, PayChannelEntity>): Boolean {
    val channelCode = channelId?.let(payChannelMap::get)?.code.orEmpty().trim().uppercase()
    return PaymentChannelCode.fromValue(channelCode) == PaymentChannelCode.MEMBER_PAY
}

internal fun BigDecimal.normalizeMoney(): BigDecimal = CoreMoneyFormatter.round(this)

/**
 * Preselects the first refund method offered for the channel; first() throws if that list is
 * empty.
 */
internal fun OrderReceivedPaymentUiState.toRefundDialogUiState(): OrderPaymentRefundUiState =
    OrderPaymentRefundUiState(
        paymentName = label,
        amountText = amountText,
        channelCode = channelCode,
        selectedMethod = OrderRefundMethod.optionsForChannel(channelCode).first(),
    )

/**
 * Manual and free discounts map to their fixed option ids. With no discount, the first option
 * marked selected is used, or null if none is.
 */
internal fun resolveSelectedDiscountId(
    discount: OrderSettlementDiscount,
    options: List<OrderDiscountOptionUiState>
): String? = when (discount.type) {
    OrderSettlementDiscountType.PERCENTAGE,
    OrderSettlementDiscountType.FIXED_AMOUNT -> ORDER_DISCOUNT_OPTION_MANUAL
    OrderSettlementDiscountType.FREE -> ORDER_DISCOUNT_OPTION_FREE
    OrderSettlementDiscountType.NONE -> options.firstOrNull { it.selected }?.id
}

/**
 * Ids other than the manual and free ids never match.
 */
internal fun OrderSettlementDiscount.matchesDiscountOption(optionId: String): Boolean = when (optionId) {
    ORDER_DISCOUNT_OPTION_MANUAL -> type == OrderSettlementDiscountType.PERCENTAGE ||
        type == OrderSettlementDiscountType.FIXED_AMOUNT
    ORDER_DISCOUNT_OPTION_FREE -> type == OrderSettlementDiscountType.FREE
    else -> false
}

/**
 * Keeps the first line for each paymentId, in order. Example: ids 1, 2, 1, null, null give 1, 2,
 * null, null.
 */
internal fun List<OrderSettlementPaymentLine>.distinctByPaymentId(): List<OrderSettlementPaymentLine> {
    val seen = LinkedHashSet<Long>()
    // 没有支付 ID 的行全部保留
    return filter { paymentLine -> paymentLine.paymentId?.let(seen::add) ?: true }
}

/**
 * Fully refunded lines are hidden. Practice, ingredient and remark texts that are not blank are
 * joined with " / ", and the display quantity is at least 1.
 */
internal fun List<StartOrderSelectedItemUiState>.toSelectedCustomerDisplayLines(): List<CustomerDisplayLine> =
    filterNot { item -> item.fullyRefunded }
        .map { item ->
            CustomerDisplayLine(
                name = item.name,
                quantity = "x${item.count}",
                priceText = item.totalPriceText,
                detailText = listOfNotNull(item.practiceText, item.ingredientText, item.remarkText)
                    .filter { it.isNotBlank() }
                    .joinToString(" / "),
                originalPriceText = item.originalTotalPriceText,
                displayQuantity = item.count.coerceAtLeast(1),
            )
        }

/**
 * Hides fully refunded dishes and those that are not financially effective. Each detail line uses
 * its resource id at the same index when there is one, with the argument at that index when
 * present; otherwise the plain text is used. The remark follows the same rule.
 */
internal fun List<OrderDishUiState>.toDishCustomerDisplayLines(context: Context): List<CustomerDisplayLine> =
    filterNot { dish -> dish.fullyRefunded || !dish.isFinanciallyEffective() }
        .map { dish ->
            val detailParts = buildList {
                dish.detailLines.forEachIndexed { index, text ->
                    add(
                        dish.detailLineResIds.getOrNull(index)?.let { resId ->
                            val argument = dish.detailLineArguments.getOrNull(index)
                            if (argument == null) {
                                context.getString(resId)
                            } else {
                                context.getString(resId, argument)
                            }
                        } ?: text
                    )
                }
                add(
                    dish.remarkText.takeIf { it.isNotBlank() }?.let { text ->
                        dish.remarkTextResId?.let { resId ->
                            context.getString(resId, dish.remarkTextArgument.orEmpty())
                        } ?: text
                    }
                )
            }
            // A blank quantity text is shown as "x1".
            CustomerDisplayLine(
                name = dish.name,
                quantity = dish.quantityText.ifBlank { "x1" },
                priceText = dish.priceText,
                detailText = detailParts.filterNotNull().filter { it.isNotBlank() }.joinToString(" / "),
                originalPriceText = dish.originalPriceText,
                displayQuantity = dish.quantityText.toDisplayQuantity(),
            )
        }

/**
 * A repeated type and id pair keeps the last request's count, and negative counts are clamped to
 * zero.
 */
internal fun List<GoodsInventoryLockRequest>.toInventoryLockedCountMap():
    Map<Pair<GoodsInventoryTargetType, Long>, BigDecimal> =
        associate { lock ->
            (lock.targetType to lock.targetId) to lock.count.coerceAtLeast(BigDecimal.ZERO)
        }

/**
 * A line with a spec is counted against the spec's stock; otherwise it is counted against the
 * goods stock by productId.
 */
internal fun StartOrderSelectedItemUiState.inventoryTargetKey(): Pair<GoodsInventoryTargetType, Long> =
    specId?.let { resolvedSpecId -> GoodsInventoryTargetType.SPEC to resolvedSpecId }
        ?: (GoodsInventoryTargetType.GOODS to productId)

/**
 * Sums the quantity of other lines on the same stock target, leaving out the line being edited, as
 * matched by lineId.
 */
internal fun List<StartOrderSelectedItemUiState>.pendingInventoryQuantityExcluding(
    editingItem: StartOrderSelectedItemUiState
): BigDecimal {
    val targetKey = editingItem.inventoryTargetKey()
    return asSequence()
        .filterNot { item -> item.lineId == editingItem.lineId }
        .filter { item -> item.inventoryTargetKey() == targetKey }
        .fold(BigDecimal.ZERO) { total, item -> total + item.inventoryQuantity() }
}

/**
 * Same sum as pendingInventoryQuantityExcluding, but over every line on the target.
 */
internal fun List<StartOrderSelectedItemUiState>.pendingInventoryQuantity(
    targetKey: Pair<GoodsInventoryTargetType, Long>
): BigDecimal = asSequence()
    .filter { item -> item.inventoryTargetKey() == targetKey }
    .fold(BigDecimal.ZERO) { total, item -> total + item.inventoryQuantity() }

/**
 * Weight dishes count their quantity, with null or negative treated as 0; others count their
 * integer count, clamped at 0.
 */
internal fun StartOrderSelectedItemUiState.inventoryQuantity(): BigDecimal =
    if (weightDishes) quantity?.coerceAtLeast(BigDecimal.ZERO) ?: BigDecimal.ZERO
    else BigDecimal.valueOf(count.coerceAtLeast(0).toLong())

/**
 * Converts the requested count to BigDecimal and asks the dialog policy whether it fits the
 * current selectable limit.
 */
internal fun StartOrderProductUiState.canSelectQuantity(
    quantity: Int,
    currentOwnerLockedCount: BigDecimal,
): Boolean {
    val targetQuantity = BigDecimal.valueOf(quantity.toLong())
    return OrderDialogInventoryPolicy.canConfirm(targetQuantity, currentSelectableQuantityLimit(currentOwnerLockedCount))
}

/**
 * Falls back to the snapshot availableCount when the inventory cache is not ready or reports a
 * negative count. Otherwise the limit comes from the current count and this owner's locks, with no
 * other pending lines.
 */
internal fun StartOrderProductUiState.currentSelectableQuantityLimit(
    currentOwnerLockedCount: BigDecimal,
): BigDecimal {
    // 套餐直接使用商品快照中的可用数量。
    if (isPackage) return availableCount
    // Without a ready cache, the live count is not consulted.
    if (!GoodsInventoryManager.isCacheReady()) return availableCount
    val currentAvailable = OrderDialogInventoryPolicy
        .currentAvailableCount(GoodsInventoryTargetType.GOODS, targetId, availableCount)
    if (currentAvailable < BigDecimal.ZERO) return availableCount
    return OrderDialogInventoryPolicy.availableForEditingTarget(
        currentAvailableCount = currentAvailable,
        currentOwnerLockedCount = currentOwnerLockedCount,
        otherPendingQuantity = BigDecimal.ZERO,
    )
}

/**
 * A negative limit is returned unchanged. Otherwise pending quantity is subtracted and the result
 * is clamped at zero. Example: limit 5, pending 3 gives 2; pending 7 gives 0.
 */
internal fun StartOrderProductUiState.currentAvailableForNewSelection(
    currentOwnerLockedCount: BigDecimal,
    pendingQuantity: BigDecimal,
): BigDecimal {
    val limit = currentSelectableQuantityLimit(currentOwnerLockedCount)
    if (limit < BigDecimal.ZERO) return limit
    // 扣除待提交数量后的剩余可选数量，最小为零。
    val remaining = limit - pendingQuantity.coerceAtLeast(BigDecimal.ZERO)
    return remaining.coerceAtLeast(BigDecimal.ZERO).let(GoodsInventoryQuantity::normalize)
}

/**
 * Uses the spec target when there is a specId, otherwise the goods target. If the current count is
 * negative, it returns the line's own limit when non-negative, or null. Otherwise it returns the
 * smaller of that limit and the dialog limit.
 */
internal fun StartOrderSelectedItemUiState.currentWeightInventoryLimit(
    currentOwnerLockedCount: BigDecimal,
    otherPendingQuantity: BigDecimal,
): BigDecimal? {
    val targetType = if (specId != null) GoodsInventoryTargetType.SPEC else GoodsInventoryTargetType.GOODS
    val currentAvailable = OrderDialogInventoryPolicy
        .currentAvailableCount(targetType, specId ?: productId, selectionInventoryLimit)
    if (currentAvailable < BigDecimal.ZERO) return selectionInventoryLimit.takeIf { it >= BigDecimal.ZERO }
    val dialogLimit = OrderDialogInventoryPolicy.availableForEditingTarget(
        currentAvailableCount = currentAvailable,
        currentOwnerLockedCount = currentOwnerLockedCount,
        otherPendingQuantity = otherPendingQuantity,
    )
    // A negative selectionInventoryLimit is ignored, and the dialog limit alone applies.
    return selectionInventoryLimit.takeIf { it >= BigDecimal.ZERO }?.let { minOf(it, dialogLimit) } ?: dialogLimit
}

/**
 * A limit of exactly zero shows the sold-out text; any other limit is shown as the remaining
 * count.
 */
internal fun StartOrderProductUiState.inventoryLimitMessage(
    context: Context,
    currentOwnerLockedCount: BigDecimal = BigDecimal.ZERO,
): String =
    currentSelectableQuantityLimit(currentOwnerLockedCount).let { selectableQuantityLimit ->
        if (selectableQuantityLimit.signum() == 0) {
        context.getString(R.string.pos_is_sold_out_format, name)
    } else {
        context.getString(
            R.string.pos_insufficient_available_stock_currently_only_copies_left_format,
            name,
            GoodsInventoryQuantity.format(selectableQuantityLimit)
        )
    }
    }

/**
 * A timeout is checked first. A throwable that needs payment-result confirmation shows the paying
 * text instead of an error. After that comes the request failure text, then the fallback resource.
 */
internal fun resolvePaymentFailureMessage(
    context: Context,
    throwable: Throwable,
    @StringRes fallbackResId: Int,
): String {
    if (throwable.isHttpRequestTimeout()) {
        return context.getString(CoreBaseR.string.core_base_request_timeout)
    }
    if (throwable.requiresPaymentResultConfirmation()) {
        return context.getString(CoreR.string.core_paying)
    }
    return requestFailureTextOrNull(throwable)
        ?.resolve(context)
        ?: context.getString(fallbackResId)
}

/**
 * The money context defaults to the current one at each call, so decimal places and calculation
 * follow whatever context is current when formatting happens.
 */
internal fun formatCurrency(
    amount: BigDecimal,
    money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current(),
): String = CoreMoneyFormatter.format(
    amount = amount,
    scale = money.decimalPlaces,
    calculation = money.calculation,
)
