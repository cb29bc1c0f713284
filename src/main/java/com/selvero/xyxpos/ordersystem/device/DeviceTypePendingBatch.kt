/*
 * Holds the validated queue records and how many entries failed to resolve.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONObject

data class DeviceTypePendingBatch(
    val records: List<JSONObject>,
    val unresolvedCount: Int
) {
    val isFullyResolved: Boolean
        get() = unresolvedCount == 0
}
