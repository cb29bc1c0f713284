/*
 * Builds the reply that returns an audit request's final outcome, or a status change derived from
 * one, to the nodes it came from. It takes the local order detail and returns an
 * ORDER_AUDIT_STATUS_CHANGED message carrying a snapshot of that detail. It returns null while the
 * status is not terminal. It throws IllegalArgumentException when the shop, detail or parent order
 * disagree, or when no remote source remains.
 */
package com.selvero.xyxpos.sync.message

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import org.json.JSONObject

/**
 * 审核终态回传只允许从“下发请求或请求派生的状态变更通知”生成。
 * 分部点自己发起的 PENDING、普通业务数据和历史快照都不能伪装成审核终态回传。
 */
fun buildAuditTerminalReply(
    request: BusinessMessage,
    detail: OrderInfoDetailEntity,
    localSn: String,
    localEndpoint: BusinessMessageEndpoint,
): BusinessMessage? {
    // If fromValue gives null or a non-terminal status, no reply is built and no check runs.
    val status = OrderApprovalStatus.fromValue(detail.approveStatus)?.takeIf { it.isTerminal } ?: return null
    val body = JSONObject(request.body)
    val isAuditRequest = request.type == BusinessMessageType.ORDER_AUDIT_REQUEST
    val acceptedTypes = setOf(
        BusinessMessageType.ORDER_AUDIT_REQUEST,
        BusinessMessageType.ORDER_AUDIT_RESULT,
        BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
    )
    // Audit requests carry the detail id as "id", plus a deptId that must equal shopId. Result and
    // status-change messages carry it as "detailId". The detail's own deptId must be non-null and
    // equal shopId.
    val bodyIdentityMatches = request.type in acceptedTypes &&
        detail.deptId != null &&
        detail.deptId == request.shopId &&
        (!isAuditRequest || body.getLong("deptId") == request.shopId) &&
        body.getLong(if (isAuditRequest) "id" else "detailId") == detail.id
    require(bodyIdentityMatches) {
        "审核终态回传身份不一致 detail=$detail request=$request"
    }
    val parentOrderId = detail.orderId?.takeIf { it > 0L }
        ?: throw IllegalArgumentException("审核终态回传缺少父订单 detail=$detail")
    // A body orderId that is absent or JSON null passes. A present one, and any request orderId,
    // must equal the parent order.
    require(
        (!body.has("orderId") || body.isNull("orderId") || body.getLong("orderId") == parentOrderId) &&
            (request.orderId == null || request.orderId == parentOrderId),
    ) {
        "审核终态回传父订单不一致 detail=$detail request=$request"
    }
    val sourceSn = request.sourceSn.takeIf { it.isNotBlank() }
    // The reply goes to the origin and the relaying node, deduplicated, and never to this node.
    // For example, sourceSn A, receivedFromSn B and localSn B give {A}.
    val destinations = listOfNotNull(sourceSn, request.receivedFromSn)
        .filter { it.isNotBlank() && it != localSn }
        .toSet()
    require(destinations.isNotEmpty()) { "审核终态回传缺少来源节点 request=$request" }
    val replyBody = JSONObject()
        .put("detailId", detail.id)
        .put("orderId", parentOrderId)
        .put("detailSnapshot", JSON.toJSONString(detail))
        .put("status", status.name)
        .put("approved", status.approved)
        .put("auditorName", detail.auditName)
        .put("backendApproval", detail.source == "SCAN" || status == OrderApprovalStatus.CANCEL)
        .apply {
            detail.remark?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
        }
        .toString()
    // The id depends only on shop, detail, status and the sorted destinations, so repeating the
    // same reply reuses one id.
    return BusinessMessage(
        messageId = "audit_terminal_reply_${request.shopId}_${detail.id}_${status.name}_" +
            destinations.sorted().joinToString("_"),
        type = BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
        shopId = request.shopId,
        masterDataVersion = request.masterDataVersion,
        sourceSn = localSn,
        sourceEndpoint = localEndpoint,
        targetSns = destinations,
        orderId = parentOrderId,
        businessKey = "approval_status_${detail.id}",
        body = replyBody,
        requireAck = true,
    )
}
