/*
 * Outcomes of an activation check. `Active` carries the shop, verified binding, optional refresh,
 * binding generation and token confirmation.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.network.CoreAccessTokenConfirmation
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingRefreshResult
import com.selvero.xyxpos.ordersystem.device.VerifiedCurrentDeviceBinding

sealed class ActivationCheckResult {
    data class Active(
        val shopId: Long,
        val verifiedBinding: VerifiedCurrentDeviceBinding,
        val bindingRefresh: DeviceShopBindingRefreshResult? = null,
        val bindingGeneration: Long,
        val tokenConfirmation: CoreAccessTokenConfirmation
    ) : ActivationCheckResult()

    /**
     * `Inactive` keeps only the binding generation, and `Failed` keeps only a message.
     */
    data class Inactive(val bindingGeneration: Long) : ActivationCheckResult()
    data class Failed(val message: String) : ActivationCheckResult()
}
