/*
 * Clears a shop's local business data under one process-wide mutex, either when a replacement
 * replica is prepared or when the host confirms a reset for all devices. Each reset path first
 * resumes any earlier unfinished cleanup. It then writes a pending-cleanup row and a committed
 * marker in one Room transaction, logs the archived confirmed mutations after commit, and runs the
 * cleanup again. The host path also advances the master data version and stores a notice that
 * publishPendingNotice dispatches, then follows with EMPTY desk statuses, deleting the notice only
 * after both succeed. Work is tied to a ShopDataScopeToken captured up front and rechecked at
 * several points around database access.
 */
package com.selvero.xyxpos.core.data.reset

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.archiveConfirmedMutationsForReset
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.ReplicaReplacementBaseline
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.util.OrderUtil

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

object BusinessDataResetManager {
    private const val TAG = "BusinessDataReset"

    /**
     * Set from outside through registerLocalExtensionCleaner and volatile, so reset paths on IO
     * threads read the latest registration. When it is null, no extension JSON is captured and
     * resume receives null.
     */
    @Volatile
    private var localExtensionCleaner: BusinessDataResetLocalExtensionCleaner? = null
    /**
     * Non-reentrant coroutine mutex held by prepareReplicaReplacement, by the database phase of
     * resetAllDevices and by resumePendingCleanup, so these never overlap. Code already holding it
     * must not call resumePendingCleanup, which would wait on it forever.
     */
    private val resetMutex = Mutex()

    /**
     * A later registration replaces the earlier one; only one cleaner is kept.
     */
    fun registerLocalExtensionCleaner(cleaner: BusinessDataResetLocalExtensionCleaner) {
        localExtensionCleaner = cleaner
    }

    /**
     * Scoped by shop id so notices of different shops do not collide, e.g. shop 12 uses
     * business_reset_pending_notice:12.
     */
    private fun pendingKey(shopId: Long): String = "business_reset_pending_notice:$shopId"

