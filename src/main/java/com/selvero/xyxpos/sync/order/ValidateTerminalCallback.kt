/*
 * Packs the six arguments of validateTerminal so the same check can be passed as a function value
 * wherever a () -> Unit is expected.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

// Callback that re-checks the terminal approval state when invoked.
internal class ValidateTerminalCallback(
    private val database: CoreRoomDatabase,
    private val detail: OrderInfoDetailEntity,
    private val token: ShopDataScopeToken,
    private val source: BackendOrderRecoverySource,
    private val parentRevision: Int?,
    private val execution: CoroutineContext
) : () -> Unit {
    /**
     * Each call reruns the full validation with the values captured at construction, and nothing
     * is kept between calls.
     */
    override fun invoke() {
        validateTerminal(database, detail, token, source, parentRevision, execution)
    }
}
