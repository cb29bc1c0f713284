/*
 * Pairs an endpoint key with an optional payload and failure message, both null by default.
 */
package com.selvero.xyxpos.core.data.realdata

data class GoodsDataEndpointOutcome(
    val key: String,
    val payload: GoodsDataEndpointPayload? = null,
    val failureMessage: String? = null,
)
