/*
 * Pairs order requests with a sync snapshot; publications default to empty and inventory to
 * unchanged.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray

data class PreparedOrderWrite(
    val requests: JSONArray,
    val snapshot: OrderSyncBundle,
    val deskPublications: JSONArray = JSONArray(),
    val inventoryChanged: Boolean = false
)
