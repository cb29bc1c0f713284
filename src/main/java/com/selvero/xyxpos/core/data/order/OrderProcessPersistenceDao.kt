package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON

/**
 * Merges two copies of one process event. Their ownership and frozen request must match, then
 * state precedence picks the result.
 */
internal fun mergeOrderProcessUploadTask(
    existing: OrderProcessUploadTaskEntity,
    incoming: OrderProcessUploadTaskEntity,
): OrderProcessUploadTaskEntity {
    require(existing.deptId == incoming.deptId && existing.processId == incoming.processId)
    // A null digest or boundaryId on either side counts as compatible. Any other mismatch throws
    // IllegalArgumentException.
    require(
        existing.orderId == incoming.orderId &&
            existing.recordId == incoming.recordId &&
            existing.transport == incoming.transport &&
            existing.ownerSn == incoming.ownerSn &&
            (
                existing.requestDigest == null ||
                    incoming.requestDigest == null ||
                    existing.requestDigest == incoming.requestDigest && existing.requestPayload == incoming.requestPayload
                ) &&
            (existing.boundaryId == null || incoming.boundaryId == null || existing.boundaryId == incoming.boundaryId)
    ) {
        "同一流程事件的归属、发送责任或冻结请求冲突 existing=${JSON.toJSONString(existing)} incoming=${JSON.toJSONString(incoming)}"
    }
    // ACKNOWLEDGED wins over everything; an incoming ack drops the lease and error and keeps the
    // earlier createdAt.
    if (existing.state == "ACKNOWLEDGED") return existing
    if (incoming.state == "ACKNOWLEDGED") {
        return incoming.copy(
            attemptCount = maxOf(existing.attemptCount, incoming.attemptCount),
            nextAttemptAtMillis = 0L,
            leaseOwner = null,
            leaseExpiresAtMillis = 0L,
            lastError = null,
            createdAtMillis = existing.createdAtMillis,
            updatedAtMillis = maxOf(existing.updatedAtMillis, incoming.updatedAtMillis),
        )
    }
    // NEEDS_REVIEW ranks next; it keeps the existing fields but takes the incoming lastError.
    if (existing.state == "NEEDS_REVIEW") return existing
    if (incoming.state == "NEEDS_REVIEW") {
        return existing.copy(
            state = "NEEDS_REVIEW",
            leaseOwner = null,
            leaseExpiresAtMillis = 0L,
            lastError = incoming.lastError,
            updatedAtMillis = maxOf(existing.updatedAtMillis, incoming.updatedAtMillis),
        )
    }
    // The first copy that carries a boundary replaces one without it.
    if (existing.boundaryId == null && incoming.boundaryId != null) {
        return incoming.copy(createdAtMillis = existing.createdAtMillis)
    }
    // WAITING_DEPENDENCY becomes PENDING when the other copy is PENDING or IN_FLIGHT; all other
    // fields stay as existing.
    if (
        existing.state == "WAITING_DEPENDENCY" &&
        incoming.state in setOf("PENDING", "IN_FLIGHT")
    ) {
        return existing.copy(
            state = "PENDING",
            updatedAtMillis = maxOf(existing.updatedAtMillis, incoming.updatedAtMillis),
        )
    }
    return existing
}
