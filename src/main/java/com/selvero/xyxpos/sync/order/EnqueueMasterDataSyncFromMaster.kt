/*
 * Forwards a master data sync request to OrderSyncTaskService.installMasterDataRequest, bound to a
 * shop token. When no token is passed in, the current one is captured. Coroutine cancellation
 * still propagates, but any other capture failure makes the call return without installing
 * anything.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import java.util.concurrent.CancellationException

/**
 * 在当前小店范围内安装主数据同步请求；无法获取小店令牌时直接放弃。
 */
internal class EnqueueMasterDataSyncFromMaster(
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
            // The failure is swallowed without logging, so the caller cannot tell a skipped
            // request from an installed one.
            return
        }
        OrderSyncTaskService.installMasterDataRequest(
            purpose = purpose,
            sourceBatchNo = sourceBatchNo,
            expectedShopToken = capturedToken,
            syncMode = syncMode,
            distributionScope = distributionScope,
            fullDistributionReason = fullDistributionReason,
        )
    }
}
