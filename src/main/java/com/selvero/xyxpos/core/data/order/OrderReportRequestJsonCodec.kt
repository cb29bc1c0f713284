/*
 * Turns an order report into request JSON, dropping local-only fields through per-class exclusion
 * sets and choosing which null values to write. The entity path (encode → encodeValue) runs two
 * fastjson filters on every bean it meets. Captured SDK requests skip those filters, so only the
 * orderInfo exclusions and the dine-in takeNo rule are applied by hand on the JSON tree.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.PropertyFilter
import com.alibaba.fastjson.serializer.PropertyPreFilter
import com.alibaba.fastjson.serializer.SerializeFilter
import com.alibaba.fastjson.serializer.SerializerFeature

/**
 * 订单上报 JSON 编码器。
 *
 * 统一处理：
 *
 * 1. 哪些字段只在 POS 本地保留，不上报给后端
 * 2. `null` 值如何序列化
 * 3. 把 SDK 原始 JSON 和 CateringX 领域对象编码成最终请求 JSON 的差异逻辑
 */
object OrderReportRequestJsonCodec {
    // 这些字段只在本地保留，不上报给后端。
    private val excludedReportFieldsByType: Map<Class<*>, Set<String>> = mapOf(
        OrderInfoEntity::class.java to setOf(
            "serviceRate",
            "mealEndTime",
            "serviceStaffName",
            "settleAmount",
            "calculate",
            "handoverId",
            "reported",
            "deviceSn",
            "isDeleted",
            "deletedAt",
        ),
        OrderInfoDetailEntity::class.java to setOf(
            "sourceSn",
        ),
        OrderGoodsItemEntity::class.java to setOf(
            "serveMeal",
            "kdsProcess",
            "mealEndTime",
            "mealedCount",
            "rushStatus",
            "rushTime",
        ),
        OrderPackageItemEntity::class.java to setOf(
            "status",
            "serveMeal",
            "kdsProcess",
            "mealEndTime",
            "mealedCount",
        ),
        OrderPaymentEntity::class.java to setOf(
            "qrCode",
            "handoverId",
            "collectionStaffId",
            "collectionStaffName",
            "collectionSourceSn",
            "refundStaffId",
            "refundStaffName",
            "refundSourceSn",
            "confirmedChangeAmount",
            "confirmedChangeTime",
            "refundedAmount",
        ),
    )

    /**
     * Pre-filter that runs before a value is read; returning false skips the property entirely.
     */
    private val backendFieldFilter = PropertyPreFilter { _, source, name ->
        isBackendField(source.javaClass, name)
    }

    /**
     * Because WriteMapNullValue is on, nulls reach this filter, which decides per property: for
     * example, takeNo "A12" on a DINE_IN order returns false and is omitted.
     */
    private val nullFieldFilter = PropertyFilter { source, name, value ->
        when {
            // 堂食订单不上报 `takeNo`；其他订单仅在非 null 时上报。
            source is OrderInfoEntity && name == "takeNo" -> value != null && OrderType.fromValue(source.orderType) != OrderType.DINE_IN
            // 支付项的 `payNo` 即使为 null 也始终上报。
            source is OrderPaymentEntity && name == "payNo" -> true
            else -> value != null
        }
    }

    // ============ 统一入口 ============

    fun encode(request: OrderReportRequest): String {
        return encodeValue(request)
    }

    /**
     * Edits the caller's JSONObject in place, so the removed orderInfo fields are gone from it
     * afterwards as well.
     */
    fun encodeCapturedRequest(request: JSONObject): String {
        // captured request 不经过实体过滤器，这里直接在 JSON 层移除 orderInfo 中不上报的字段。
        val orderInfo = request.getJSONObject("orderInfo")
        // getValue cannot throw here because the map always holds an OrderInfoEntity key.
        excludedReportFieldsByType.getValue(OrderInfoEntity::class.java).forEach { field -> orderInfo.remove(field) }
        // 堂食订单不上报 `takeNo`，无论其是否有值。
        if (OrderType.fromValue(orderInfo.getString("orderType")) == OrderType.DINE_IN) {
            orderInfo.remove("takeNo")
        }
        // No filters here, so every remaining null in the captured tree is written out.
        return JSON.toJSONString(
            request,
            SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.WriteMapNullValue,
        )
    }

    /**
     * Matches the exact runtime class, so a subclass gets no exclusions; for example,
     * (OrderPaymentEntity, "qrCode") gives false, and a class with no entry gives true for any
     * name.
     */
    internal fun isBackendField(type: Class<*>, name: String): Boolean {
        val excludedFields = excludedReportFieldsByType[type] ?: emptySet()
        return name !in excludedFields
    }

    // ============ 编码实现 ============

    internal fun encodeValue(value: Any): String {
        // Without DisableCircularReferenceDetect, a repeated object would be written as a "$ref"
        // reference instead of its fields.
        return JSON.toJSONString(
            value,
            filters,
            SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.WriteMapNullValue,
        )
    }

    /**
     * Must stay below both filter properties, because object initialisation runs in declaration
     * order and earlier placement would capture nulls.
     */
    private val filters: Array<SerializeFilter> = arrayOf(
        backendFieldFilter,
        nullFieldFilter,
    )
}
