package com.selvero.xyxpos.core.data.realdata

/**
 * Pairs an endpoint key with a function that returns its raw response body.
 */
internal data class GoodsDataEndpoint(
    val key: String,
    val fetchRawBody: () -> String
)
