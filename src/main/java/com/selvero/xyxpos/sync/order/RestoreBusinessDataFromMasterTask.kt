/*
 * Copies the authoritative database from a master device and reports the outcome as a
 * BusinessRecoveryTransferResult instead of throwing. With no request context, it returns a
 * failure with an empty transfer id at once. Otherwise it creates a random transfer id, checks
 * that the request is still current and then runs the copy.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryTransferResult
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun restoreBusinessDataFromMasterTask(
    sourceRequest: DeviceControlRequestContext?,
    sourceSn: String,
    forceFresh: Boolean
): BusinessRecoveryTransferResult {
    val request = sourceRequest ?: return BusinessRecoveryTransferResult(
        false,
        "",
        sourceSn,
        "同步链路未初始化"
    )
    // The id is created before the attempt, so success and failure results carry the same id.
    val transferId = UUID.randomUUID().toString()
    return try {
        request.requireCurrent()
        OrderSyncTaskService.copyAuthoritativeDatabaseFromMaster(
            request,
            sourceSn,
            forceFresh,
            false
        )
        BusinessRecoveryTransferResult(
            true,
            transferId,
            sourceSn
        )
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        CoreLogger.e("OrderSyncTaskService", "权威主 POS 数据库恢复失败 source=$sourceSn shopToken=${request.token}", error)
        BusinessRecoveryTransferResult(
            false,
            transferId,
            sourceSn,
            error.message.orEmpty().ifBlank { "权威主 POS 数据库恢复失败" }
        )
    }
}
