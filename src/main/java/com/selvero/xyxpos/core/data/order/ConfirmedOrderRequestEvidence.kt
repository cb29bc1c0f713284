/*
 * Reports whether a request list holds an ORDER request for the order, or a PATCH naming it
 * directly or in affectedOrderIds. Non-object entries and other kinds count as no match.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

fun hasConfirmedOrderRequest(requests: JSONArray, orderId: Long): Boolean = requests.any { raw ->
    val request = raw as? JSONObject ?: return@any false
    when (request.getString("kind")) {
        "ORDER" -> request.getLong("orderId") == orderId
        "PATCH" -> request.getLong("orderId") == orderId ||
            request.getJSONArray("affectedOrderIds").orEmpty().any { it.toString().toLongOrNull() == orderId }
        else -> false
    }
}
