/*
 * Validates the saved continuation for an approved order action and turns its JSON context back
 * into a typed snapshot. Callers can check ownership by shop, detail and order, then match the
 * stored record against the request, which returns its state, PENDING, COMMITTED or COMPLETED.
 * They can then decode the context into goods and package items and confirm every item belongs to
 * the current shop. Every failure surfaces as an IllegalArgumentException with a message, so
 * callers handle one exception type.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

object OrderApprovalContinuationPolicy {
    const val STATE_PENDING = "PENDING"
    const val STATE_COMMITTED = "COMMITTED"
    const val STATE_COMPLETED = "COMPLETED"
    /**
     * Only these three action types can be continued; supports() and both validators check against
     * this set.
     */
    private val supportedActionTypes = setOf("createOrder", "createQuickOrder", "addDish")

    fun supports(actionType: String?): Boolean = actionType in supportedActionTypes

    fun ownsContinuation(
        detail: OrderInfoDetailEntity,
        continuation: OrderApprovalContinuationEntity,
        isMaster: Boolean,
        shopId: Long
    ): Boolean {
        // All six conditions must hold, so a non-master device or a shopId of 0 is always refused,
        // whatever the records contain.
        return isMaster &&
            shopId > 0L &&
            detail.deptId == shopId &&
            continuation.shopId == shopId &&
            detail.id == continuation.detailId &&
            detail.orderId == continuation.orderId
    }

    fun requireMatchingContinuation(
        approveStatus: String?,
        continuation: OrderApprovalContinuationEntity?,
        expectedActionType: String,
        expectedContextJson: String,
        detailOrderId: Long?,
        requestedOrderId: Long
    ): String {
        // Checks run in a fixed order: approval and order ownership first, then record existence,
        // context equality, action validity and state. The first failed check decides the message.
        require(approveStatus == "PASS" && detailOrderId == requestedOrderId) {
            "审核创建批次状态或订单归属不匹配"
        }
        requireNotNull(continuation) { "审核续跑凭据不存在" }
        require(
            continuation.orderId == requestedOrderId &&
                continuation.contextJson == expectedContextJson
        ) { "审核续跑凭据已经变化" }
        require(expectedActionType in supportedActionTypes) { "审核续跑动作无效" }
        // A blank stored actionType is accepted for any supported expected action; a non-blank one
        // must equal it exactly.
        require(continuation.actionType.isBlank() || continuation.actionType == expectedActionType) {
            "审核续跑动作已经变化"
        }
        require(continuation.state in setOf(STATE_PENDING, STATE_COMMITTED, STATE_COMPLETED)) {
            "审核续跑状态无效"
        }
        // Returns the stored state unchanged, so the caller decides what still has to run for
        // PENDING, COMMITTED or COMPLETED.
        return continuation.state
    }

    fun requireSnapshotShop(snapshot: OrderApprovalContinuationSnapshot, shopId: Long) {
        // all() is true on an empty list, so an empty side passes. A snapshot from
        // decodeAndRequireSnapshot always has at least one goods or package item.
        require(shopId > 0L && snapshot.items.all { it.deptId == shopId } &&
            snapshot.packageItems.all { it.deptId == shopId }) {
            "审核续跑菜品快照不属于当前店铺 shopId=$shopId"
        }
    }

    /**
     * The context must carry type, itemsJson and packageItemsJson. Each item list is decoded and
     * each item checked before orderType is resolved for the create actions.
     */
    fun decodeAndRequireSnapshot(contextJson: String): OrderApprovalContinuationSnapshot {
        return try {
            require(contextJson.isNotBlank()) { "审核续跑上下文为空" }
            val context = requireNotNull(JSON.parseObject(contextJson)) { "审核续跑上下文解析失败" }
            val actionType = requireNotNull(context.getString("type")) { "审核续跑动作缺失" }
            require(supports(actionType)) { "审核续跑动作无效" }
            val itemsJson = requireNotNull(context.getString("itemsJson")) { "审核续跑普通菜品快照缺失" }
            val packageItemsJson = requireNotNull(context.getString("packageItemsJson")) { "审核续跑套餐快照缺失" }
            val items = requireJsonObjectArray(itemsJson, "普通菜品").map(::decodeGoodsItem)
            val packageItems = requireJsonObjectArray(packageItemsJson, "套餐")
                .map(OrderItemSnapshotJsonCodec::decodePackageItem)
            require(items.isNotEmpty() || packageItems.isNotEmpty()) { "审核续跑快照没有菜品" }
            items.forEachIndexed { index, item ->
                require((item.goodsId ?: 0L) > 0L) { "审核续跑普通菜品缺少商品编号 index=$index" }
                require(OrderGoodsQuantity.positiveQuantityOrNull(item.quantity, item.weightDishes) != null) {
                    "审核续跑普通菜品数量无效 index=$index"
                }
                // The discount price wins when present. For example, price 10 with discountPrice
                // null checks 10, while discountPrice -1 fails even though price is positive.
                val money = item.discountPrice ?: item.price
                require(money != null && money.signum() >= 0) { "审核续跑普通菜品价格无效 index=$index" }
            }
            packageItems.forEachIndexed { index, item ->
                require((item.packageId ?: 0L) > 0L) { "审核续跑套餐缺少套餐编号 index=$index" }
                // A null package quantity counts as 0, so it fails just like an explicit 0.
                require((item.quantity ?: 0) > 0) { "审核续跑套餐数量无效 index=$index" }
                require(item.price != null && item.price!!.signum() >= 0) { "审核续跑套餐价格无效 index=$index" }
            }

            // Only the two create actions carry an order type; addDish yields a null orderType in
            // the snapshot.
            val orderType = when (actionType) {
                "createOrder" -> {
                    val parsed = requireNotNull(OrderType.fromValue(context.getString("orderType"))) {
                        "审核创建订单类型无效"
                    }
                    require(parsed == OrderType.DINE_IN) { "审核创建订单仅支持桌台堂食" }
                    parsed
                }
                "createQuickOrder" -> {
                    val parsed = requireNotNull(OrderType.fromValue(context.getString("orderType"))) {
                        "审核快速订单类型无效"
                    }
                    require(parsed in setOf(OrderType.NO_TABLE_IN, OrderType.TAKE_OUT)) {
                        "审核快速订单类型不受支持"
                    }
                    parsed
                }
                else -> null
            }
            OrderApprovalContinuationSnapshot(actionType, orderType, items, packageItems)
        } catch (error: IllegalArgumentException) {
            // Our own require messages pass through unchanged. Any other exception, such as a
            // parser error, is wrapped with a generic message below.
            throw error
        } catch (error: Exception) {
            throw IllegalArgumentException("审核续跑上下文解析失败", error)
        }
    }

    /**
     * An empty array gives an empty list. Any element that is not a JSON object fails with its
     * index, so [1] fails at index 0.
     */
    private fun requireJsonObjectArray(json: String, label: String): List<JSONObject> {
        val array = requireNotNull(JSON.parseArray(json)) { "审核续跑${label}数组解析失败" }
        return (0 until array.size).map { index ->
            requireNotNull(array[index] as? JSONObject) { "审核续跑${label}结构无效 index=$index" }
        }
    }

    /**
     * Arguments are positional, so this order must follow the entity constructor's parameter
     * order. A missing key yields null for that field rather than an error.
     */
    private fun decodeGoodsItem(json: JSONObject): OrderGoodsItemEntity = OrderGoodsItemEntity(
        json.getLong("id"),
        json.getLong("detailId"),
        json.getLong("goodsId"),
        json.getString("name"),
        json.getLong("categoryId"),
        json.getString("code"),
        json.getBigDecimal("price"),
        json.getBigDecimal("discountPrice"),
        json.getBigDecimal("vipPrice"),
        json.getBoolean("discountStatus"),
        json.getInteger("discountRate"),
        json.getLong("unitId"),
        json.getLong("stallId"),
        json.getBoolean("hasSpecification"),
        json.getBoolean("hasIngredient"),
        json.getBoolean("ingredientLimit"),
        json.getBoolean("hasPractice"),
        json.getBoolean("requiredPractice"),
        json.getBoolean("practiceMultiple"),
        json.getBoolean("weightDishes"),
        json.getBoolean("exclusive"),
        json.getString("ingredientItems"),
        json.getString("practiceItems"),
        json.getString("remark"),
        json.getInteger("makeTime"),
        json.getInteger("maxCount"),
        json.getString("dateRange"),
        json.getString("weekRange"),
        json.getString("timeRange"),
        json.getBoolean("tempPriceChange"),
        json.getBoolean("usedDiscount"),
        json.getInteger("minCount"),
        json.getInteger("incrementCount"),
        json.getString("description"),
        json.getLong("orderId"),
        json.getString("categoryName"),
        json.getString("unitName"),
        json.getBoolean("serveMeal"),
        json.getString("kdsProcess"),
        json.getString("mealEndTime"),
        json.getBigDecimal("quantity"),
        json.getBigDecimal("mealedCount"),
        json.getBigDecimal("refundCount"),
        json.getLong("deptId"),
        json.getString("createBy"),
        json.getString("createTime"),
        json.getString("updateBy"),
        json.getString("updateTime"),
        json.getString("cover"),
        json.getLong("specId"),
        json.getBigDecimal("practiceAmount"),
        json.getBigDecimal("ingredientAmount"),
        json.getBoolean("rushStatus"),
        json.getString("rushTime"),
        json.getString("specName")
    )
}
