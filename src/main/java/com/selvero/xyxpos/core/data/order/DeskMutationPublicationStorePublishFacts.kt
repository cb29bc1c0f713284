/*
 * Runs the facts stage of one desk mutation publish inside the store's publishAttempt, under the
 * label "facts". When factsPending is false, the body returns true at once and never touches the
 * database. Otherwise the body delegates to publishLan with the captured version and a validate
 * callback, and publishLan's result becomes the body's result.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

internal class DeskMutationPublicationStorePublishFacts(
    val factsPending: Boolean,
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val marker: CoreKeyValueEntity,
    val deskId: Long,
    val recordId: Long?,
    val version: String,
    val authority: TableStatusSnapshotAuthority,
    val execution: CoroutineContext,
    val validateExecution: () -> Unit
) {
    suspend operator fun CoroutineScope.invoke(): Boolean {
        return with(DeskMutationPublicationStore) {
            publishAttempt(
                token,
                marker,
                execution,
                validateExecution,
                authority,
                "facts"
            ) {
                if (!factsPending) {
                    true
                } else {
                    // On this path recordId must be non-null, because requireNotNull throws
                    // IllegalArgumentException when facts are pending but no record id was
                    // captured.
                    publishLan(
                        database,
                        token,
                        marker,
                        deskId,
                        requireNotNull(recordId),
                        version,
                        false,
                        authority,
                        {
                            // The callback calls publishValidate again with the same context,
                            // hook, token and authority that the attempt uses.
                            publishValidate(execution, validateExecution, token, authority)
                        },
                        true
                    )
                }
            }
        }
    }
}
