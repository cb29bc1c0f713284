/*
 * Runs one recovery attempt for a locally committed order mutation on the IO dispatcher, passing
 * every argument unchanged to localCommittedOrderRecoveryAttempt.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun localCommittedOrderRecovery(
    validateRecovery: () -> Unit,
    source: CommittedMutationPublicationSource,
    envelope: OrderMutationEnvelope,
    receipt: OrderMutationCommitResult,
    notifyNewApproval: Boolean,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
) = withContext(Dispatchers.IO) {
    // The attempt's database work runs on Dispatchers.IO. Its failures and cancellation propagate
    // out of withContext to the caller as they are.
    localCommittedOrderRecoveryAttempt(
        validateRecovery = validateRecovery,
        source = source,
        envelope = envelope,
        receipt = receipt,
        notifyNewApproval = notifyNewApproval,
        database = database,
        token = token,
    )
}
