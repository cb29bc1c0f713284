/*
 * Converts stored order process entities into upload requests and validates them before upload.
 * toOrderProcessUploadRequest checks shop ownership, cleans up and shortens names and reason text,
 * and strips milliseconds from timestamps. It then hands the result to requireValid, which throws
 * IllegalArgumentException at the first broken rule. requireValidOrderProcessUploadBatch first
 * rejects empty lists and duplicate ids, then runs requireValid on each request. Date checks parse
 * in UTC and require an exact round trip through one fixed pattern.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.util.Locale
import java.util.TimeZone

/**
 * Upload payload for one process record; requireValid holds times to "yyyy-MM-dd HH:mm:ss" and
 * businessDate to "yyyy-MM-dd".
 */
data class OrderProcessUploadRequest(
    val id: Long,
    val orderId: Long?,
    val recordId: Long?,
    val processType: String,
    val description: String?,
    val operatorId: Long?,
    val operatorName: String?,
    val createTime: String,
    val goodsId: Long? = null,
    val goodsSnapshotId: Long? = null,
    val operationQuantity: BigDecimal? = null,
    val authorizerId: Long? = null,
    val authorizerName: String? = null,
    val authorizationTime: String? = null,
    val orderAmount: BigDecimal? = null,
    val impactAmount: BigDecimal? = null,
    val beforeAmount: BigDecimal? = null,
    val afterAmount: BigDecimal? = null,
    val reasonId: Long? = null,
    val reasonType: String? = null,
    val reasonText: String? = null,
    val reasonRemark: String? = null,
    val settleTime: String? = null,
    val businessDate: String? = null,
    val operationSource: String? = null,
)

/**
 * Used both when normalizing names and when validating them, so a normalized name always passes
 * the length check.
 */
private const val ORDER_PROCESS_NAME_MAX_LENGTH: Int = 100

internal const val ORDER_PROCESS_REASON_MAX_LENGTH: Int = 255

internal const val ORDER_PROCESS_REASON_REMARK_MAX_LENGTH: Int = 500

/**
 * Control characters are removed before trimming, so "  Ann\n " becomes "Ann". A result that is
 * empty becomes null. The final trimEnd removes whitespace that the cut at 100 chars can leave at
 * the end.
 */
internal fun normalizeOrderProcessDisplayName(name: String?): String? =
    name
        ?.filterNot(Char::isISOControl)
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.truncateOrderDisplayText(ORDER_PROCESS_NAME_MAX_LENGTH)
        ?.trimEnd()

// 截断到 limit 以内，不拆开 UTF-16 代理对；不做清洗或 trim。
internal fun String.truncateOrderDisplayText(limit: Int): String =
    if (length <= limit) {
        this
    } else {
        // If index limit-1 is a high surrogate and index limit its low half, the cut moves back
        // one; with limit 100 and an emoji at indices 99 and 100, 99 chars are kept. The limit
        // must be at least 1, because this[limit - 1] is read.
        val safeEnd = if (this[limit - 1].isHighSurrogate() && this[limit].isLowSurrogate()) {
            limit - 1
        } else {
            limit
        }
        substring(0, safeEnd)
    }

/**
 * Order-level sensitive types: requireValid demands an orderId and an impactAmount for these.
 */
private val ORDER_SENSITIVE_PROCESS_TYPES: Set<OrderProcessType> =
    setOf(
        OrderProcessType.CANCEL_ORDER,
        OrderProcessType.REFUND,
        OrderProcessType.REOPEN_ACCOUNT,
        OrderProcessType.FREE_ORDER,
        OrderProcessType.MANUAL_DISCOUNT,
        OrderProcessType.MANUAL_REDUCTION
    )

/**
 * Dish-level sensitive types: these also need a goodsSnapshotId and a strictly positive
 * operationQuantity.
 */
private val DISH_SENSITIVE_PROCESS_TYPES: Set<OrderProcessType> =
    setOf(
        OrderProcessType.RETURN_FOOD,
        OrderProcessType.GIFT_FOOD,
        OrderProcessType.GOODS_MANUAL_DISCOUNT,
        OrderProcessType.GOODS_MANUAL_REDUCTION
    )

