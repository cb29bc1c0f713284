/*
 * Decides whether a queued DESK request is left over from an ORDER request that is already
 * settled, and merges pending order ids kept in a JSON marker. hasConfirmedDeskRemainder takes the
 * settled orders among the requests before an index from settledOrders and passes them to
 * isDerivedDeskRequest. mergePendingOrderIds checks the marker's shop before pendingOrderIds joins
 * its stored ids with the current ones.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

object OrderSettlementDeskPolicy {

    fun hasConfirmedDeskRemainder(
        requests: List<JSONObject>,
        completed: Int,
        shopId: Long
    ): Boolean {
        // completed counts the handled requests, so the next request sits at that index. For
        // example, completed 2 checks the third request against the settled orders among the first
        // two; an index past the end gives false.
        val next = requests.getOrNull(completed) ?: return false
        if (next.getString("kind") != "DESK") return false
        return isDerivedDeskRequest(next, settledOrders(requests.take(completed), shopId), shopId)
    }

    fun settledOrders(requests: List<JSONObject>, shopId: Long): List<JSONObject> {
        val orders = requests
            .filter { it.getString("kind") == "ORDER" }
            .map { JSON.parseObject(it.getString("body")).getJSONObject("orderInfo") }
        return orders.filter {
            it.getLongValue("deptId") == shopId && it.getString("orderStatus") == "SETTLE"
        }
    }

    fun isDerivedDeskRequest(
        request: JSONObject,
        confirmedOrders: List<JSONObject>,
        shopId: Long
    ): Boolean {
        if (request.getString("kind") != "DESK") return false
        val body = request.getJSONObject("body") ?: return false
        val desk = body.getJSONObject("desk") ?: return false
        val record = body.getJSONObject("record") ?: return false
        // Only a desk waiting to be cleaned, or a desk still DINING whose record flow is INIT or
        // PAY, can be left over from a settlement.
        val derivedStatus = when {
            body.getString("status") == "TO_BE_CLEANED" -> true
            body.getString("status") == "DINING" &&
                record.getString("orderFlowStatus") in setOf("INIT", "PAY") -> true
            else -> false
        }
        if (!derivedStatus) return false
        val recordId = record.getLongValue("id")
        val deskId = desk.getLongValue("id")
        // getLongValue gives 0 for a missing key, so absent ids fail here, as do records from
        // another shop or a record pointing at a different desk.
        if (!(recordId > 0 && deskId > 0 &&
            record.getLongValue("deptId") == shopId &&
            desk.getLongValue("deptId") == shopId &&
            record.getLongValue("deskId") == deskId)
        ) return false
        return confirmedOrders.any {
            it.getLongValue("deptId") == shopId &&
                it.getString("orderStatus") == "SETTLE" &&
                it.getLongValue("deskRecordId") == recordId &&
                it.getLongValue("deskId") == deskId
        }
    }

    fun mergePendingOrderIds(
        previousMarker: String?,
        currentIds: List<Long>,
        shopId: Long,
        onInvalid: (String, Exception) -> Unit
    ): List<Long> = try {
        // A marker from another shop fails require. The catch then reports the marker and falls
        // back to the current ids alone, without duplicates, as it also does for an unparseable
        // marker.
        if (previousMarker != null) require(JSON.parseObject(previousMarker).getLongValue("shopId") == shopId)
        pendingOrderIds(previousMarker, currentIds)
    } catch (ex: Exception) {
        onInvalid(previousMarker.orEmpty(), ex)
        currentIds.distinct()
    }

    fun pendingOrderIds(previousMarker: String?, currentIds: List<Long> = emptyList()): List<Long> {
        val previous = previousMarker?.let {
            JSON.parseObject(it).getJSONArray("settlementDeskOrderIds")
                ?.map { value -> value.toString().toLong() }
        } ?: emptyList()
        return (previous + currentIds).distinct()
    }
}
