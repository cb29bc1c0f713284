/*
 * Binds validateSource to a sync manager, shop token and message, and exposes it as a no-argument
 * function usable wherever a () -> Unit validator is expected.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage

internal class OrderAuditStatusChangedValidator(
    private val manager: MasterSlaveSyncManager,
    private val token: ShopDataScopeToken,
    private val message: BusinessMessage
) : () -> Unit {
    override fun invoke() = validateSource(manager, token, message)
}
