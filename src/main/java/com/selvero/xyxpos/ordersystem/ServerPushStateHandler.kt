/*
 * Copies only the connected flag of each server push state into the top bar store; nothing else is
 * read.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.network.CoreServerPushConnectionState
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore

/**
 * 服务推送宿主只维护顶栏可用性，不触发真实数据恢复逻辑。
 */
internal class ServerPushStateHandler {
    suspend fun execute(state: CoreServerPushConnectionState) {
        PosTopBarSharedStateStore.updateServerPushAvailability(state.connected)
    }
}
