/*
 * Turns a business message type and its JSON body into an order speech event. Remark changes carry
 * a display table label, audit requests split by lot number, and other types return null.
 */
package com.selvero.xyxpos.core.speech

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import org.json.JSONObject

/**
 * 将业务通知映射为语音播报事件。
 *
 * 桌台名称缺失时依次退回桌台 ID 和订单号。
 */
object BusinessMessageSpeechResolver {
    fun resolve(type: BusinessMessageType, body: String, orderId: Long?, tableId: Long?): AruzeOrderSpeechEvent? = when (type) {
        BusinessMessageType.ORDER_REMARK_CHANGED -> AruzeOrderSpeechEvent(
            AruzeSpeechOrderEvent.CHANGE_REMARK,
            resolveDisplayTable(orderId, tableId, JSONObject(body).optString("tableName")),
            orderId
        )

        BusinessMessageType.ORDER_AUDIT_REQUEST -> {
            // A missing lotNum counts as 1, which gives a new order; lotNum 2 or more gives added
            // dishes.
            val lotNum = JSONObject(body).optInt("lotNum", 1)
            val event = if (lotNum > 1) AruzeSpeechOrderEvent.APPROVE_ADD_DISH else AruzeSpeechOrderEvent.APPROVE_NEW_ORDER
            AruzeOrderSpeechEvent(event, orderId = orderId)
        }

        else -> null
    }

    /**
     * With a blank name and no tableId, orderId 42 yields "#42". With both ids null the label is
     * empty.
     */
    private fun resolveDisplayTable(
        orderId: Long?,
        tableId: Long?,
        tableName: String
    ): String = tableName.ifBlank { tableId?.toString().orEmpty() }
        .ifBlank { orderId?.let { "#$it" }.orEmpty() }
}
