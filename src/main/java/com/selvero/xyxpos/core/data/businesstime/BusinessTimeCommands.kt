/*
 * Serves business-time reads for the shop when order mutation authority resolves to
 * LOCAL_AUTHORITY, and forwards the same requests through the submit hook when it resolves to
 * REMOTE_AUTHORITY. A request's "operation" field picks one of three reads: the current raw
 * record, one history page, or one day's detail. Every reply is a JSONObject stamped with the
 * token's shopId. encodeDetail and decodeDetail convert detail snapshots to and from their JSON
 * form.
 */
package com.selvero.xyxpos.core.data.businesstime

import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import org.json.JSONArray
import org.json.JSONObject

internal object BusinessTimeCommands {
    /**
     * Transport used by send. Until it is assigned, send fails with MASTER_UNAVAILABLE.
     */
    var submit: (suspend (JSONObject, ShopDataScopeToken) -> JSONObject)? = null

    suspend fun execute(input: JSONObject, token: ShopDataScopeToken): JSONObject {
        // The whole read, including both authority checks, runs inside
        // MasterBusinessHandoff.executeRead.
        return MasterBusinessHandoff.executeRead { executeCaptured(input, token) }
    }

    private suspend fun executeCaptured(input: JSONObject, token: ShopDataScopeToken): JSONObject {
        // This check runs before the suspending repository calls and runs again after them. A
        // scope switch or an authority change during the read then fails the request instead of
        // returning data for a stale state.
        requireMaster(token)
        val response = JSONObject().put("shopId", token.shopId)
        // A missing "operation" key throws from getString. Any unknown value throws
        // BUSINESS_TIME_OPERATION_INVALID.
        when (input.getString("operation")) {
            "CURRENT" -> response.put(
                "raw",
                ShopBusinessTimeRepository.refreshOrLoadCached(token)
                    ?.let { requireNotNull(ShopBusinessTimeRepository.loadCachedRaw(token)) }
                    ?: JSONObject.NULL,
            )

            "HISTORY" -> {
                val result = ShopBusinessTimeRepository.loadHistoryPage(input.getInt("page"), token)
                response
                    .put("details", JSONArray(result.details.map(::encodeDetail)))
                    .put("hasMore", result.hasMore)
            }

            "DETAIL" -> {
                val date = input.getString("date")
                response.put(
                    "detail",
                    encodeDetail(ShopBusinessTimeRepository.loadHistoryDetail(date, token)),
                )
            }

            else -> error("BUSINESS_TIME_OPERATION_INVALID")
        }
        requireMaster(token)
        return response
    }

    /**
     * This is the opposite of requireMaster. It is allowed only under REMOTE_AUTHORITY.
     */
    internal suspend fun send(input: JSONObject, token: ShopDataScopeToken): JSONObject {
        ShopDataScope.requireUnchanged(token)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.REMOTE_AUTHORITY,
        )
        val protocol = requireNotNull(submit) { "MASTER_UNAVAILABLE" }
        val response = protocol(input, token)
        // The scope is checked again because the shop can change while protocol suspends.
        ShopDataScope.requireUnchanged(token)
        // A reply for a different shop is rejected with IllegalArgumentException.
        require(response.getLong("shopId") == token.shopId)
        return response
    }

    /**
     * If authority is anything other than LOCAL_AUTHORITY, takeIf keeps the string and error
     * throws it. Under LOCAL_AUTHORITY, takeIf yields null and "?: return" leaves quietly.
     */
    internal fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        error(
            "MASTER_UNAVAILABLE".takeIf {
                OrderSyncBridge.resolveOrderMutationAuthority(token) !=
                    OrderMutationAuthorityMode.LOCAL_AUTHORITY
            } ?: return,
        )
    }

    /**
     * The snapshot's shopId is written under the key "deptId".
     */
    private fun encodeDetail(value: ShopBusinessTimeDetailSnapshot): JSONObject {
        return JSONObject()
            .put("id", value.id)
            .put("recordId", value.recordId)
            .put("deptId", value.shopId)
            .put("businessDate", value.businessDate)
            .put("startTime", value.startTime)
            .put("endTime", value.endTime)
    }

    /**
     * The bare detail object is wrapped in an envelope with code 0, ok true and data. The date
     * defaults to the object's own businessDate field.
     */
    internal fun decodeDetail(
        value: JSONObject,
        token: ShopDataScopeToken,
        date: String = value.getString("businessDate"),
    ): ShopBusinessTimeDetailSnapshot {
        return parseShopBusinessTimeHistoryDetail(
            JSONObject().put("code", 0).put("ok", true).put("data", value).toString(),
            token.shopId,
            date,
        )
    }
}
