/*
 * Publishes the formal approval terminal state of an order detail after it has been committed, and
 * marks it as published only when all of its publication steps succeed. `schedule` registers one
 * background task per shop, database and detail. `recover` runs the same `publish` inline, in
 * order, for every pending parent order of a shop. `publish` runs eight named steps through
 * `runConcurrentRecoverySteps` and then writes the published marker inside a shop-scoped
 * transaction. The validation helpers check for cancellation, a replaced recovery source, a
 * changed shop scope, or a stored detail or parent revision that differs from the snapshot; a
 * mismatch ends the work with `CancellationException`.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApprovalManager
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.IndependentRecoveryTasks
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.data.sync.runConcurrentRecoverySteps
import java.util.WeakHashMap
import kotlin.coroutines.CoroutineContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Owns the post-commit continuation for an approval terminal state which
 * has already become formal.
 */
internal object OrderApprovalPublicationCoordinator {
    private const val TAG = "ApprovalPublication"

    /**
     * The scope uses a `SupervisorJob`, so one failing publication task does not cancel the other
     * tasks. The work runs on the IO dispatcher, and uncaught failures go to the shared coroutine
     * failure handler.
     */
    internal val tasks = IndependentRecoveryTasks(
        CoroutineScope(
            SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(
                "OrderApprovalPublicationCoordinator",
            ),
        ),
    )
    /**
     * Gives each database instance a small numeric id for task keys; the weak keys do not keep a
     * closed database reachable.
     */
    private val databaseIds = WeakHashMap<CoreRoomDatabase, Long>()
    private var nextDatabaseId = 0L

    /**
     * Synchronized because `WeakHashMap` is not thread-safe and `nextDatabaseId` is shared. The
     * first database seen gets 1, the next gets 2, and a repeat lookup returns the same id.
     */
    private fun databaseId(database: CoreRoomDatabase): Long = synchronized(databaseIds) {
        databaseIds.getOrPut(database) { ++nextDatabaseId }
    }

    fun cancelAll() {
        tasks.cancelAll()
    }

    /**
     * Any `Exception` raised while checking inputs or registering the task is logged here instead
     * of being thrown to the committing caller.
     */
    fun schedule(
        database: CoreRoomDatabase,
        detailId: Long,
        orderId: Long?,
        token: ShopDataScopeToken,
        originalSource: BackendOrderRecoverySource,
        orderRevisionAlreadyAdvanced: Boolean,
    ) {
        try {
            // The task uses this derived source, so both the identity check and later
            // `requireCurrent` calls run against it rather than the caller's source.
            val source = originalSource.forIndependentExecution()
            // A token that differs from the source identity, or a `detailId` of zero or below,
            // throws here; the catch logs it and no task is launched.
            require(source.identity.token == token && detailId > 0L)
            source.requireCurrent()
            // Example: `shopId` 7, first database (id 1) and `detailId` 42 give
            // `approval_terminal_7_1_42`, so the task name is `approval_terminal_7_1_42_scan`.
            val key =
                "approval_terminal_${token.shopId}_${databaseId(database)}_$detailId"
            tasks.launch(
                name = "${key}_scan",
                identity = database to source.identity,
                validate = source::requireCurrent,
                failed = { step, failure ->
                    logSyncFailure(
                        TAG,
                        "审核发布本轮结束，正式责任保留供下次恢复",
                        "step=$step detailId=$detailId orderId=$orderId " +
                            "source=${source.identity} database=${System.identityHashCode(database)}",
                        failure,
                    )
                },
            ) {
                // The detail and parent revision are read when the task runs, not when it is
                // scheduled, so they form the snapshot that later validations compare against. A
                // missing row makes `requireNotNull` throw inside the task.
                publish(
                    database = database,
                    detail =
                        requireNotNull(
                            database.orderInfoDetailDao().getByIdForPublication(
                                detailId,
                                token.shopId,
                            ),
                        ),
                    token = token,
                    source = source,
                    parentRevision =
                        database.orderInfoDetailDao().getApprovalParentRevision(
                            detailId,
                            token.shopId,
                        ),
                    orderRevisionAlreadyAdvanced = orderRevisionAlreadyAdvanced,
                )
            }
        } catch (throwable: Exception) {
            logSyncFailure(
                TAG,
                "审核已提交，本次发布未登记，正式终态保留",
                "detailId=$detailId orderId=$orderId token=$token " +
                    "source=${originalSource.identity} " +
                    "database=${System.identityHashCode(database)}",
                throwable,
            )
        }
    }

