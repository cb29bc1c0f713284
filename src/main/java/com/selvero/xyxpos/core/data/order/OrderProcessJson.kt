/*
 * Maps a backend JSONObject into an OrderProcessEntity field by field, using the fastjson typed
 * getters, which return null for absent keys.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject

internal object OrderProcessJson {
    /**
     * Only id is mandatory, and requireNotNull throws if it is missing; every other field may stay
     * null. Unlike the frozen-payload decoder, this one adds no type checks or requireValid step
     * of its own. It also carries entity-only fields such as createBy, deptId, orderSn, orderType
     * and the source and target desk names.
     */
    fun decode(body: JSONObject): OrderProcessEntity = OrderProcessEntity(
        id = requireNotNull(body.getLong("id")),
        recordId = body.getLong("recordId"),
        processType = body.getString("processType"),
        operationSource = body.getString("operationSource"),
        createBy = body.getString("createBy"),
        createTime = body.getString("createTime"),
        description = body.getString("description"),
        deptId = body.getLong("deptId"),
        orderId = body.getLong("orderId"),
        operatorId = body.getLong("operatorId"),
        operatorName = body.getString("operatorName"),
        orderSn = body.getString("orderSn"),
        goodsId = body.getLong("goodsId"),
        goodsSnapshotId = body.getLong("goodsSnapshotId"),
        operationQuantity = body.getBigDecimal("operationQuantity"),
        authorizerId = body.getLong("authorizerId"),
        authorizerName = body.getString("authorizerName"),
        authorizationTime = body.getString("authorizationTime"),
        orderAmount = body.getBigDecimal("orderAmount"),
        impactAmount = body.getBigDecimal("impactAmount"),
        beforeAmount = body.getBigDecimal("beforeAmount"),
        afterAmount = body.getBigDecimal("afterAmount"),
        reasonId = body.getLong("reasonId"),
        reasonType = body.getString("reasonType"),
        reasonText = body.getString("reasonText"),
        reasonRemark = body.getString("reasonRemark"),
        orderType = body.getString("orderType"),
        settleTime = body.getString("settleTime"),
        businessDate = body.getString("businessDate"),
        sourceDeskName = body.getString("sourceDeskName"),
        targetDeskName = body.getString("targetDeskName")
    )
}
