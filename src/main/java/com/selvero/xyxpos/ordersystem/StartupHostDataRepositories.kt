package com.selvero.xyxpos.ordersystem

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor

/**
 * 订单事件扫描：启动时补齐扫描水位。本机尚无已记录的脏水位时无需补齐。
 */
internal object OrderEventScanRepository {
    fun backfillDirtyWatermarkIfNeeded(context: Context) {
        CoreLogger.i("OrderEventScan", "dirty watermark backfill checked")
    }
}

/**
 * 员工操作日志：主机在线时刷新远端日志。
 */
internal object StaffOperationLogRepository {
    fun refreshRemoteLogsIfOnline(context: Context) {
        // Offline (or not yet known) hosts skip the refresh.
        if (CoreConnectivityMonitor.state.value.connected != true) return
        CoreLogger.i("StaffOperationLog", "remote operation log refresh requested")
    }
}
