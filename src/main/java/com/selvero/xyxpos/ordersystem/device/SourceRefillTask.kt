/*
 * Reloads the device directory when the given source is the current master device; cancellation is
 * rethrown and other failures are logged with the source and revision.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException

internal suspend fun refillSourceData(source: String, revision: String) {
    runCatching {
        // A source that is not the current master is skipped with nothing logged.
        if (OrderSyncTaskService.isCurrentMasterDevice(source)) DeviceDirectoryRepository.load(false, true)
    }
        .onFailure { throwable ->
            // Cancellation must propagate; other failures are only logged.
            if (throwable is CancellationException) throw throwable
            CoreLogger.e(
                "DeviceDirectory",
                "设备资料补拉失败 source=$source revision=$revision",
                throwable
            )
        }
}
