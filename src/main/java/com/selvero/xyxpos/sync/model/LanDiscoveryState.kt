package com.selvero.xyxpos.sync.model

/** 局域网设备发现的进度，供设备分配页展示。 */
enum class LanDiscoveryState {
    /** 正在广播探测同店设备。 */
    RUNNING,
}
