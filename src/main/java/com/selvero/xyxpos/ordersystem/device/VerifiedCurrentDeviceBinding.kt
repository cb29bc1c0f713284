/*
 * Wraps a DeviceRemoteInfo that has passed resolve's checks, and the private constructor means
 * only resolve produces instances. resolve checks, in order, a positive ID, a non-blank SN, a
 * deptId equal to the current shop, an SN equal to the hardware SN, and the bind and local flags.
 * It throws DeviceContractViolationException at the first failure instead of returning null.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.network.CoreDeviceActivationReceipt

class VerifiedCurrentDeviceBinding private constructor(
    val remoteDevice: DeviceRemoteInfo
) {
    /**
     * Yields a copy marked bound and remote, whatever those flags held on the wrapped record.
     */
    fun toLocalBindingInfo(): DeviceRemoteInfo =
        remoteDevice.copy(
            bind = true,
            isLocal = false
        )

    companion object {
        // Builds the record from the receipt alone and checks it against the receipt's own shop ID
        // and SN, so no separate hardware reading takes part here.
        fun fromActivation(receipt: CoreDeviceActivationReceipt): VerifiedCurrentDeviceBinding =
            resolve(
                currentDevice = DeviceRemoteInfo(
                    receipt.deviceId,
                    receipt.sn,
                    "",
                    "",
                    null,
                    null,
                    null,
                    receipt.shopId,
                    "",
                    "",
                    "",
                    "",
                    "",
                    null,
                    null,
                    null,
                ),
                currentShopId = receipt.shopId,
                hardwareSn = receipt.sn
            )

        internal fun resolve(
            currentDevice: DeviceRemoteInfo,
            currentShopId: Long,
            hardwareSn: String,
        ): VerifiedCurrentDeviceBinding {
            currentDevice.id?.takeIf { it > 0L }
                ?: throw DeviceContractViolationException("当前设备接口缺少有效设备 ID")
            if (currentDevice.sn.isBlank()) {
                throw DeviceContractViolationException("当前设备接口缺少硬件 SN")
            }
            if (currentDevice.deptId != currentShopId) {
                throw DeviceContractViolationException(
                    "当前设备接口店铺不一致：expected=$currentShopId, actual=${currentDevice.deptId}"
                )
            }
            if (hardwareSn.isBlank() || currentDevice.sn != hardwareSn) {
                throw DeviceContractViolationException(
                    "当前 token 设备与本机硬件不一致：backend=${currentDevice.sn}, hardware=$hardwareSn"
                )
            }
            // A null bind passes; only an explicit false or a local record is rejected.
            if (currentDevice.bind == false || currentDevice.isLocal) {
                throw DeviceContractViolationException("当前设备接口与已绑定后台身份语义冲突")
            }
            return VerifiedCurrentDeviceBinding(currentDevice)
        }
    }
}
