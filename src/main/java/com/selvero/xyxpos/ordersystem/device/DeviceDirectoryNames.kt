/*
 * Resolves a device's directory name from JSON records matched by SN.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo

// 按 SN（及已知的 deviceId）唯一匹配名称；没有唯一匹配或名称为空时使用 displayName。
internal fun CoreDeviceRuntimeInfo.directoryName(names: List<JSONObject>): String {
    val currentDeviceId = deviceId
    // A blank SN never matches. With a null deviceId any record with the SN counts, so two such
    // records fall back to displayName.
    val matches = names.filter { info ->
        sn.isNotBlank() &&
            info.getString("sn") == sn &&
            (currentDeviceId == null || info.getLong("id") == currentDeviceId)
    }
    // A name that is blank after trimming also falls back.
    return matches.singleOrNull()?.getString("name")?.trim()?.takeIf { it.isNotBlank() }
        ?: displayName
}
