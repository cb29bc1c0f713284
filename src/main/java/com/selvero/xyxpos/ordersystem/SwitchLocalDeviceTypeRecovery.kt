/*
 * After a local device type switch, checks the shop data scope against the expected token and then
 * requests the latest master data recovery. Failures other than cancellation are logged with
 * shopId, sn and target type, and are not rethrown.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRecoveryCoordinator
import java.util.concurrent.CancellationException

internal suspend fun switchLocalDeviceTypeRecovery(
    expectedToken: ShopDataScopeToken,
    application: PosApplication,
    shopId: Long,
    sn: String,
    targetType: String
) {
    try {
        // If this check throws, the recovery request is skipped and the error is logged below like
        // a recovery failure.
        ShopDataScope.requireUnchanged(expectedToken)
        MasterDataRecoveryCoordinator.requestLatest(application, "device_type_changed")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        CoreLogger.e(
            "DeviceTypeSwitch",
            "用途切换后主数据恢复失败 shopId=$shopId sn=$sn type=$targetType",
            error
        )
    }
}
