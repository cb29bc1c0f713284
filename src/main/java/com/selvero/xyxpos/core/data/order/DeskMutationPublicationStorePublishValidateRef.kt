/*
 * Wraps the four arguments in a no-argument closure that passes them to
 * DeskMutationPublicationStore.publishValidate each time it is called, so steps can revalidate
 * later.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

internal fun publishValidateRef(
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    token: ShopDataScopeToken,
    authority: TableStatusSnapshotAuthority
): () -> Unit {
    return {
        DeskMutationPublicationStore.publishValidate(execution, validateExecution, token, authority)
    }
}
