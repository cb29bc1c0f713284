/*
 * Wraps a coroutine context, a validation hook, a shop scope token and a snapshot authority as a
 * no-argument function that runs the store's validate publish with them.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

internal class DeskMutationPublicationStoreLanValidate(
    val execution: CoroutineContext,
    val validateExecution: () -> Unit,
    val token: ShopDataScopeToken,
    val authority: TableStatusSnapshotAuthority
) : () -> Unit {
    override fun invoke() {
        DeskMutationPublicationStore.publishValidate(execution, validateExecution, token, authority)
    }
}