internal fun OrderProcessEntity.toOrderProcessUploadRequest(
    expectedShopId: Long
): OrderProcessUploadRequest {
    // A non-positive expectedShopId always fails, so a missing shop can never match an entity.
    require(expectedShopId > 0L && deptId == expectedShopId) {
        "订单流程不属于指定店铺"
    }
    // Checked on the raw name before normalization, so a non-blank authorizer name without an id
    // and a time fails before any conversion.
    require(
        authorizerName.isNullOrBlank() ||
            (authorizerId != null && authorizationTime != null)
    ) { "订单流程授权人标识和时间必须同时提供" }
    // Ending with requireValid makes conversion and batch upload enforce the same rules on the
    // final, normalized values.
    return OrderProcessUploadRequest(
        id = id,
        orderId = orderId,
        recordId = recordId,
        processType = requireNotNull(processType) { "订单流程缺少类型" },
        description = description,
        operatorId = operatorId,
        operatorName = normalizeOrderProcessDisplayName(operatorName),
        createTime = requireNotNull(createTime) { "订单流程缺少操作时间" }
            .processUploadDateTime("操作时间"),
        goodsId = goodsId,
        goodsSnapshotId = goodsSnapshotId,
        operationQuantity = operationQuantity,
        authorizerId = authorizerId,
        authorizerName = normalizeOrderProcessDisplayName(authorizerName),
        authorizationTime = authorizationTime?.processUploadDateTime("授权时间"),
        orderAmount = orderAmount,
        impactAmount = impactAmount,
        beforeAmount = beforeAmount,
        afterAmount = afterAmount,
        reasonId = reasonId,
        reasonType = reasonType,
        reasonText = reasonText?.truncateOrderDisplayText(ORDER_PROCESS_REASON_MAX_LENGTH),
        reasonRemark = reasonRemark?.truncateOrderDisplayText(
            ORDER_PROCESS_REASON_REMARK_MAX_LENGTH
        ),
        settleTime = settleTime?.processUploadDateTime("结算时间"),
        businessDate = businessDate,
        operationSource = operationSource
    ).requireValid()
}

