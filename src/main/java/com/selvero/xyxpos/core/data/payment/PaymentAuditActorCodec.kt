/*
 * Encodes the staff member who operated a payment as a JSON string and parses it back. Both
 * directions reject a non-positive staff id or a blank source SN.
 */
package com.selvero.xyxpos.core.data.payment

import org.json.JSONObject

object PaymentAuditActorCodec {
    fun encodeStaffActor(
        staffId: Long,
        staffName: String,
        sourceSn: String
    ): String {
        // Bad input throws IllegalArgumentException instead of returning a value.
        require(staffId > 0L) { "支付操作人员工编号无效" }
        val normalizedSourceSn = sourceSn.trim()
        require(normalizedSourceSn.isNotBlank()) { "支付操作人来源 SN 为空" }
        return JSONObject()
            .put("staffId", staffId)
            .put("staffName", staffName.trim())
            .put("sourceSn", normalizedSourceSn)
            .toString()
    }

    fun parseStaffActor(rawValue: String?): PaymentAuditStaffActor? {
        val raw = rawValue?.trim()?.ifBlank { null } ?: return null
        // Any JSON error, such as non-object text or a missing key, yields null instead of
        // throwing.
        return runCatching {
            val json = JSONObject(raw)
            val staffId = json.getLong("staffId")
            val sourceSn = json.getString("sourceSn")
            // runCatching is inline, so this return leaves parseStaffActor itself with null.
            if (staffId <= 0L || sourceSn.isBlank()) return null
            PaymentAuditStaffActor(
                staffId = staffId,
                staffName = json.getString("staffName"),
                sourceSn = sourceSn
            )
        }.getOrNull()
    }
}
