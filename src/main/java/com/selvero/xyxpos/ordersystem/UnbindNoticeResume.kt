/*
 * Resumes the device unbind notice for the current shop scope.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.device.DeviceUnbindNoticeCoordinator
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.resumeUnbindNotice(application: PosApplication) {
    // Returns without resuming when no shop token can be captured.
    val shopToken = ShopDataScope.captureTokenOrNull() ?: return
    DeviceUnbindNoticeCoordinator.resume(application, shopToken)
}
