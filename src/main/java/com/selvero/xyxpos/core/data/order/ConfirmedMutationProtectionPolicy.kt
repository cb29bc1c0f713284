/*
 * Decides whether a confirmed mutation plan needs protection. It does when all its requests
 * finished, a payment reversal remainder exists, the remote side accepted it while local work is
 * pending, or a settlement desk remainder is left.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import java.util.concurrent.CancellationException

internal fun hasConfirmedMutationCompletion(plan: JSONObject): Boolean {
    val requests = requireNotNull(plan.getJSONArray("requests"))
    val completed = plan.getIntValue("completed")
    // A missing requests array or an out-of-range completed count throws here, and
    // confirmedMutationNeedsProtection turns that failure into protection.
    require(completed in 0..requests.size)
    // An empty request list never counts as fully completed by this check.
    if (requests.isNotEmpty() && completed == requests.size) return true
    if (hasConfirmedPaymentReversalRemainder(plan)) return true
    if (
        plan.getBooleanValue("remoteAcceptedLocalPending") ||
        plan.getString("error") == "后台订单已确认，本地确认记录保存失败"
    ) return true
    return OrderSettlementDeskPolicy.hasConfirmedDeskRemainder(
        requests.filterIsInstance<JSONObject>(),
        completed,
        plan.getLongValue("shopId"),
    )
}

internal inline fun confirmedMutationNeedsProtection(
    plan: JSONObject,
    isExecuting: Boolean = false,
    onFailure: (Exception) -> Unit,
): Boolean {
    // An executing plan is protected without being inspected, and an inspection error is reported
    // and also returns true.
    if (isExecuting) return true
    return try {
        hasConfirmedMutationCompletion(plan)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        onFailure(error)
        true
    }
}
