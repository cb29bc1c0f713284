/*
 * Supplies one fixed DeviceAssignmentUiState sample for showing the assignment screen without live
 * sync data. The local device is a LAN POS whose currentMasterText names its own activeSn. Both
 * peer rows give addresses on the same port as lanTcpPort, 18962.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * As a Kotlin object it builds screenUiState once, on first access, and hands every caller that
 * same instance, so changing the sample means editing these literals.
 */
object DeviceAssignmentPreviewData {
    /**
     * Both peers are non-master and cannot be set as master, while isReady stays true.
     * The local SN, KDS SN and IP are sample strings only.
     */
    val screenUiState = DeviceAssignmentUiState(
        activeSn = "pos_kitchen_01",
        displayName = "前台 POS 1",
        channelType = SyncChannelType.LAN,
        deviceType = SyncDeviceType.POS,
        sn = "18961",
        lanTcpPort = "18962",
        lanAddress = "192.168.3.86",
        localRoleText = "主机",
        currentMasterText = "前台 POS 1 (pos_kitchen_01)",
        syncStatusText = "当前局域网未发现主机，本机自动升为主机",
        decisionReasonText = "已激活并完成主从确认",
        isReady = true,
        peerItems = listOf(
            DeviceAssignmentPeerUiState(
                sn = "kds_hot_01",
                displayName = "热菜 KDS",
                roleText = "分机",
                deviceTypeText = "后厨分机",
                addressText = "192.168.3.110:18962",
                isMaster = false,
                canSetAsMaster = false
            ),
            DeviceAssignmentPeerUiState(
                sn = "kds_cold_01",
                displayName = "凉菜 KDS",
                roleText = "分机",
                deviceTypeText = "后厨分机",
                addressText = "192.168.3.111:18962",
                isMaster = false,
                canSetAsMaster = false
            )
        )
    )
}
