/*
 * Wraps either an order goods line or an order package line as one kitchen display work item, so
 * callers read a single set of properties. Each getter reads the goods entity first and falls back
 * to the package entity. A few properties exist on only one of the two types.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.KdsDishItemType
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.getMealedOperationCount
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.data.order.getRefundOperationCount

import java.math.BigDecimal

data class KdsWorkItem(
    val goods: OrderGoodsItemEntity? = null,
    val packageItem: OrderPackageItemEntity? = null,
    val packageChildLines: List<String> = emptyList(),
    val batchCreatedAtMillis: Long? = null,
) {
    /**
     * Construction throws IllegalArgumentException when both or neither entity is given, so each
     * elvis fallback below only ever reads one real source.
     */
    init {
        // Exactly one of goods or packageItem must be set.
        require((goods != null) != (packageItem != null))
    }

    /**
     * The type comes from whether a package line is present, since the init check leaves no other
     * case.
     */
    val itemType: KdsDishItemType
        get() = if (packageItem != null) KdsDishItemType.PACKAGE else KdsDishItemType.GOODS

    val id: Long? get() = goods?.id ?: packageItem?.id
    val detailId: Long? get() = goods?.detailId ?: packageItem?.detailId
    val orderId: Long? get() = goods?.orderId ?: packageItem?.orderId
    val goodsId: Long? get() = goods?.goodsId
    val packageId: Long? get() = packageItem?.packageId
    val name: String? get() = goods?.name ?: packageItem?.name
    val code: String? get() = goods?.code ?: packageItem?.code
    val categoryName: String? get() = goods?.categoryName ?: packageItem?.categoryName
    /**
     * These goods-only properties are null for a package item.
     */
    val unitName: String? get() = goods?.unitName
    val specName: String? get() = goods?.specName
    val practiceItems: String? get() = goods?.practiceItems
    val ingredientItems: String? get() = goods?.ingredientItems
    val remark: String? get() = goods?.remark ?: packageItem?.remark
    val stallId: Long? get() = goods?.stallId
    /**
     * A package item, or a goods line with weightDishes null, counts as not weighed.
     */
    val weightDishes: Boolean get() = goods?.weightDishes == true
    /**
     * Package counts are converted to BigDecimal through Long, so a package quantity of 3 becomes
     * BigDecimal 3.
     */
    val quantity: BigDecimal? get() = goods?.quantity ?: packageItem?.quantity?.toLong()?.toBigDecimal()
    val refundCount: BigDecimal? get() = goods?.refundCount ?: packageItem?.refundCount?.toLong()?.toBigDecimal()
    /**
     * Goods lines use the entity's count helpers, while packages use their raw counts. When the
     * source value is null the result is 0.
     */
    val operationCount: Int get() = goods?.getOperationCount() ?: packageItem?.quantity ?: 0
    val refundOperationCount: Int get() = goods?.getRefundOperationCount() ?: packageItem?.refundCount ?: 0
    val mealedOperationCount: Int get() = goods?.getMealedOperationCount() ?: packageItem?.mealedCount ?: 0
    val kdsProcess: String? get() = goods?.kdsProcess ?: packageItem?.kdsProcess
    val rushStatus: Boolean? get() = goods?.rushStatus
    val mealEndTime: String? get() = goods?.mealEndTime ?: packageItem?.mealEndTime
    val createTime: String? get() = goods?.createTime ?: packageItem?.createTime
    val updateTime: String? get() = goods?.updateTime ?: packageItem?.updateTime
}
