package com.selvero.xyxpos.sync.model

// 设备的寻址信息，保留原始地址而不是只保留纯 IP。
data class SyncDeviceLocation(
    // 与 channel 配套的原始地址。
    val address: String,
    // 地址类型。
    val channel: String,
    // 可选端口。
    val port: Int? = null,
    // 额外扩展元数据。
    val extras: Map<String, String> = emptyMap(),
)
