package com.selvero.xyxpos.ordersystem

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor

/**
 * 订单事件扫描：启动时补齐扫描水位。
 *
 * 本树中没有订单事件扫描水位的存储（无 Room 实体、DAO、键值键或后端接口），
 * 也没有别处写入或读取脏水位，故此处无可补齐之物，只记一行日志。
 */
internal object OrderEventScanRepository {
    fun backfillDirtyWatermarkIfNeeded(context: Context) {
        CoreLogger.i("OrderEventScan", "dirty watermark backfill checked")
    }
}

/**
 * 员工操作日志：主机在线时刷新远端日志。
 *
 * 本树中没有员工操作日志的后端接口、Room 实体或本地存储，也没有读取它的界面，
 * 故在线时只记一行日志。
 */
internal object StaffOperationLogRepository {
    fun refreshRemoteLogsIfOnline(context: Context) {
        // Offline (or not yet known) hosts skip the refresh.
        if (CoreConnectivityMonitor.state.value.connected != true) return
        CoreLogger.i("StaffOperationLog", "remote operation log refresh requested")
    }
}
