package com.selvero.xyxpos.pos.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.order.OrderApprovalTimePolicy
import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsQuantity
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderItemOptionDisplayFormatter
import com.selvero.xyxpos.core.data.order.OrderItemSnapshotJsonCodec
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderApproveDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderApproveInventoryStatus
import com.selvero.xyxpos.pos.bean.order.OrderApproveItemUiState
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

fun OrderInfoDetailEntity.toUiState(
    detailId: Long,
    orderId: Long,
    orderIdentifier: String,
    auditItems: List<OrderAuditDishSnapshot>,
    inventoryStatus: OrderApproveInventoryStatus,
    orderRemark: String? = null,
    canApprove: Boolean = true,
    batchRemark: String? = null
): OrderApproveItemUiState {
    // Blank names show as "--". A missing line amount shows as "--".
    val displayItems = auditItems.map { item ->
        OrderApproveDishUiState(
            name = item.name.ifBlank { "--" },
            quantityText = "x${OrderGoodsAmountCalculator.formatQuantity(item.amountQuantity)}",
            priceText = item.lineAmount?.let { CoreMoneyFormatter.format(it, true) } ?: "--",
            detailLines = item.detailLines
        )
    }
    // The item count sums the quantity field, not the amountQuantity shown on each line.
    val totalQuantity = auditItems.sumOf { it.quantity }
    // If any line amount is unknown, the total is null and shows "--" rather than a sum that is
    // too low.
    val totalAmount = if (auditItems.all { it.lineAmount != null }) {
        auditItems.fold(BigDecimal.valueOf(0)) { sum, item ->
            sum.add(requireNotNull(item.lineAmount))
        }
    } else {
        null
    }
    // Falls back to lotTime when createTime is missing or cannot be parsed.
    val createdAtMillis = OrderApprovalTimePolicy.parseCreatedAtMillis(createTime)
        ?: OrderApprovalTimePolicy.parseCreatedAtMillis(lotTime)
    return OrderApproveItemUiState(
        detailId = detailId,
        orderId = orderId,
        orderIdentifier = orderIdentifier,
        orderTitleRes = orderTitleStringRes(action),
        dishes = displayItems,
        quantity = totalQuantity,
        totalPriceText = totalAmount?.let { CoreMoneyFormatter.format(it, true) } ?: "--",
        deviceName = sourceSn,
        inboundTimeMillis = createdAtMillis,
        inventoryStatus = inventoryStatus,
        isFirstBatch = lotNum == 1,
        isBackendH5 = OrderApprovalTimePolicy.isBackendH5(source, sourceSn),
        remark = orderRemark?.trim()?.takeIf { it.isNotBlank() },
        canApprove = canApprove,
        batchRemark = batchRemark?.trim()?.takeIf { it.isNotBlank() }
    )
}

private fun orderTitleStringRes(action: String?): Int {
    // Matching ignores case and surrounding spaces. A null or unknown action gets the new-order
    // title.
    return when (action?.trim()?.uppercase()) {
        "ADD_DISH", "ADD", "APPEND" -> com.selvero.xyxpos.core.R.string.core_ui_added_items
        else -> R.string.pos_new_order_2
    }
}

internal fun resolveApprovalInventoryItems(
    formalGoodsItems: List<OrderGoodsItemEntity>,
    formalPackageItems: List<OrderPackageItemEntity>,
    requestSnapshot: OrderAuditRequestSnapshotEntity?,
    expectedShopId: Long,
    expectedOrderId: Long,
    expectedDetailId: Long
): Result<OrderApprovalInventoryItems> {
    // Formal order items win whenever either list is non-empty. The request snapshot is used only
    // when both lists are empty.
    if (formalGoodsItems.isNotEmpty() || formalPackageItems.isNotEmpty()) {
        return validateOrderApprovalInventoryItems(
            goodsItems = formalGoodsItems,
            packageItems = formalPackageItems,
            expectedShopId = expectedShopId,
            expectedOrderId = expectedOrderId,
            expectedDetailId = expectedDetailId
        )
    }
    if (requestSnapshot == null) {
        return Result.failure(IllegalStateException("审核库存明细缺失 detailId=$expectedDetailId"))
    }
    // The snapshot must match the shop, parent order and batch before its JSON is parsed.
    if (requestSnapshot.shopId != expectedShopId ||
        requestSnapshot.detailId != expectedDetailId ||
        requestSnapshot.orderId != expectedOrderId
    ) {
        return Result.failure(IllegalArgumentException("审核库存快照不属于当前店铺、父订单或批次 detailId=$expectedDetailId"))
    }
    return parseOrderApprovalInventoryItems(
        goodsItemsJson = requestSnapshot.goodsItemsJson,
        packageItemsJson = requestSnapshot.packageItemsJson,
        expectedShopId = expectedShopId,
        expectedOrderId = expectedOrderId,
        expectedDetailId = expectedDetailId
    )
}

