/*
 * Fetches goods data endpoints in list order. It turns each ordinary failure into an outcome
 * instead of stopping the batch. Then it merges the successful payloads into one JSON object keyed
 * by endpoint. Cancellation is rethrown rather than recorded.
 */
package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSONObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun executeGoodsDataEndpointRequests(
    endpointKeys: List<String>,
    fetchEndpoint: suspend (String) -> Any
): List<GoodsDataEndpointOutcome> = endpointKeys.map { endpointKey ->
    currentCoroutineContext().ensureActive()
    // ensureActive stops the loop before the next fetch once the coroutine is cancelled.
    try {
        GoodsDataEndpointOutcome(
            key = endpointKey,
            payload = GoodsDataEndpointPayload(endpointKey, fetchEndpoint(endpointKey))
        )
    } catch (error: Throwable) {
        // If cancellation were caught here, it would be recorded as an endpoint failure and the
        // loop would keep fetching.
        if (error is CancellationException) throw error
        // A null or blank message falls back to the class name. For example, an IOException
        // without a message records "IOException".
        GoodsDataEndpointOutcome(
            key = endpointKey,
            failureMessage = error.message.orEmpty().ifBlank { error::class.java.simpleName }
        )
    }
}

fun collectGoodsDataEndpointPayloads(
    outcomes: List<GoodsDataEndpointOutcome>
): GoodsDataEndpointCollection {
    val body = JSONObject()
    // Outcomes without a payload are skipped. An unknown or repeated key throws and aborts the
    // whole merge.
    outcomes.mapNotNull { it.payload }.forEach { payload ->
        require(payload.key in GoodsDataEndpointKey.all) { "未知商品来源 key=${payload.key}" }
        require(!body.containsKey(payload.key)) { "商品来源重复 key=${payload.key}" }
        body[payload.key] = payload.body
    }
    // Failed endpoints never reach body, so they are absent from availableEndpointKeys.
    return GoodsDataEndpointCollection(body = body, availableEndpointKeys = body.keys.toSet())
}
