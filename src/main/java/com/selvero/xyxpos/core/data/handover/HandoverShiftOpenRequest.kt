/*
 * Holds the report sent when a shift opens, and refuses to build one whose identity is incomplete.
 * fromJson maps missing keys to blank strings or 0, so the init check then throws
 * IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.handover

import com.alibaba.fastjson.JSONObject

data class HandoverShiftOpenRequest(
    val sourceShiftId: String,
    val deviceId: Long,
    val deviceSn: String,
    val empId: Long,
    val beginTime: String,
) {
    init {
        // A blank string or an id of zero or less fails; for example, deviceId 0 throws with the
        // message below.
        require(
            sourceShiftId.isNotBlank() &&
                deviceId > 0 &&
                deviceSn.isNotBlank() &&
                empId > 0 &&
                beginTime.isNotBlank(),
        ) {
            "开班上报身份不完整"
        }
    }

    /**
     * Leaves out deviceId and deviceSn, so the same shift reported from another device still
     * matches.
     */
    fun identifiesSameShift(other: HandoverShiftOpenRequest): Boolean {
        return sourceShiftId == other.sourceShiftId &&
            empId == other.empId &&
            beginTime == other.beginTime
    }

    companion object {
        fun fromJson(json: JSONObject): HandoverShiftOpenRequest {
            return HandoverShiftOpenRequest(
                sourceShiftId = json.getString("sourceShiftId").orEmpty(),
                deviceId = json.getLongValue("deviceId"),
                deviceSn = json.getString("deviceSn").orEmpty(),
                empId = json.getLongValue("empId"),
                beginTime = json.getString("beginTime").orEmpty(),
            )
        }
    }
}