internal fun OrderProcessUploadRequest.requireValid(): OrderProcessUploadRequest {
    require(
        operationSource == null ||
            ShopScanConfigSource.fromValue(operationSource) != null
    ) { "订单流程操作来源不符合 CateringX 枚举：$operationSource" }
    require(id > 0L) { "订单流程主键无效" }
    require(orderId == null || orderId > 0L) { "订单流程关联订单主键无效" }
    require(recordId == null || recordId > 0L) { "订单流程关联开桌记录主键无效" }
    require(orderId != null || recordId != null) { "订单流程缺少订单或开桌记录归属" }
    // Matches on remoteValue, not on the enum name, so processType must hold the backend value.
    val type = OrderProcessType.entries.firstOrNull { it.remoteValue == processType }
    require(type != null) { "后台不支持订单流程类型：$processType" }
    require(operatorId == null || operatorId > 0L) { "订单流程操作人标识无效" }
    require(operatorName == null || operatorName.length <= ORDER_PROCESS_NAME_MAX_LENGTH) {
        "订单流程操作人姓名快照无效"
    }
    createTime.requireProcessDateTime("操作时间")
    require(goodsId == null || goodsId > 0L) { "订单流程商品标识无效" }
    require(goodsSnapshotId == null || goodsSnapshotId > 0L) { "订单流程商品快照标识无效" }
    // A goods snapshot is tied to an order, so a request scoped only by recordId cannot carry one.
    require(goodsSnapshotId == null || orderId != null) {
        "订单流程关联商品快照时必须提供订单标识"
    }
    require(authorizerId == null || authorizerId > 0L) { "订单流程授权人标识无效" }
    require(reasonId == null || reasonId > 0L) { "订单流程原因标识无效" }
    require(authorizerName == null || authorizerName.length <= ORDER_PROCESS_NAME_MAX_LENGTH) {
        "订单流程授权人姓名过长"
    }
    require(reasonType == null || reasonType.length <= 64) { "订单流程原因类型过长" }
    require(reasonText == null || reasonText.length <= ORDER_PROCESS_REASON_MAX_LENGTH) {
        "订单流程原因内容过长"
    }
    require(reasonRemark == null || reasonRemark.length <= ORDER_PROCESS_REASON_REMARK_MAX_LENGTH) {
        "订单流程原因说明过长"
    }
    // Zero passes this check; only negative values fail.
    listOf(orderAmount, impactAmount, beforeAmount, afterAmount, operationQuantity).forEach {
        require(it == null || it.signum() >= 0) { "订单流程金额或操作数量不能为负数" }
    }
    // Either all authorizer fields are absent (a blank name counts as absent), or both id and time
    // are present; an id without a time fails, and so does a time without an id.
    require(
        (authorizerId == null && authorizerName.isNullOrBlank() && authorizationTime == null) ||
            (authorizerId != null && authorizationTime != null)
    ) { "订单流程授权人标识和时间必须同时提供" }
    authorizationTime?.requireProcessDateTime("授权时间")
    settleTime?.requireProcessDateTime("结算时间")
    businessDate?.requireProcessDate("yyyy-MM-dd", 10, "营业日期")
    if (type in ORDER_SENSITIVE_PROCESS_TYPES || type in DISH_SENSITIVE_PROCESS_TYPES) {
        require(orderId != null) { "敏感订单流程缺少订单标识" }
        requireNotNull(impactAmount) { "敏感订单流程缺少影响金额" }
    }
    if (type in DISH_SENSITIVE_PROCESS_TYPES) {
        require(goodsSnapshotId != null) { "菜品敏感流程缺少商品快照标识" }
        // Stricter than the earlier non-negative check: zero fails for dish-level sensitive types.
        require(operationQuantity != null && operationQuantity.signum() > 0) {
            "菜品敏感流程缺少正数操作数量"
        }
    }
    return this
}

internal fun requireValidOrderProcessUploadBatch(
    requests: List<OrderProcessUploadRequest>
) {
    require(requests.isNotEmpty()) { "订单流程上传列表不能为空" }
    // Ids are compared with distinct(), so two requests with the same id fail even if all their
    // other fields differ.
    require(requests.map(OrderProcessUploadRequest::id).distinct().size == requests.size) {
        "订单流程上传列表包含重复 ID"
    }
    // Stops at the first invalid request, so the exception describes only that one.
    requests.forEach(OrderProcessUploadRequest::requireValid)
}

private fun String.requireProcessDateTime(label: String) {
    requireProcessDate("yyyy-MM-dd HH:mm:ss", 19, label)
}

// 带毫秒的时间先校验，再去掉毫秒部分上传。
private fun String.processUploadDateTime(label: String): String =
    when (length) {
        // A 23-char value is checked against the pattern with .SSS, and then only the first 19
        // chars are kept.
        23 -> {
            requireProcessDate("yyyy-MM-dd HH:mm:ss.SSS", 23, label)
            substring(0, 19)
        }
        else -> {
            // Any other length must already be exactly 19 chars in the plain pattern, and it is
            // returned unchanged.
            requireProcessDateTime(label)
            this
        }
    }

private fun String.requireProcessDate(pattern: String, length: Int, label: String) {
    // The length is checked before parsing, so a value such as one with a single-digit month fails
    // even if the parser would accept it.
    require(this.length == length) { "订单流程${label}格式无效" }
    // UTC has no daylight-saving gaps, so every wall-clock time in the text can be parsed and
    // formatted back.
    val timeZone = TimeZone.getTimeZone("UTC")
    val parsed = CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        this,
        listOf(pattern),
        timeZone,
        Locale.ROOT,
        false,
        true
    )
    // 解析结果重新格式化后必须与原文完全一致
    require(
        parsed != null &&
            CoreDateTimeFormatter.formatInTimeZone(
                parsed,
                pattern,
                timeZone,
                Locale.ROOT,
                false
            ) == this
    ) { "订单流程${label}格式无效" }
}
