package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import org.json.JSONObject

internal class DeviceMasterSwitchSchedulePing(
    private val request: DeviceControlRequestContext
) : suspend (String, Long) -> JSONObject {
    /**
     * Sends PING to sn; the body carries fenceTokenNo as the expected master fence token number.
     */
    override suspend fun invoke(
        sn: String,
        fenceTokenNo: Long
    ): JSONObject = OrderSyncTaskService.requestDeviceControl(
        masterSn = sn,
        action = "PING",
        body = JSONObject().put("expectedMasterFenceTokenNo", fenceTokenNo),
        context = request,
    )
}
