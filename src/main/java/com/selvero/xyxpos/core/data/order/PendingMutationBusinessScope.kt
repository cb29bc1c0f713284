/*
 * Extracts the order ids and desk ids that a pending mutation plan refers to, after checking that
 * the plan belongs to the given shop. Each value is validated separately: a bad one goes to failed
 * with the offending item and is dropped, and cancellation is rethrown.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import java.util.concurrent.CancellationException

internal object PendingMutationBusinessScope {
    fun orderIds(
        shopId: Long,
        plan: JSONObject,
        failed: (Any?, Exception) -> Unit,
    ): Set<Long> {
        require(shopId > 0 && plan.getLongValue("shopId") == shopId)
        // A missing revisions object contributes nothing and is not reported, unlike a missing
        // orders array, which parts reports.
        val revisionOrders = listOf(plan).mapNotNull { item ->
            try {
                item.getJSONObject("revisions")?.keys?.toList().orEmpty()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed(item, e)
                null
            }
        }
        return (
            parts(plan, "orders", failed)
                + revisionOrders.flatten()
            ).mapNotNull { value ->
            try {
                // Ids from both sources are parsed from their string form, so "12" and 12 both
                // give 12 and merge in the set; 0, negative and non-numeric values are reported.
                requireNotNull(value).toString().toLong().also { require(it > 0L) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed(value, e)
                null
            }
        }.toSet()
    }

    fun deskIds(
        shopId: Long,
        plan: JSONObject,
        failed: (Any?, Exception) -> Unit,
    ): Set<Long> {
        require(shopId > 0 && plan.getLongValue("shopId") == shopId)
        return parts(plan, "requests", failed).mapNotNull { requestValue ->
            try {
                val request = requestValue as JSONObject
                if (request.getString("kind") != "DESK") return@mapNotNull null
                val body = requireNotNull(request.getJSONObject("body"))
                val desk = requireNotNull(body.getJSONObject("desk"))
                // A desk without deptId is accepted; a desk with a different deptId is reported.
                require(desk.getLong("deptId")?.let { it == shopId } ?: true)
                requireNotNull(desk.getLong("id")).also { require(it > 0L) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed(requestValue, e)
                null
            }
        }.toSet()
    }

    /**
     * Reads one required array from the plan; if it is absent, the plan itself is reported once
     * and an empty list is returned.
     */
    private fun parts(plan: JSONObject, field: String, failed: (Any?, Exception) -> Unit): List<Any?> =
        listOf(plan).mapNotNull { item ->
            try {
                requireNotNull(item.getJSONArray(field)) { "待办业务范围缺少 $field" }.toList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed(item, e)
                null
            }
        }.flatten()
}
