/*
 * Fans one desk mutation out to three concurrent publications inside a single coroutineScope, each
 * on Dispatchers.IO and each wrapped by DeskMutationPublicationStore.publishAttempt under its own
 * label of backend, lan or facts. A branch whose pending flag is false skips its work and yields
 * true, so a skipped channel looks like a finished one to the caller. Because coroutineScope is
 * used, an exception that escapes one branch cancels the other two and is rethrown to the caller.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.CoroutineContext

// Runs the backend, LAN and facts publications in parallel and waits for all three results.
internal suspend fun publishParallel(
    backendPending: Boolean,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    deskId: Long,
    recordId: Long?,
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    authority: TableStatusSnapshotAuthority,
    marker: CoreKeyValueEntity,
    lanPending: Boolean,
    version: String,
    hasExplicitDeskStatus: Boolean,
    factsPending: Boolean
): Triple<Boolean, Boolean, Boolean> = coroutineScope {
    // The backend branch has no result of its own: once publishBackend returns, the branch yields
    // true, so a backend failure can only show up as an exception.
    val backendDeferred = async(Dispatchers.IO) {
        DeskMutationPublicationStore.publishAttempt(token, marker, execution, validateExecution, authority, "backend") {
            if (!backendPending) {
                true
            } else {
                // Every step gets a validator built by publishValidateRef.
                DeskMutationPublicationStore.publishBackend(
                    database,
                    token,
                    deskId,
                    recordId,
                    publishValidateRef(
                        execution = execution,
                        validateExecution = validateExecution,
                        token = token,
                        authority = authority
                    )
                )
                true
            }
        }
    }
    // The LAN branch passes the caller's hasExplicitDeskStatus and false as its last argument. The
    // facts branch below passes false and true instead, and that is the only difference between
    // the two publishLan calls.
    val lanDeferred = async(Dispatchers.IO) {
        DeskMutationPublicationStore.publishAttempt(
            token,
            marker,
            execution,
            validateExecution,
            authority,
            "lan"
        ) {
            if (!lanPending) {
                true
            } else {
                DeskMutationPublicationStore.publishLan(
                    database,
                    token,
                    marker,
                    deskId,
                    recordId,
                    version,
                    hasExplicitDeskStatus,
                    authority,
                    publishValidateRef(
                        execution = execution,
                        validateExecution = validateExecution,
                        token = token,
                        authority = authority
                    ),
                    false
                )
            }
        }
    }
    // This branch runs at the same time as the LAN branch, even though both call publishLan with
    // the same marker, desk and record.
    val factsDeferred = async(Dispatchers.IO) {
        DeskMutationPublicationStore.publishAttempt(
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
                // Facts travel as a facts-only LAN publication of the marker's record.
                DeskMutationPublicationStore.publishLan(
                    database,
                    token,
                    marker,
                    deskId,
                    recordId,
                    version,
                    false,
                    authority,
                    publishValidateRef(
                        execution = execution,
                        validateExecution = validateExecution,
                        token = token,
                        authority = authority
                    ),
                    true
                )
            }
        }
    }
    // All three deferreds are already running, so awaiting them one after another only fixes the
    // result order as backend, LAN, facts. The total wait is that of the slowest branch.
    Triple(
        backendDeferred.await(),
        lanDeferred.await(),
        factsDeferred.await()
    )
}
