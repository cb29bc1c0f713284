/*
 * Turns DeskCleaningCommandScope.validate into a reusable no-argument function: each call checks
 * the stored context is active, runs the stored check, then requires the token's published
 * binding.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

internal class ExecuteDeskCleaningValidateRef(
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit,
    private val shopToken: ShopDataScopeToken
) : () -> Unit {
    override fun invoke() {
        DeskCleaningCommandScope.validate(
            execution = execution,
            validateExecution = validateExecution,
            shopToken = shopToken
        )
    }
}
