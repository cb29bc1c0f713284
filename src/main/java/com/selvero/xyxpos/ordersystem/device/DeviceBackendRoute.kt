package com.selvero.xyxpos.ordersystem.device

/**
 * 后端设备路由：本机即主机，或连接到的主控 SN。
 */
internal data class DeviceBackendRoute(
    val localHost: Boolean,
    val masterSn: String = "",
)