    /**
     * Does nothing unless the shop is under `LOCAL_AUTHORITY`. Unlike `schedule`, failures are not
     * caught, so the first `publish` that throws ends the whole pass.
     */
    suspend fun recover(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) !=
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) {
            return
        }
        // The source is bound to the caller's coroutine context, so cancelling the caller stops
        // recovery.
        val source =
            captureBackendOrderRecoverySource(token)
                .forExecution(currentCoroutineContext())
        val database = CoreDatabaseManager.database
        withContext(Dispatchers.IO) {
            // Zero ids are dropped and duplicates removed so each parent is published at most once
            // per pass; for example, [5, 0, 5, 9] becomes 5 and 9.
            database.orderInfoDetailDao().getPendingApprovalParentOrderIdsForShop(token.shopId)
                .asSequence()
                .filter { it != 0L }
                .distinct()
                .forEach { parentOrderId ->
                    val context = currentCoroutineContext()
                    // The parent revision is looked up by the id from a second read of the same
                    // parent's publication detail, while `detail` comes from the first read.
                    publish(
                        database = database,
                        detail =
                            requireNotNull(
                                database.orderInfoDetailDao()
                                    .getApprovalParentPublicationDetail(
                                        parentOrderId,
                                        token.shopId,
                                    ),
                            ),
                        token = token,
                        source = source,
                        parentRevision =
                            database.orderInfoDetailDao().getApprovalParentRevision(
                                requireNotNull(
                                    database.orderInfoDetailDao()
                                        .getApprovalParentPublicationDetail(
                                            parentOrderId,
                                            token.shopId,
                                        )?.id,
                                ),
                                token.shopId,
                            ),
                        orderRevisionAlreadyAdvanced = false,
                    )
                    // Checked after each parent, so a replaced source or a cancellation stops the
                    // loop before the next parent starts.
                    source.requireCurrent()
                    context.ensureActive()
                }
        }
    }

    /**
     * Steps: check the snapshot, return early if the detail is already marked published, derive
     * the terminal and propagation flags, run the steps, then write the marker only if every step
     * reports success.
     */
    internal suspend fun publish(
        database: CoreRoomDatabase,
        detail: OrderInfoDetailEntity,
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource,
        parentRevision: Int?,
        orderRevisionAlreadyAdvanced: Boolean,
    ) {
        val context = currentCoroutineContext()
        // Both local checks capture the coroutine context from entry, including inside steps that
        // run on other coroutines.
        fun validateSource() = publishValidateSource(context, source, token)

        fun validateTerminal() =
            publishValidateTerminal(database, detail, token, source, parentRevision, context)

        // The published-flag read is checked on both sides, so the decision is based on an
        // unchanged detail and parent revision.
        validateTerminal()
        val published = database.orderInfoDetailDao()
            .isApprovalTerminalPublished(requireNotNull(detail.id), token.shopId)
        validateTerminal()
        // An already published detail returns without any work, so repeated `schedule` or
        // `recover` calls for the same detail are harmless at this level.
        if (!published) {
            val orderId = requireNotNull(detail.orderId)
            // The stored `approveStatus` must map to an `OrderApprovalStatus`; otherwise
            // `requireNotNull` throws before any step runs.
            val terminal = requireNotNull(OrderApprovalStatus.fromValue(detail.approveStatus))
            val isApprove = terminal.approved
            // Only a rejection carries the detail's remark forward; an approval passes null.
            val negativeTarget = if (!isApprove) detail.remark else null
            // Sibling details with a null status are dropped before the check. The result is false
            // when the parent order row is missing, because a null status is not `REFUSE`.
            val shouldNegativePropagate =
                OrderApprovalManager.shouldMarkFirstH5OrderRejected(
                detail.source,
                detail.sourceSn,
                detail.lotNum,
                terminal,
                database.orderInfoDetailDao()
                    .getByOrderId(orderId, token.shopId)
                    .mapNotNull { sibling -> sibling.approveStatus },
            ) && database.orderInfoDao()
                    .getByIdForShop(orderId, token.shopId)
                    ?.orderStatus == "REFUSE"
            // `schedule` callers can report that the revision was already advanced; `recover`
            // always passes false, so it always advances the revision here.
            if (!orderRevisionAlreadyAdvanced) {
                OrderSyncBridge.advanceOrderRevision(listOf(orderId), token.shopId)
            }
            validateTerminal()
            val detailId = requireNotNull(detail.id)
            // Each step name is only a label passed to `logFailure` when that step fails. All
            // steps receive the same snapshot and context, so each can run the same validations.
            val steps: List<Pair<String, suspend () -> Unit>> =
                listOf(
                    "queue" to {
                        publishApprovalQueueRemoval(detailId, database, detail, token, source, parentRevision, context)
                    },
                    "local_projection" to {
                        publishApprovalLocalProjection(orderId, database, detail, token, source, parentRevision, context)
                    },
                    "order_dispatch" to {
                        publishApprovalOrderDispatch(
                            parentRevision, shouldNegativePropagate, token, database, orderId, detail,
                            source, context,
                        )
                    },
                    "desk_projection" to {
                        publishApprovalDeskProjection(
                            database, orderId, token, terminal, shouldNegativePropagate, detail, source,
                            parentRevision, context,
                        )
                    },
                    "continuation" to {
                        publishApprovalContinuation(
                            isApprove, detailId, orderId, token, database, detail, source, parentRevision,
                            context,
                        )
                    },
                    "kds" to {
                        publishApprovalKdsBatch(
                            isApprove, database, orderId, detailId, token, detail, source, parentRevision,
                            context,
                        )
                    },
                    "source_result" to {
                        publishApprovalSourceResult(
                            database, detailId, isApprove, terminal, detail, negativeTarget, orderId,
                            detail.sourceSn, token, source, parentRevision, context,
                        )
                    },
                    "terminal_status" to {
                        publishApprovalTerminalStatus(
                            database, detailId, isApprove, terminal, detail, negativeTarget, orderId,
                            detail.sourceSn, token, source, parentRevision, context,
                        )
                    },
                )
            // When this returns false, the marker is not written, so a later `publish` for this
            // detail sees it as unpublished and runs every step again.
            if (runConcurrentRecoverySteps(steps) { step, failure ->
                    logFailure(step, detail, source, failure)
                }
            ) {
                validateSource()
                // The source is checked before opening the transaction and again through
                // `validateOrigin`.
                ShopScopedDatabaseTransaction.run(
                    database,
                    token,
                    validateOrigin = ::validateSource,
                ) {
                    // The snapshot is checked again inside the transaction so the marker is
                    // written only for the exact detail and revision the steps published.
                    validateTerminal()
                    // Records the terminal name, the expected parent revision (which may be null)
                    // and the publication time in milliseconds.
                    database.orderInfoDetailDao().markApprovalTerminalPublished(
                        requireNotNull(detail.id),
                        token.shopId,
                        terminal.name,
                        parentRevision,
                        System.currentTimeMillis(),
                    )
                    validateSource()
                }
            }
        }
    }

    /** Cancelled caller, replaced recovery source or changed shop scope ends the publication. */
    internal fun publishValidateSource(
        execution: CoroutineContext,
        source: BackendOrderRecoverySource,
        token: ShopDataScopeToken,
    ) {
        // Cancellation of the caller is checked first, then the recovery source, then the shop
        // scope.
        execution.ensureActive()
        source.requireCurrent()
        ShopDataScope.requireUnchanged(token)
    }

    /**
     * Compares the stored detail to the snapshot with `equals`, so a deleted row (null) also
     * fails. A null `parentRevision` skips the revision comparison. Mismatches throw
     * `CancellationException`, so they are treated as cancellation rather than as ordinary
     * failures.
     */
    internal fun publishValidateTerminal(
        database: CoreRoomDatabase,
        detail: OrderInfoDetailEntity,
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource,
        parentRevision: Int?,
        execution: CoroutineContext,
    ) {
        publishValidateSource(execution, source, token)
        val current = database.orderInfoDetailDao()
            .getByIdForPublication(requireNotNull(detail.id), token.shopId)
        if (current != detail) {
            throw CancellationException(
                "审核正式批次已变化 expected=$detail actual=$current source=${source.identity}",
            )
        }
        if (parentRevision != null &&
            database.orderInfoDetailDao()
                .getApprovalParentRevision(requireNotNull(detail.id), token.shopId) != parentRevision
        ) {
            throw CancellationException(
                "审核父订单正式版本已变化 detail=$detail " +
                    "expectedRevision=$parentRevision source=${source.identity}",
            )
        }
        // Repeated after the database reads, so a source or scope change during those reads is
        // also caught.
        publishValidateSource(execution, source, token)
    }

    /**
     * Serializes the whole detail with fastjson so the log shows the exact snapshot that the
     * failed step used.
     */
    internal fun logFailure(
        step: String,
        detail: OrderInfoDetailEntity,
        source: BackendOrderRecoverySource,
        throwable: Exception,
    ) {
        logSyncFailure(
            TAG,
            "审核提交后本项结束，保留正式终态供下次恢复",
            "step=$step source=${source.identity} detail=" +
                JSON.toJSONString(detail),
            throwable,
        )
    }
}

/** The publish-step form of [OrderApprovalPublicationCoordinator.publishValidateTerminal]. */
internal fun validateTerminal(
    database: CoreRoomDatabase,
    detail: OrderInfoDetailEntity,
    token: ShopDataScopeToken,
    source: BackendOrderRecoverySource,
    parentRevision: Int?,
    execution: CoroutineContext,
) = OrderApprovalPublicationCoordinator.publishValidateTerminal(
    database, detail, token, source, parentRevision, execution,
)

/** The publish-step form of [OrderApprovalPublicationCoordinator.publishValidateSource]. */
internal fun validateSource(
    execution: CoroutineContext,
    source: BackendOrderRecoverySource,
    token: ShopDataScopeToken,
) = OrderApprovalPublicationCoordinator.publishValidateSource(execution, source, token)