    suspend fun prepareReplicaReplacement(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        minimumRequestVersion: Long,
        expectedLocalRevision: Long
    ): Long = resetMutex.withLock {
        // Fails before any work if the shop scope changed since the token was taken.
        ShopDataScope.requireUnchanged(token)
        // Negative versions are rejected with IllegalArgumentException before anything is touched.
        require(minimumRequestVersion >= 0L)
        // Only a request newer than the stored minimum triggers a reset: with stored 5, a request
        // of 4 or 5 returns expectedLocalRevision unchanged, while 6 proceeds.
        if (
            minimumRequestVersion <= MasterDataVersionStore.minimumRequestVersion(
                database,
                token
            )
        ) {
            return@withLock expectedLocalRevision
        }
        // Processes any earlier pending cleanup before the new one is captured.
        BusinessDataResetPendingCleanup.resume(token, localExtensionCleaner)
        // Captured before the transaction; null when no cleaner is registered.
        val extension = localExtensionCleaner?.capture(token)
        val requestId = UUID.randomUUID().toString()
        // Built here but written only inside the transaction, so the cleanup row commits together
        // with the reset.
        val pending = BusinessDataResetPendingCleanup.capture(token.shopId, requestId, extension)
        // Updated inside the transaction; the caller gets the revision read after the deletes, not
        // the expected one.
        var finalRevision = expectedLocalRevision
        ConfirmedLocalMutation.serializeReset {
            val archived = database.runInTransaction<List<CoreKeyValueEntity>> {
                // Rechecked inside the transaction because the shop may have switched while
                // waiting for the mutex or serializeReset.
                ShopDataScope.requireUnchanged(token)
                val writableDatabase = database.openHelper.writableDatabase
                // A missing revision row throws IllegalStateException and rolls the transaction
                // back.
                val current = checkNotNull(
                    MasterDataVersionStore.read(
                        writableDatabase,
                        MasterDataVersionStore.revisionKey(token.shopId)
                    )
                )
                // Aborts the reset when the local revision moved since the caller took its
                // baseline.
                ReplicaReplacementBaseline.requireUnchanged(
                    shopId = token.shopId,
                    expectedLocalRevision = expectedLocalRevision,
                    actualLocalRevision = current.toLong()
                )
                // Archives confirmed mutations under this reset id; the returned rows are logged
                // only after commit.
                val rows = archiveConfirmedMutationsForReset(
                    store = database.coreKeyValueDao(),
                    shopId = token.shopId,
                    resetId = requestId
                )
                database.businessDataResetDao().deleteOperationalKeyValues(token.shopId)
                database.businessDataResetDao().deleteResetOutboxEvents(token.shopId)
                database.businessDataResetDao().deleteResetInboxEvents(token.shopId)
                // Records the request id of the reset that committed for this shop.
                database.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(
                        key = "business_reset_committed:${token.shopId}",
                        value = requestId
                    )
                )
                database.coreKeyValueDao().insertOrReplace(pending)
                // Read again after the deletes and writes, in the same transaction, so the
                // returned revision matches the committed state.
                finalRevision = checkNotNull(
                    MasterDataVersionStore.read(
                        writableDatabase,
                        MasterDataVersionStore.revisionKey(token.shopId)
                    )
                ).toLong()
                rows
            }
            // Reached only after commit, since a rollback throws before this point.
            archived.forEach { record ->
                CoreLogger.i(
                    "ConfirmedMutation",
                    "pending mutation archived by reset shopId=${token.shopId} key=${record.key}"
                )
            }
        }
        // Processes the cleanup recorded above, now outside the transaction.
        BusinessDataResetPendingCleanup.resume(token, localExtensionCleaner)
        finalRevision
    }

    /**
     * 主机确认入口：清业务数据、推进主数据版本、向当前桌台发布最终桌态。
     */
    suspend fun resetAllDevices(
        scope: BusinessDataResetScope = BusinessDataResetScope.ALL
    ): BusinessDataResetExecutionResult =
        withContext(Dispatchers.IO) {
            // 主机权限是清库的第一道门。
            if (OrderSyncBridge.isHostProvider?.invoke() != true) {
                // Non-host devices fail fast before any token, id or lock is taken.
                throw CoreOperationException(
                    CoreText.resource(com.selvero.xyxpos.corebase.R.string.core_action_reset_master)
                )
            }
            // Fixed once, so database rows, the notice payload and logs all carry the same token,
            // request id and issue time.
            val token = ShopDataScope.captureToken()
            val requestId = UUID.randomUUID().toString()
            val issuedAt = System.currentTimeMillis()
            // The value of this block is the BusinessDataResetDatabaseResult from the transaction,
            // despite the name database.
            val database = MasterDataVersionStore.withReset {
                resetMutex.withLock {
                    // Waits for database setup before CoreDatabaseManager.database is read below.
                    CoreDatabaseManager.awaitInitialized()
                    BusinessDataResetPendingCleanup.resume(token, localExtensionCleaner)
                    val database = CoreDatabaseManager.database
                    val extension = localExtensionCleaner?.capture(token)
                    ConfirmedLocalMutation.serializeReset {
                        var archived = emptyList<CoreKeyValueEntity>()
                        val databaseResult = ShopDataScope.withUnchanged(token) {
                            database.runInTransaction<BusinessDataResetDatabaseResult> {
                                // Host role is checked again inside the transaction because it can
                                // change while waiting for locks; throwing rolls everything back.
                                if (OrderSyncBridge.isHostProvider?.invoke() != true) {
                                    throw IllegalStateException("清库前主机身份已变化")
                                }
                                // TABLES limits the reset to a captured selection; any other scope
                                // uses the full DAO reset below.
                                val tableSelection = if (scope == BusinessDataResetScope.TABLES) {
                                    TableDataResetSelection.capture(
                                        database.openHelper.writableDatabase,
                                        token.shopId
                                    )
                                } else {
                                    null
                                }
                                // With a selection, extension JSON is filtered to it; a null from
                                // filterExtension falls back to the whole JSON.
                                val scopedExtension = extension?.let { json ->
                                    tableSelection?.filterExtension(json) ?: json
                                }
                                // Built inside the transaction so it carries the table selection;
                                // stored only after the data is reset.
                                val pending = BusinessDataResetPendingCleanup.capture(
                                    token.shopId,
                                    requestId,
                                    scopedExtension,
                                    tableSelection
                                )
                                // 按桌台范围重置时，只归档引用所选订单或仅含桌台请求的变更。
                                archived = archiveConfirmedMutationsForReset(
                                    store = database.coreKeyValueDao(),
                                    shopId = token.shopId,
                                    resetId = requestId
                                ) { mutation ->
                                    tableSelection == null ||
                                        JSONObject(mutation.value).let { body ->
                                            tableSelection.referencesOrder(body) ||
                                                ((body.optJSONArray("orders")?.length() ?: 0) == 0 &&
                                                    body.optJSONArray("requests")?.let { requests ->
                                                        requests.length() > 0 && (0 until requests.length()).all { index ->
                                                            requests.getJSONObject(index)
                                                                .optString("kind") == "DESK"
                                                        }
                                                    } == true)
                                        }
                                }
                                // Traced through the filter above: a body with no orders and
                                // requests [{kind: DESK}] is archived, while adding a request of
                                // another kind keeps it unless it references a selected order. The
                                // table path writes the committed marker itself; the full path
                                // leaves that to the DAO reset.
                                val result = if (tableSelection == null) {
                                    database.businessDataResetDao().reset(
                                        token.shopId,
                                        requestId,
                                        issuedAt
                                    )
                                } else {
                                    resetTableData(
                                        db = database.openHelper.writableDatabase,
                                        selection = tableSelection
                                    ).also {
                                        database.businessDataResetDao().upsertResetKeyValue(
                                            "business_reset_committed:${token.shopId}",
                                            requestId,
                                            issuedAt
                                        )
                                    }
                                }
                                // Advanced inside the same transaction so the notice below carries
                                // the version this reset produced.
                                val masterDataShopDataStateVersion =
                                    MasterDataVersionStore.advanceAfterReset(token)
                                // The cleanup row and the notice commit with the reset; the notice
                                // is what publishPendingNotice reads and later deletes.
                                database.coreKeyValueDao().insertOrReplace(pending)
                                database.coreKeyValueDao().insertOrReplace(
                                    CoreKeyValueEntity(
                                        key = pendingKey(token.shopId),
                                        value = BusinessDataResetProtocol.encode(
                                            BusinessDataResetProtocol.Payload(
                                                requestId = requestId,
                                                issuedAtMillis = issuedAt,
                                                masterDataVersion = masterDataShopDataStateVersion
                                            )
                                        )
                                    )
                                )
                                result
                            }
                        }
                        // archived is assigned inside the transaction, so it is logged only after
                        // commit.
                        archived.forEach { mutation ->
                            CoreLogger.i(
                                "ConfirmedMutation",
                                "pending mutation archived by reset shopId=${token.shopId} key=${mutation.key}"
                            )
                        }
                        databaseResult
                    }
                }
            }

            // Runs after the mutex is released, so the pending_cleanup step can take it again.
            // Each step is named, and the token check and an error logger are handed over with
            // them, because the committed reset cannot be undone.
            publishCommittedResetSteps(
                listOf<Pair<String, suspend () -> Unit>>(
                    "approval_memory" to suspend {
                        // A full reset drops the whole approval queue; a table reset only
                        // refreshes the imported local snapshot for the token.
                        if (scope == BusinessDataResetScope.ALL) {
                            OrderApproveQueueManager.clearForShopChange()
                        } else {
                            OrderApproveQueueManager.refreshImportedLocalSnapshot(token)
                        }
                    },
                    "order_memory" to suspend { OrderUtil.clear() },
                    "customer_display" to suspend { CustomerDisplayManager.showIdle() },
                    "pending_cleanup" to suspend { resumePendingCleanup(token) }
                ),
                { ShopDataScope.requireUnchanged(token) }
            ) { step, error ->
                CoreLogger.e(
                    TAG,
                    "重置已提交，后续处理失败 shopId=${token.shopId} requestId=$requestId step=$step",
                    error
                )
            }
            // Null means not host, no stored notice or a failed dispatch, which leaves both counts
            // at 0.
            val dispatchResult = publishPendingNotice(token)
            // Counts distinct devices: targets [A, B, B, C] with successes [A, A] give success 1
            // and failure 2 (B and C).
            val payloadSuccessCount = dispatchResult
                ?.successSns
                ?.distinct()
                ?.size
                ?: 0
            val payloadFailureCount = dispatchResult
                ?.targetSns
                ?.distinct()
                ?.count { deskSn -> deskSn !in dispatchResult.successSns }
                ?: 0
            BusinessDataResetExecutionResult(
                database,
                payloadSuccessCount,
                payloadFailureCount
            )
        }

    /**
     * Takes the same wrapper and mutex as the resets, so cleanup never runs during a reset
     * transaction.
     */
    suspend fun resumePendingCleanup(token: ShopDataScopeToken) {
        withContext(Dispatchers.IO) {
            MasterDataVersionStore.withReset {
                resetMutex.withLock {
                    BusinessDataResetPendingCleanup.resume(token, localExtensionCleaner)
                }
            }
        }
    }

    /**
     * Can run again for the same notice: the stored requestId is the business key on every
     * attempt, and the row is removed only after the dispatch and the desk status enqueue both
     * succeed.
     */
    suspend fun publishPendingNotice(token: ShopDataScopeToken): CoreBusinessMessageDispatchResult? {
        if (OrderSyncBridge.isHostProvider?.invoke() != true) return null
        val dao = CoreDatabaseManager.database.coreKeyValueDao()
        val pending = ShopDataScope.withUnchanged(token) {
            dao.getByKey(pendingKey(token.shopId))
        } ?: return null
        return try {
            // A payload without requestId throws JSONException, which is caught below and keeps
            // the notice.
            val requestId = JSONObject(pending.value).getString("requestId")
            val dispatch = OrderSyncBridge.dispatchBusinessMessage(
                type = BusinessMessageType.BUSINESS_DATA_RESET,
                body = pending.value,
                businessKey = requestId,
                expectedShopId = token.shopId,
                expectedShopToken = token
            )
            // A blank message id counts as a failure, so the notice row is kept for a later
            // attempt.
            if (dispatch.messageId.isBlank()) {
                throw IllegalStateException("重置通知尚未进入可靠投递")
            }
            // 通知进入可靠投递后再发布桌态。
            ConfirmedLocalMutation.serializeBackend {
                // A desk that fails to enqueue throws here, and the notice is kept too.
                enqueueCurrentDeskStatuses(token)
            }
            ShopDataScope.withUnchanged(token) {
                // Deletes by both key and the exact payload that was sent.
                dao.deleteByKeyAndValue(pending.key, pending.value)
            }
            dispatch
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Any other failure is logged with the payload and returns null, and the stored notice
            // remains.
            CoreLogger.e(
                TAG,
                "重置已提交，通知留待补发 shopId=${token.shopId} payload=${pending.value}",
                error
            )
            null
        }
    }

    /**
     * Reads all desks of the token's shop, ordered by id, and queues an EMPTY report for each desk
     * already marked EMPTY; other desks are skipped.
     */
    private fun enqueueCurrentDeskStatuses(shopToken: ShopDataScopeToken) {
        ShopDataScope.withUnchanged(shopToken) {
            CoreDatabaseManager.database.deskInfoDao().getAll(shopToken.shopId).sortedBy { it.id }
        }.forEach { desk ->
            if (desk.useStatus == "EMPTY") {
                val enqueued = DeskStatusReportQueue.enqueue(
                    deskInfo = desk,
                    useStatus = DeskStatusEnum.EMPTY,
                    expectedShopToken = shopToken
                )
                // A false result throws IllegalStateException, which publishPendingNotice catches.
                check(enqueued) {
                    "重置后桌态待办未保存 shopId=${shopToken.shopId} deskId=${desk.id}"
                }
            }
        }
    }
}
