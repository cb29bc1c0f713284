/*
 * Reads the device type upload store for the given shop token, discarding the result; cancellation
 * is rethrown and any other failure is logged with the token and serial.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal suspend fun cleanUpCrossStoreUsage(token: ShopDataScopeToken, sn: String) {
    try {
        DeviceTypeUploadStore.read(DeviceDirectoryRepository.context, token)
    } catch (throwable: CancellationException) {
        // Rethrown so that coroutine cancellation is not logged as a cleanup failure.
        throw throwable
    } catch (throwable: Exception) {
        CoreLogger.e("DeviceDirectory", "跨店用途责任清理失败 token=$token sn=$sn", throwable)
    }
}
