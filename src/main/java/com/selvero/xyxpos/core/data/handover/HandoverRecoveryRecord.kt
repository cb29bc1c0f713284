/*
 * Holds one shift handover's fixed identity, times, totals and request bodies, and refuses
 * construction when any of them is missing or a server key lacks an accepted receipt.
 */
package com.selvero.xyxpos.core.data.handover

import java.math.BigDecimal

data class HandoverRecoveryRecord(
    val shopId: Long,
    val shiftId: String,
    val staffId: Long,
    val sessionId: String,
    val sourceSn: String,
    val shiftStartAtMillis: Long,
    val handoverId: Long,
    val handoverAtMillis: Long,
    val totalPayment: BigDecimal,
    val includeMemberBalance: Boolean,
    val createTimeText: String,
    val beginTimeText: String,
    val endTimeText: String,
    val reportRequestJson: String,
    val remoteAccepted: Boolean,
    val localCommitJson: String,
    val remoteHandoverId: Long? = null,
    val printPayload: String? = null
) {
    init {
        // A server key is allowed only when remoteAccepted is true, and it must then be positive;
        // remoteAccepted=false with remoteHandoverId=5 throws IllegalArgumentException.
        require(remoteHandoverId == null || (remoteAccepted && remoteHandoverId > 0L)) {
            "交班服务器主键必须来自已确认的成功回执"
        }
        // Ids and epoch-millis times must be positive, so zero or negative values throw.
        require(shopId > 0L && staffId > 0L && shiftStartAtMillis > 0L) {
            "交班恢复记录缺少固定门店、员工或班次时间"
        }
        require(shiftId.isNotBlank() && sessionId.isNotBlank() && sourceSn.isNotBlank() && handoverId > 0L && handoverAtMillis > 0L) {
            "交班恢复记录缺少固定班次、登录批次或交班标识"
        }
        // Whitespace-only text also fails here, but the JSON bodies are never parsed.
        require(createTimeText.isNotBlank() && beginTimeText.isNotBlank() && endTimeText.isNotBlank() && reportRequestJson.isNotBlank() && localCommitJson.isNotBlank()) {
            "交班恢复记录缺少固定请求时间或请求正文"
        }
    }

    /**
     * Only shop, shift and staff are compared; session, source and handover ids are ignored.
     */
    fun matchesShiftIdentity(expectedShopId: Long, expectedShiftId: String, expectedStaffId: Long): Boolean =
        shopId == expectedShopId && shiftId == expectedShiftId && staffId == expectedStaffId
}
