/*
 * Packs a coroutine context, a caller check and a shop token into a no-argument function that
 * reruns DeskOpeningScope.validate with them on every call.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

internal class DeskOpeningValidateRef(
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit,
    private val token: ShopDataScopeToken
) : () -> Unit {
    override fun invoke() {
        DeskOpeningScope.validate(
            execution = execution,
            validateExecution = validateExecution,
            token = token
        )
    }
}
