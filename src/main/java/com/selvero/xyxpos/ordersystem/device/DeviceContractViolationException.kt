package com.selvero.xyxpos.ordersystem.device

/**
 * 设备身份服务自己的严格契约错误。
 */
class DeviceContractViolationException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
