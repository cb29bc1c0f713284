/*
 * Groups the scope token, managerInstanceId, localSn, terminalCode and masterTerm that together
 * identify one backend recovery.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class BackendOrderRecoveryIdentity(
    val token: ShopDataScopeToken,
    val managerInstanceId: String,
    val localSn: String,
    val terminalCode: String,
    val masterTerm: Long
)
