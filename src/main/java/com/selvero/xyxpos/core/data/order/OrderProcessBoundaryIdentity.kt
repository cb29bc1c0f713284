/*
 * Checks that an incoming process upload boundary matches the stored one, and throws
 * IllegalArgumentException on any conflict. Department, boundary id, type, owner and receipt must
 * be equal first. The parsed order-revision maps and the process-id sets must then match as well.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON

internal fun requireSameOrderProcessBoundary(
    existing: OrderProcessUploadBoundaryEntity,
    incoming: OrderProcessUploadBoundaryEntity,
) {
    require(
        existing.deptId == incoming.deptId &&
            existing.boundaryId == incoming.boundaryId &&
            existing.boundaryType == incoming.boundaryType &&
            existing.ownerSn == incoming.ownerSn &&
            existing.businessReceipt == incoming.businessReceipt,
    ) { "流程边界归属或成功凭据冲突" }
    // Process ids compare as sets, so order and repeats in the JSON array don't matter: [3,1,1]
    // equals [1,3].
    val sameExecution =
        parseOrderProcessBoundaryDependencies(
            existing.requiredOrderRevisionsJson,
            existing.boundaryType,
        ) ==
            parseOrderProcessBoundaryDependencies(
                incoming.requiredOrderRevisionsJson,
                incoming.boundaryType,
            ) &&
            JSON.parseArray(existing.processIdsJson).map { it.toString().toLong() }.toSet() ==
            JSON.parseArray(incoming.processIdsJson).map { it.toString().toLong() }.toSet()
    require(sameExecution) { "流程边界的原执行范围发生变化" }
}
