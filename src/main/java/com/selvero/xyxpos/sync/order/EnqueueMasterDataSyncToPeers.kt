/*
 * Sends master data to all peers through the sync manager, within one shop's scope. The token is
 * either passed in or captured, and capture failures other than cancellation end the call quietly.
 * The scope is checked against the token both before and after the manager is obtained. A null
 * manager also ends the call without sending.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import java.util.concurrent.CancellationException

/**
 * 在当前小店范围内向所有对端发送主数据；无法获取小店令牌或同步管理器时直接放弃。
 */
internal class EnqueueMasterDataSyncToPeers(
    private val expectedShopToken: ShopDataScopeToken?,
    private val purpose: MasterDataTransferPurpose,
    private val sourceBatchNo: String,
    private val syncMode: MasterDataSyncMode,
    private val distributionScope: MasterDataDistributionScope,
    private val fullDistributionReason: FullDataDistributionReason,
) {
    suspend fun enqueue() {
        val capturedToken = expectedShopToken ?: try {
            ShopDataScope.captureToken()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return
        }
        ShopDataScope.requireUnchanged(capturedToken)
        // A null manager returns here without any log entry.
        val manager = OrderSyncTaskService.ensureManager() ?: return
        // Checked again after ensureManager, so a scope change during that call stops the send.
        ShopDataScope.requireUnchanged(capturedToken)
        val localConfig = OrderSyncTaskService.localConfig
        val roleDecision = manager.latestRoleDecision
        // Local config and role decision are read only for this log line and may be null; they do
        // not gate the send.
        CoreLogger.i(
            "OrderSyncTaskService",
            "enqueue master data sync to peers sn=${localConfig?.sn}, type=${localConfig?.deviceType}, " +
                    "isHost=${roleDecision?.localProfile?.isHost}, ready=${roleDecision?.ready}"
        )
        OrderSyncTaskService.sendMasterDataToAllPeers(
            manager,
            purpose,
            sourceBatchNo,
            capturedToken,
            syncMode,
            distributionScope,
            fullDistributionReason,
        )
    }
}
