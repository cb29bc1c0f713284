/*
 * Runs a ledger block either directly or after a shop-scope check against the inbound snapshot.
 */
package com.selvero.xyxpos.sync.message

internal suspend fun BusinessMessageManager.processIncomingLedgerPhase(
    splitVersionBoundary: Boolean,
    message: BusinessMessage,
    block: suspend () -> Unit
) {
    if (!splitVersionBoundary) {
        block()
        return
    }
    // 先用入站店铺快照确认当前店铺范围未变化，再执行 ledger 写入。
    withUnchangedShopScope(requireNotNull(message.receivedShopScopeToken)) {}
    // The block runs after the scope check returns, not inside it.
    block()
}
