/*
 * Pairs a fetched JSON body with a cache-changed flag and failed parts.
 */
package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSONObject

private data class RealDataFetchResult(
    val body: JSONObject,
    val cacheChanged: Boolean,
    val failedParts: List<String> = emptyList()
)
