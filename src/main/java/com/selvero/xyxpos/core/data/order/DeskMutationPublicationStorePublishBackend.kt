/*
 * Runs the backend stage of one desk mutation publish inside the store's publishAttempt, under the
 * label "backend". The attempt gets the marker, token, context, hook and authority that this
 * object captures. publishBackend runs only when backendPending is set. Otherwise the attempt body
 * does no work.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

internal class DeskMutationPublicationStorePublishBackend(
    val backendPending: Boolean,
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val deskId: Long,
    val recordId: Long?,
    val execution: CoroutineContext,
    val validateExecution: () -> Unit,
    val authority: TableStatusSnapshotAuthority,
    val marker: CoreKeyValueEntity
) {
    suspend operator fun CoroutineScope.invoke(): Boolean {
        return with(DeskMutationPublicationStore) {
            publishAttempt(
                token,
                marker,
                execution,
                validateExecution,
                authority,
                "backend"
            ) {
                if (backendPending) {
                    publishBackend(database, token, deskId, recordId) {
                        // publishBackend receives validation as a callback, so validation runs
                        // only if publishBackend invokes the callback.
                        publishValidate(execution, validateExecution, token, authority)
                    }
                }
                // The body yields true whether or not publishBackend ran, and it ignores any
                // result from publishBackend.
                true
            }
        }
    }
}