fun parseOrderApprovalInventoryItems(
    goodsItemsJson: String,
    packageItemsJson: String,
    expectedShopId: Long,
    expectedOrderId: Long,
    expectedDetailId: Long
): Result<OrderApprovalInventoryItems> = runCatching {
    val goodsItems = OrderItemSnapshotJsonCodec.requireObjectArray(
        JSON.parseArray(goodsItemsJson),
        "审核普通菜品"
    ).map(OrderItemSnapshotJsonCodec::decodeGoodsItem)
    val packageItems = OrderItemSnapshotJsonCodec.requireObjectArray(
        JSON.parseArray(packageItemsJson),
        "审核套餐"
    ).map(OrderItemSnapshotJsonCodec::decodePackageItem)
    // getOrThrow rethrows a validation failure inside runCatching, so the caller gets one failed
    // Result either way.
    validateOrderApprovalInventoryItems(
        goodsItems = goodsItems,
        packageItems = packageItems,
        expectedShopId = expectedShopId,
        expectedOrderId = expectedOrderId,
        expectedDetailId = expectedDetailId
    ).getOrThrow()
}

private fun validateOrderApprovalInventoryItems(
    goodsItems: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    expectedShopId: Long,
    expectedOrderId: Long,
    expectedDetailId: Long
): Result<OrderApprovalInventoryItems> = runCatching {
    // At least one goods or package item is required. Two empty lists fail.
    require(goodsItems.isNotEmpty() || packageItems.isNotEmpty()) {
        "审核库存明细为空 detailId=$expectedDetailId"
    }
    goodsItems.forEachIndexed { index, item ->
        require(
            item.deptId == expectedShopId &&
                item.orderId == expectedOrderId &&
                item.detailId == expectedDetailId
        ) {
            "审核普通菜品不属于当前店铺、父订单或批次 index=$index"
        }
        // A null ID and an ID of zero or less both fail, because the comparison is true only for a
        // present positive value.
        require(item.goodsId?.let { it > 0 } == true) {
            "审核普通菜品缺少有效商品ID index=$index"
        }
        require(
            OrderGoodsQuantity.positiveQuantityOrNull(
                item.quantity,
                item.weightDishes
            ) != null
        ) {
            "审核普通菜品数量无效 index=$index"
        }
    }
    packageItems.forEachIndexed { index, item ->
        require(
            item.deptId == expectedShopId &&
                item.orderId == expectedOrderId &&
                item.detailId == expectedDetailId
        ) {
            "审核套餐不属于当前店铺、父订单或批次 index=$index"
        }
        require(item.packageId?.let { it > 0 } == true) {
            "审核套餐缺少有效套餐ID index=$index"
        }
        require(item.quantity?.let { it > 0 } == true) {
            "审核套餐数量无效 index=$index"
        }
    }
    OrderApprovalInventoryItems(
        goodsItems = goodsItems,
        packageItems = packageItems
    )
}

/**
 * Parses the goods snapshot JSON of an audit request into display items.
 */
fun parseOrderAuditGoodsItems(
    json: String,
    money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
): Result<List<OrderAuditDishSnapshot>> {
    return parseOrderAuditItems(
        json = json,
        itemLabel = "普通菜品",
        priceKeys = listOf("discountPrice", "price"),
        money = money
    )
}

fun parseOrderAuditPackageItems(
    json: String,
    money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
): Result<List<OrderAuditDishSnapshot>> {
    return parseOrderAuditItems(
        json = json,
        itemLabel = "套餐",
        priceKeys = listOf("price"),
        money = money,
        isPackage = true
    )
}

private fun parseOrderAuditItems(
    json: String,
    itemLabel: String,
    priceKeys: List<String>,
    money: OrderMoneyCalculationContext,
    isPackage: Boolean = false
): Result<List<OrderAuditDishSnapshot>> = runCatching {
    require(json.isNotBlank()) { "审核${itemLabel}快照为空" }
    val jsonArray = JSONArray(json)
    buildList(jsonArray.length()) {
        for (index in 0 until jsonArray.length()) {
            val raw = jsonArray.opt(index)
            require(raw is JSONObject) { "审核${itemLabel}快照第${index + 1}项不是对象" }
            val isWeight = raw.optBoolean("weightDishes", false)
            val quantity = raw.requireAuditPositiveQuantity(
                key = "quantity",
                itemLabel = itemLabel,
                index = index
            )
            // Quantities that are not weighed must be whole numbers. Trailing zeros are stripped
            // first, so 2.00 becomes 2 with scale 0 and 100 becomes 1E+2 with scale -2, and both
            // pass. 2.5 keeps scale 1 and is rejected.
            require(isWeight || quantity.stripTrailingZeros().scale() <= 0) {
                "审核${itemLabel}快照第${index + 1}项的quantity不是有效正整数"
            }
            // The return value is ignored. This call throws when a price key holds something other
            // than a number. A missing or null price passes. For goods, discountPrice is checked
            // before price.
            raw.requireAuditUnitPrice(
                keys = priceKeys,
                itemLabel = itemLabel,
                index = index
            )
            // Makes a fastjson copy for the decoders. Fields can be cleared on the copy while raw
            // still holds the original values for logging.
            val displaySnapshot = JSON.parseObject(raw.toString())
            listOf("name", "remark").forEach { key ->
                val value = displaySnapshot.get(key)
                // A name or remark that is not a string is logged and cleared instead of failing
                // the whole item.
                if (value != null && value !is String) {
                    CoreLogger.w(
                        "ApproveDialog",
                        "审核展示字段无效 field=$key item=$itemLabel index=$index raw=$raw"
                    )
                    displaySnapshot[key] = null
                }
            }
            var lineAmountAvailable = true
            if (!isPackage) {
                // A bad practice or ingredient amount does not drop the item. It clears that field
                // and marks the line amount unavailable, so the line shows "--" and so does the
                // order total.
                listOf("practiceAmount", "ingredientAmount").forEach { key ->
                    try {
                        raw.requireAuditUnitPrice(
                            keys = listOf(key),
                            itemLabel = itemLabel,
                            index = index
                        )
                    } catch (error: Exception) {
                        CoreLogger.e(
                            "ApproveDialog",
                            "审核附加金额无效 field=$key raw=$raw",
                            error
                        )
                        displaySnapshot[key] = null
                        lineAmountAvailable = false
                    }
                }
            }
            if (isPackage) {
                add(
                    OrderItemSnapshotJsonCodec
                        .decodePackageItem(displaySnapshot)
                        .toAuditDish(money)
                )
            } else {
                add(
                    OrderItemSnapshotJsonCodec
                        .decodeGoodsItem(displaySnapshot)
                        .toAuditDish(money, amountAvailable = lineAmountAvailable)
                )
            }
        }
    }
}

