package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSONObject

/**
 * Holds the merged JSON object of endpoint payloads and the endpoint keys present in it.
 */
data class GoodsDataEndpointCollection(
    val body: JSONObject,
    val availableEndpointKeys: Set<String>
)
