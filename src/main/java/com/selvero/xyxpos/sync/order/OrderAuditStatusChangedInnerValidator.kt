/*
 * Wraps validateSource as a no-argument function, binding the sync manager, shop token and message
 * so it fits any () -> Unit validation callback.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage

internal class OrderAuditStatusChangedInnerValidator(
    private val manager: MasterSlaveSyncManager,
    private val token: ShopDataScopeToken,
    private val message: BusinessMessage
) : () -> Unit {
    override fun invoke() = validateSource(manager, token, message)
}