private fun JSONObject.requireAuditPositiveQuantity(
    key: String,
    itemLabel: String,
    index: Int
): BigDecimal {
    val raw = opt(key)
    require(raw is Number) { "审核${itemLabel}快照第${index + 1}项的${key}不是数值" }
    // Builds the decimal from the number's text instead of its double value, so 0.1 stays exactly
    // 0.1.
    val quantity = BigDecimal(raw.toString())
    // Accepts only the range 0 < quantity <= Int.MAX_VALUE, so the later integer conversions
    // cannot overflow.
    require(
        quantity > BigDecimal.ZERO &&
            quantity <= BigDecimal.valueOf(Int.MAX_VALUE.toLong())
    ) {
        "审核${itemLabel}快照第${index + 1}项的${key}不是有效正数"
    }
    return quantity
}

private fun JSONObject.requireAuditUnitPrice(
    keys: List<String>,
    itemLabel: String,
    index: Int
): BigDecimal? {
    // Picks the first key that is present and not JSON null. If no key qualifies, it returns null
    // without failing.
    val key = keys.firstOrNull { has(it) && !isNull(it) } ?: return null
    val raw = opt(key)
    require(raw is Number) { "审核${itemLabel}快照第${index + 1}项的${key}不是数值" }
    return BigDecimal(raw.toString())
}

internal fun mapFormalOrderAuditItems(
    goodsItems: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    money: OrderMoneyCalculationContext
): Result<List<OrderAuditDishSnapshot>> = runCatching {
    // Goods items come first, then package items.
    goodsItems.map { item ->
        item.toAuditDish(money)
    } + packageItems.map { item ->
        item.toAuditDish(money)
    }
}

private fun OrderGoodsItemEntity.toAuditDish(
    money: OrderMoneyCalculationContext,
    amountAvailable: Boolean = true
): OrderAuditDishSnapshot {
    val quantity = quantity
        ?: throw IllegalArgumentException("审核普通菜品缺少数量 itemId=${id}")
    val unitPrice = price
    // The line amount is null when there is no unit price or when an extra amount was rejected
    // during parsing.
    val lineAmount = if (unitPrice != null && amountAvailable) {
        OrderGoodsAmountCalculator.lineAmount(this, money = money)
    } else {
        null
    }
    return OrderAuditDishSnapshot(
        name = name.orEmpty().trim(),
        quantity = getOperationCount(this),
        amountQuantity = quantity,
        lineAmount = lineAmount,
        detailLines = listOfNotNull(
            OrderItemOptionDisplayFormatter.specificationText(
                specName = specName,
                hasSpecification = hasSpecification,
                specId = specId,
                deptId = deptId
            ),
            OrderItemOptionDisplayFormatter.practiceText(practiceItems),
            OrderItemOptionDisplayFormatter.ingredientText(ingredientItems),
            remark?.trim()?.takeIf { it.isNotBlank() }
        )
    )
}

private fun OrderPackageItemEntity.toAuditDish(
    money: OrderMoneyCalculationContext
): OrderAuditDishSnapshot {
    val quantity = quantity ?: throw IllegalArgumentException("审核套餐缺少数量 itemId=${id}")
    return OrderAuditDishSnapshot(
        name = name.orEmpty().trim(),
        quantity = quantity,
        lineAmount = price?.let { unitPrice ->
            money.multiply(unitPrice, BigDecimal.valueOf(quantity.toLong()))
        },
        detailLines = listOfNotNull(
            OrderItemOptionDisplayFormatter.packageContentText(items),
            remark?.trim()?.takeIf { it.isNotBlank() }
        )
    )
}
