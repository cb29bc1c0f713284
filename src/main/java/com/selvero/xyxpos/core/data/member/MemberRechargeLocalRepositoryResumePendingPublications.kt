/*
 * Replays pending member recharge publications for a shop scope, but only when the scope is
 * present and unchanged and order mutation authority is local. Entries are read in pages of up to
 * 128. Each entry is decoded, checked against the shop and against the currently stored entry, and
 * then scheduled for publication. A failure on one entry is logged and skipped, so the remaining
 * entries are still processed.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal fun resumePendingPublications(
    expectedScope: ShopDataScopeToken?,
    database: CoreRoomDatabase?
) {
    if (expectedScope == null) return
    // A null database throws here, before the scope and authority checks run.
    val resolvedDatabase = checkNotNull(database)
    ShopDataScope.requireUnchanged(expectedScope)
    if (
        OrderSyncBridge.resolveOrderMutationAuthority(expectedScope) !=
        OrderMutationAuthorityMode.LOCAL_AUTHORITY
    ) {
        return
    }
    // Walk the pending entries page by page, continuing after the last key seen.
    var afterKey = ""
    while (true) {
        val pending = MemberRechargePublicationStore.pending(resolvedDatabase, expectedScope, afterKey, 128)
        if (pending.isEmpty()) return
        pending.forEach { record ->
            val outcome: Result<Unit> = try {
                val payload = MemberRechargeSyncPayload.decode(record.value)
                require(payload.shopId == expectedScope.shopId) { "充值待发布记录门店不匹配" }
                /**
                 * An entry that no longer equals the stored entry for its payload id is rejected
                 * instead of being scheduled.
                 */
                require(
                    MemberRechargePublicationStore.current(resolvedDatabase, expectedScope, payload.id) ==
                        record
                ) {
                    "充值待发布记录主键不匹配"
                }
                MemberRechargeLocalRepository.schedulePublication(resolvedDatabase, payload.id, expectedScope)
                Result.success(Unit)
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so it is not swallowed as an ordinary per-entry
                // failure.
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            outcome.onFailure { throwable ->
                CoreLogger.e(
                    "MemberRechargeLocalRepository",
                    "恢复充值发布失败 key=${record.key} payload=${record.value}",
                    throwable
                )
            }
        }
        // The next page starts after this page's last key, and the loop ends only when a page
        // comes back empty.
        afterKey = pending.last().key
    }
}
