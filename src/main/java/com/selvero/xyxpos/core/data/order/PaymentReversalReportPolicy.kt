/*
 * Reads a plan JSON holding a requests array, a completed counter and a shopId, and uses the
 * counter as the boundary between finished and pending requests.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject

// 最后完成的请求是本店的支付撤销，且其后剩余请求都是同一订单的 ORDER 时返回 true
fun hasConfirmedPaymentReversalRemainder(plan: JSONObject): Boolean {
    val requests = plan.getJSONArray("requests") ?: return false
    val completed = plan.getIntValue("completed")
    // There must be at least one finished and one pending request, so zero, negative or
    // all-complete counts return false.
    if (completed <= 0 || completed >= requests.size) return false
    val failedRequest = requests[completed - 1] as? JSONObject ?: return false
    val shopId = plan.getLongValue("shopId")
    val orderId = failedRequest.getLongValue("orderId")
    // Missing ids read as 0, so they fail the positivity checks.
    if (failedRequest.getString("kind") != "PAYMENT_CANCEL" ||
        shopId <= 0 ||
        orderId <= 0 ||
        failedRequest.getLongValue("shopId") != shopId ||
        failedRequest.getLongValue("paymentId") <= 0
    ) return false
    for (index in completed until requests.size) {
        val request = requests[index] as? JSONObject ?: return false
        if (request.getString("kind") != "ORDER" || request.getLongValue("orderId") != orderId) return false
    }
    return true
}
