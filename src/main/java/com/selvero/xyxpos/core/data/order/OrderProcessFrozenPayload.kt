/*
 * Rebuilds an OrderProcessUploadRequest from a stored JSON string, checking the type of each field
 * and rejecting anything malformed instead of coercing it. Three local helpers read strings, ids
 * and decimals. Each returns null for an absent or JSON-null key and throws
 * IllegalArgumentException for a value of the wrong shape. The required fields are forced
 * non-null, and the finished request goes through requireValid before it is returned.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import java.math.BigDecimal

internal fun decodeOrderProcessFrozenPayload(payload: String): OrderProcessUploadRequest {
    // A null result from parseObject is rejected as "not an object".
    val json = JSON.parseObject(payload)
        ?: throw IllegalArgumentException("流程冻结请求不是对象")
    // Only real strings are accepted here, so a number stored under a text key throws rather than
    // being converted.
    fun text(key: String): String? = json.get(key)?.let {
        it as? String ?: throw IllegalArgumentException("流程冻结字段类型无效：$key")
    }
    // Goes through toString, so both 42 and "42" give 42L, while "4.2" fails toLongOrNull and
    // throws.
    fun id(key: String): Long? = json.get(key)?.let {
        it.toString().toLongOrNull() ?: throw IllegalArgumentException("流程冻结编号无效：$key")
    }
    // "12.50" and 12.5 both parse, and a non-numeric value throws.
    fun decimal(key: String): BigDecimal? = json.get(key)?.let {
        it.toString().toBigDecimalOrNull() ?: throw IllegalArgumentException("流程冻结金额或数量无效：$key")
    }
    // The id, processType and createTime fields are mandatory, and requireNotNull throws
    // IllegalArgumentException if any of them is missing.
    return (
        OrderProcessUploadRequest(
            id = requireNotNull(id("id")),
            orderId = id("orderId"),
            recordId = id("recordId"),
            processType = requireNotNull(text("processType")),
            operationSource = text("operationSource"),
            description = text("description"),
            operatorId = id("operatorId"),
            operatorName = text("operatorName"),
            createTime = requireNotNull(text("createTime")),
            goodsId = id("goodsId"),
            goodsSnapshotId = id("goodsSnapshotId"),
            operationQuantity = decimal("operationQuantity"),
            authorizerId = id("authorizerId"),
            authorizerName = text("authorizerName"),
            authorizationTime = text("authorizationTime"),
            orderAmount = decimal("orderAmount"),
            impactAmount = decimal("impactAmount"),
            beforeAmount = decimal("beforeAmount"),
            afterAmount = decimal("afterAmount"),
            reasonId = id("reasonId"),
            reasonType = text("reasonType"),
            reasonText = text("reasonText"),
            reasonRemark = text("reasonRemark"),
            settleTime = text("settleTime"),
            businessDate = text("businessDate")
        )
    ).requireValid()
}
