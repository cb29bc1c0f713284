/*
 * Carries one device's reply to a master switch as JSON: encode writes the serial and master fence
 * fields, and decode rebuilds it, taking the shop id from the caller since the body has none.
 */
package com.selvero.xyxpos.sync.model

import org.json.JSONObject

/**
 * 设备对主机切换的确认；master 为空表示该设备当前没有主机。
 */
data class MasterSwitchConfirmation(
    val deviceSn: String,
    val master: SyncLeaderFenceToken?
) {
    /**
     * No master is written as empty strings and epoch 0, which decode reads back as null.
     */
    fun encode(): JSONObject = JSONObject()
        .put("sn", deviceSn)
        .put("master", master?.leaderSn.orEmpty())
        .put("masterEpoch", master?.epoch ?: 0L)
        .put("masterLeaseId", master?.leaseId.orEmpty())

    companion object {
        fun decode(body: JSONObject, shopId: Long): MasterSwitchConfirmation {
            val deviceSn = body.getString("sn")
            require(deviceSn.isNotBlank())
            val masterSn = body.getString("master")
            val masterEpoch = body.getLong("masterEpoch")
            val masterLeaseId = body.getString("masterLeaseId")
            // 三个主机字段要么全空，要么全部有效
            val master = when {
                masterSn.isEmpty() && masterEpoch == 0L && masterLeaseId.isEmpty() -> null
                // A partial set, such as a serial with epoch 0, reaches the else branch and
                // throws.
                masterSn.isNotBlank() && masterEpoch > 0L && masterLeaseId.isNotBlank() -> SyncLeaderFenceToken(
                    shopId = shopId,
                    leaderSn = masterSn,
                    epoch = masterEpoch,
                    leaseId = masterLeaseId
                )
                else -> throw IllegalArgumentException("INVALID_MASTER_CONFIRMATION body=$body")
            }
            return MasterSwitchConfirmation(deviceSn, master)
        }
    }
}
