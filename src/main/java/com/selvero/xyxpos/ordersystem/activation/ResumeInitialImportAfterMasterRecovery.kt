/*
 * Resumes the initial import after master recovery by reading the locally assigned device type on
 * the IO dispatcher and passing it to the next-page dispatch.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ActivationActivity.resumeInitialImportAfterMasterRecovery(
    token: ShopDataScopeToken
) {
    ShopDataScope.requireUnchanged(token)
    val deviceType = withContext(Dispatchers.IO) {
        ActivationRepository.loadLocalAssignedDeviceType(this@resumeInitialImportAfterMasterRecovery)
    } ?: return
    ShopDataScope.requireUnchanged(token)
    dispatchToNextPage(
        deviceType,
        true,
        token
    )
}
