/*
 * Pairs an endpoint key with an untyped body, which callers must cast themselves.
 */
package com.selvero.xyxpos.core.data.realdata

data class GoodsDataEndpointPayload(
    val key: String,
    val body: Any,
)
