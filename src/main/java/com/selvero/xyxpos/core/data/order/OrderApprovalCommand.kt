/*
 * Carries one approval decision for an order detail batch and converts it to and from an org.json
 * JSONObject. encode writes refund ids as string keys and amounts as plain strings, and decode
 * parses them back with toLong and BigDecimal.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal
import org.json.JSONException
import org.json.JSONObject

data class OrderApprovalCommand(
    val shopId: Long,
    val sourceSn: String,
    val detailId: Long,
    val orderId: Long,
    val approved: Boolean,
    val auditorId: Long?,
    val auditorName: String,
    val reason: String?,
    /**
     * 已确认的退款金额；编码为 json 时 key 转为字符串，金额使用 toPlainString。
     */
    val confirmedRefunds: Map<Long, BigDecimal> = emptyMap(),
    val automatic: Boolean = false
) {
    fun encode(): JSONObject = JSONObject()
        .put("shopId", shopId)
        .put("sourceSn", sourceSn)
        .put("detailId", detailId)
        .put("orderId", orderId)
        .put("approved", approved)
        .put("auditorId", auditorId ?: JSONObject.NULL)
        .put("auditorName", auditorName)
        .put("reason", reason)
        .put("automatic", automatic)
        .put("confirmedRefunds", JSONObject().also { json ->
            confirmedRefunds.forEach { (id, value) -> json.put(id.toString(), value.toPlainString()) }
        })

    companion object {
        @Throws(JSONException::class)
        fun decode(json: JSONObject): OrderApprovalCommand {
            // getJSONObject throws JSONException when confirmedRefunds is absent, so decode needs
            // the key present, even as an empty object.
            val refunds = json.getJSONObject("confirmedRefunds")
            return OrderApprovalCommand(
                shopId = json.getLong("shopId"),
                sourceSn = json.getString("sourceSn"),
                detailId = json.getLong("detailId"),
                orderId = json.getLong("orderId"),
                approved = json.getBoolean("approved"),
                auditorId = if (json.isNull("auditorId")) null else json.getLong("auditorId"),
                auditorName = json.getString("auditorName"),
                reason = json.optString("reason").takeIf { it.isNotBlank() },
                confirmedRefunds = refunds.keys().asSequence().associate { id ->
                    id.toLong() to BigDecimal(refunds.getString(id))
                },
                automatic = json.optBoolean("automatic", false)
            )
        }
    }
}
