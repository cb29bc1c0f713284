/*
 * Runs a manual store refresh for one peer while this device holds a leader term. If a role
 * request id is present, role permissions are refreshed in a launched coroutine and sent back.
 * Each requested real-data task is synced, and each finished task gets its own reply or a
 * master-data transfer. One validate closure guards every step. It checks that the job is active,
 * that membership runtime holds, and that the leader fence token still equals the one captured at
 * start.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.permission.RolePermissionCommands
import com.selvero.xyxpos.core.data.realdata.RealDataSyncRepository
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScopes
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.model.SyncPeer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class ManualStoreRefreshTask(
    private val manager: MasterSlaveSyncManager,
    private val token: ShopDataScopeToken,
    private val items: ManualStoreItems,
    private val peer: SyncPeer,
) {
    suspend fun CoroutineScope.run() {
        val taskContext = currentCoroutineContext()
        // requireNotNull throws if no leader token exists. The captured value pins the term that
        // validate compares against for the whole task.
        val leaderToken = requireNotNull(manager.currentLocalLeaderFenceToken())
        // Aborts the work once this job is cancelled or the local leader term has changed
        val validate = {
            taskContext.ensureActive()
            OrderSyncTaskService.requireMembershipRuntime(manager, token)
            if (manager.currentLocalLeaderFenceToken() != leaderToken) {
                // On the JVM this is the coroutine CancellationException, so the catch blocks
                // below rethrow it instead of logging it as a failure.
                throw CancellationException("手动同步主机任期已变化 token=$token")
            }
            Unit
        }
        // The control request context runs validate as well. Any execution tied to the originating
        // request stops when the term changes.
        val requestedContext = OrderSyncTaskService.requireControlRequestContext(manager, token)
            .withExecutionValidation(validate)
        // The role-permission refresh runs concurrently with the task sync below, on the same
        // transfer dispatcher.
        items.roleRequestId?.let { roleRequestId ->
            launch(OrderSyncTaskService.manualStoreTransferDispatcher) {
                val rolePermissions = try {
                    RolePermissionCommands.execute(
                        JSONObject().put("refresh", true),
                        token,
                        validate
                    )
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    CoreLogger.e(
                        "ManualStoreConfigurationSync",
                        "手动同步角色权限后台读取失败 token=$token requestId=$roleRequestId",
                        exception
                    )
                    // A read failure becomes null, so a reply is still sent, with rolePermissions
                    // as JSON null.
                    null
                }
                try {
                    // A result whose refreshSucceeded flag is not true is also sent as null. The
                    // peer therefore gets the same reply for a failed read and for a failed
                    // refresh.
                    replyManualStore(
                        validate = validate,
                        peer = peer,
                        token = token,
                        requestedContext = requestedContext,
                        requestId = roleRequestId,
                        rolePermissions = rolePermissions?.takeIf { it.optBoolean("refreshSucceeded") }
                    )
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    CoreLogger.e(
                        "ManualStoreConfigurationSync",
                        "手动同步角色权限回传失败 token=$token requestId=$roleRequestId",
                        exception
                    )
                }
            }
        }
        // blockingGet holds a thread until every task has finished. This is why the sync runs on
        // the transfer dispatcher and not in the caller's context.
        if (items.tasks.isNotEmpty()) withContext(OrderSyncTaskService.manualStoreTransferDispatcher) {
            // The repository checks validate before admitting work. Each per-task callback below
            // also calls it before replying.
            RealDataSyncRepository(admissionValidation = validate).syncTasks(
                tasks = items.tasks.keys.toList(),
                expectedShopToken = token,
                onTaskFinished = { result ->
                    val requestId = items.tasks.getValue(result.task)
                    validate()
                    if (!result.success) {
                        // A failed task gets a bare reply: requestId only, rolePermissions null
                        // and no diningQueueConfig.
                        replyManualStore(validate, peer, token, requestedContext, requestId)
                    } else if (result.task == RealDataSyncTask.DINING_QUEUE_CONFIG) {
                        val config = try {
                            val database = CoreDatabaseManager.database
                            // The config is read inside a shop-scoped transaction, using the
                            // leader token captured at start.
                            ShopScopedDatabaseTransaction.run(database, token, validate) {
                                DiningQueueSync.readConfigReply(
                                    database,
                                    token,
                                    leaderToken
                                )
                            }
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            CoreLogger.e(
                                "ManualStoreConfigurationSync",
                                "排号配置回传读取失败 token=$token requestId=$requestId",
                                exception
                            )
                            // If the read fails, config is null and the reply leaves out the
                            // diningQueueConfig key.
                            null
                        }
                        replyManualStore(
                            validate, peer, token, requestedContext, requestId,
                            diningQueueConfig = config
                        )
                    } else {
                        // Every other successful task is answered by forcing a master-data
                        // transfer to the peer. That transfer carries the request id as
                        // manualRequestId.
                        val adSettingOnly = result.task == RealDataSyncTask.AD_SETTING
                        if (!OrderSyncTaskService.sendInitialMasterDataIfNeeded(
                                manager,
                                peer,
                                force = true,
                                transferPurpose = MasterDataTransferPurpose.MANUAL_REFRESH,
                                manualRequestId = requestId,
                                shopToken = token,
                                dataSyncMode = if (adSettingOnly) {
                                    MasterDataSyncMode.ADVERTISEMENT_ONLY
                                } else {
                                    MasterDataSyncMode.TABLE_SNAPSHOT
                                },
                                distributionScope = if (adSettingOnly) {
                                    null
                                } else {
                                    // A table snapshot is limited to this one task's scope.
                                    // AD_SETTING sends advertisements only and passes no scope.
                                    MasterDataDistributionScopes.forTasks(listOf(result.task))
                                }
                            )
                        ) {
                            // A direct reply is sent only when sendInitialMasterDataIfNeeded
                            // returns false.
                            replyManualStore(
                                validate,
                                peer,
                                token,
                                requestedContext,
                                requestId
                            )
                        }
                    }
                    if (result.changed) OrderSyncBridge.notifyMasterDataImported()
                    CoreLogger.i(
                        "ManualStoreConfigurationSync",
                        "手动同步主机后台单项结果 task=${result.task} " +
                            "success=${result.success} requestId=$requestId token=$token"
                    )
                }
            ).blockingGet()
        }
    }

    /**
     * Builds one MANUAL_STORE_SYNC_RESULT message and sends it to a single peer.
     */
    private suspend fun replyManualStore(
        validate: () -> Unit,
        peer: SyncPeer,
        token: ShopDataScopeToken,
        requestedContext: DeviceControlRequestContext,
        requestId: String,
        rolePermissions: JSONObject? = null,
        diningQueueConfig: JSONObject? = null
    ) {
        // validate runs first, so no reply is built or sent after the term has changed or the job
        // has been cancelled.
        validate()
        // rolePermissions is always present, as JSON null when missing. diningQueueConfig is added
        // only when it is non-null.
        val content = JSONObject()
            .put("requestId", requestId)
            .put("rolePermissions", rolePermissions ?: JSONObject.NULL)
            .apply { if (diningQueueConfig != null) put("diningQueueConfig", diningQueueConfig) }
            .toString()
        // The business key comes from the request id: requestId "r1" gives "store_sync_result_r1".
        // The only target is the peer's serial number.
        OrderSyncTaskService.dispatchWithPeerRefresh(
            OrderSyncTaskService.businessMessageManager.buildMessage(
                type = BusinessMessageType.MANUAL_STORE_SYNC_RESULT,
                body = content,
                businessKey = "store_sync_result_$requestId",
                targetSns = setOf(peer.profile.sn),
                expectedShopId = token.shopId
            ),
            token,
            false,
            sourceRequest = requestedContext
        )
    }
}
