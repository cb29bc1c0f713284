/*
 * Persists an audit terminal reply if needed, scoped by the message's received shop token, else a
 * freshly captured token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.message.BusinessMessage

internal suspend fun OrderSyncTaskService.captureAndPersistAuditReply(
    message: BusinessMessage,
): Boolean = persistAuditTerminalReplyIfNeeded(
    message,
    message.receivedShopScopeToken ?: ShopDataScope.captureToken(),
)
