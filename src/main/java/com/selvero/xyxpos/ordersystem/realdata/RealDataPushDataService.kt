/*
 * Runs a backend data push message as background work. start packs the message, shop id, identity
 * and attempt id into intent extras and enqueues them. onHandleWork reads them back, drops
 * incomplete or mismatched work, and claims the attempt through BackendPushRetryStore.
 * processMessage checks role, identity and shop binding, picks an execution mode, then either
 * refreshes dining queue config or syncs through RealDataPushDataRepository and notifies peers.
 * Its Boolean result, or the retry policy's verdict on an error, is reported to
 * RealDataPushMessageDispatcher, and the claim is released in a finally block;
 * requireCurrentIdentity is re-run between blocking steps.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.background.CoreJobIntentService
import com.selvero.xyxpos.core.background.CoreJobIntentWorkEnqueuer
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.BackendPushFailurePolicy
import com.selvero.xyxpos.core.data.realdata.RealDataPushApiRoute
import com.selvero.xyxpos.core.data.realdata.RealDataPushDataRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.push.BackendPushActionType
import com.selvero.xyxpos.core.network.push.BackendPushMessage
import com.selvero.xyxpos.core.network.push.BackendPushMessageType
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScopes
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class RealDataPushDataService : CoreJobIntentService() {
    /**
     * Every early return below happens before beginExecution, so a rejected intent neither claims
     * the attempt nor reports completion. Once the claim succeeds, the finally block reports the
     * batch and ends the execution on every path.
     */
    override fun onHandleWork(intent: Intent) {
        val message = intent.toBackendPushMessageOrNull() ?: run {
            CoreLogger.w(
                TAG,
                "ignore push data service because message extras are invalid"
            )
            return
        }
        // A missing trigger becomes an empty string; it is used only in log lines.
        val trigger = intent.getStringExtra(EXTRA_TRIGGER).orEmpty()
        val attemptId = intent.getStringExtra(EXTRA_PROCESSING_ATTEMPT_ID)?.takeIf(String::isNotBlank)
            ?: run {
                CoreLogger.w(
                    TAG,
                    "stage=service_message_rejected reason=attempt_id_missing " +
                        "batchNo=${message.batchNo} intent=${intent}"
                )
                return
            }
        // A missing extra reads as 0, and any non-positive id is rejected. The id must also equal
        // the identity's shopId: queued 12 with identity shop 13 is dropped.
        val queuedShopId = intent.getLongExtra(EXTRA_SHOP_ID, 0L).takeIf { value -> value > 0L }
            ?: run {
                CoreLogger.w(
                    TAG,
                    "ignore push data service because shopId is invalid batchNo=${message.batchNo}"
                )
                return
            }
        val expectedIdentity = intent.backendPushIdentityOrNull()
            ?.takeIf { identity -> identity.shopId == queuedShopId }
            ?: run {
                CoreLogger.w(
                    TAG,
                    "ignore push data service because trusted identity extras are invalid " +
                        "batchNo=${message.batchNo}"
                )
                return
            }
        // A false result means this attempt id does not hold the claim for the batch and identity,
        // so the work exits without reporting to the dispatcher.
        if (!BackendPushRetryStore.beginExecution(
                applicationContext,
                expectedIdentity,
                message.batchNo,
                attemptId
            )
        ) {
            CoreLogger.w(
                TAG,
                "stage=data_service_stale_claim batchNo=${message.batchNo} " +
                    "attempt=$attemptId identity=$expectedIdentity"
            )
            return
        }
        val startedAt = System.currentTimeMillis()
        CoreLogger.i(
            TAG,
            "stage=service_message_begin trigger=$trigger batchNo=${message.batchNo} " +
                "action=${message.action.name} api=${message.api} dataId=${message.dataId} " +
                "shopId=$queuedShopId"
        )
        // Stays false unless processMessage returns or a caught Exception is mapped by the retry
        // policy. An Error or a cancellation leaves it false when the finally block reports it.
        var success = false
        try {
            // Compares the live shop binding with the shop the work was queued for. A mismatch
            // throws into the catch below, where the retry policy decides the reported result.
            val shopToken = ShopDataScope.captureToken()
            if (shopToken.shopId != queuedShopId) {
                throw IllegalArgumentException(
                    "推送任务店铺与当前绑定不一致：queued=$queuedShopId current=${shopToken.shopId}"
                )
            }
            success = processMessage(
                message = message,
                trigger = trigger,
                expectedShopToken = shopToken,
                expectedIdentity = expectedIdentity
            )
        } catch (exception: CancellationException) {
            // Cancellation is rethrown rather than turned into a retry decision; the finally block
            // still reports the batch with success=false.
            throw exception
        } catch (error: Exception) {
            // The retry decision is inverted: an error the policy will not retry is reported as
            // success, and a retryable one as failure.
            success = !BackendPushFailurePolicy.shouldRetry(error)
            CoreLogger.e(
                TAG,
                "stage=service_message_failed batchNo=${message.batchNo} api=${message.api} dataId=${message.dataId}",
                error
            )
        } finally {
            // Nested so that endExecution runs even if completeTargetedBatch throws.
            try {
                RealDataPushMessageDispatcher.completeTargetedBatch(
                    applicationContext,
                    expectedIdentity,
                    message.batchNo,
                    success,
                    attemptId
                )
            } finally {
                BackendPushRetryStore.endExecution(attemptId)
            }
            CoreLogger.i(
                TAG,
                "stage=service_message_end batchNo=${message.batchNo} success=$success " +
                    "elapsedMillis=${System.currentTimeMillis() - startedAt}"
            )
        }
    }

    /**
     * Returns true for handled work and for messages it deliberately rejects, so neither is
     * reported as a failure. The checks before the try at 172 are outside its catch, so anything
     * they throw reaches onHandleWork's handler.
     */
    private fun processMessage(
        message: BackendPushMessage,
        trigger: String,
        expectedShopToken: ShopDataScopeToken,
        expectedIdentity: BackendPushIdentity
    ): Boolean {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val access = BackendPushRolePolicy.resolve(applicationContext)
        if (!BackendPushRolePolicy.canHandleMessage(access, message)) {
            CoreLogger.w(
                TAG,
                "stage=data_execution_rejected batchNo=${message.batchNo} api=${message.api} " +
                    "reason=role_or_advertisement_scope_mismatch"
            )
            // Returns true rather than false, so a role or scope mismatch is reported as finished
            // instead of failed.
            return true
        }
        // The identity resolved now must equal the queued one, and that identity's shop id and
        // binding generation must both match the captured shop token.
        if (access.identity != expectedIdentity ||
            expectedIdentity.shopId != expectedShopToken.shopId ||
            expectedIdentity.bindingGeneration != expectedShopToken.generation
        ) {
            CoreLogger.w(
                TAG,
                "stage=data_execution_rejected batchNo=${message.batchNo} api=${message.api} " +
                    "reason=trusted_identity_scope_mismatch"
            )
            return true
        }
        val currentAuthority = BackendPushRolePolicy.currentBusinessAuthorityOrNull(
            context = applicationContext,
            expectedIdentity = expectedIdentity
        )
        // The mode depends only on whether a current leader authority exists and whether this
        // device is an AD_DISPLAY device.
        val executionMode = BackendPushRolePolicy.resolveDataExecutionMode(
            hasCurrentLeaderAuthority = currentAuthority != null,
            independentAdvertisement = access.deviceType == SyncDeviceType.AD_DISPLAY
        )
        if (executionMode == BackendPushDataExecutionMode.IGNORED) {
            // The shop scope is re-checked before reporting the ignored message as done.
            ShopDataScope.requireUnchanged(expectedShopToken)
            CoreLogger.w(
                TAG,
                "stage=data_execution_rejected batchNo=${message.batchNo} api=${message.api} " +
                    "reason=exact_leader_fence_missing"
            )
            return true
        }
        return try {
            requireCurrentIdentity(expectedIdentity, expectedShopToken)
            val route = RealDataPushApiRoute.resolve(
                api = message.api,
                dataId = message.dataId
            )
            // 广告计划推送改为拉取广告信息接口
            val executableMessage = if (route == RealDataPushApiRoute.AD_PLANS) {
                message.copy(api = "/rest/shopInfo/ad/getAdInfoVO")
            } else {
                message
            }
            val businessAuthority = currentAuthority
            // A null authority is allowed only in LOCAL_ADVERTISEMENT_WRITE mode. Otherwise
            // require throws IllegalArgumentException, which the catch below hands to the retry
            // policy.
            require(
                businessAuthority != null ||
                    executionMode == BackendPushDataExecutionMode.LOCAL_ADVERTISEMENT_WRITE
            ) { "后台 DATA 执行前当前主机写权已失效" }
            CoreLogger.i(
                TAG,
                "stage=repository_sync_begin batchNo=${message.batchNo} " +
                    "api=${executableMessage.api} dataId=${message.dataId}"
            )
            requireCurrentIdentity(expectedIdentity, expectedShopToken)
            // The dining queue path returns before the repository sync, so it never reaches the
            // peer distribution below. Its callback repeats the identity check while the refresh
            // runs.
            if (route == RealDataPushApiRoute.DINING_QUEUE_CONFIG) {
                runBlocking {
                    // On timeout withTimeout throws TimeoutCancellationException, which is a
                    // CancellationException, so the catch at 293 rethrows it instead of asking the
                    // retry policy.
                    withTimeout(30_000L) {
                        DiningQueueConfigManager.refresh(expectedShopToken) {
                            requireCurrentIdentity(expectedIdentity, expectedShopToken)
                        }
                    }
                }
                return true
            }
            // blockingGet blocks this worker thread until the repository sync finishes or fails;
            // any failure lands in the catch below.
            val syncResult = RealDataPushDataRepository()
                .sync(executableMessage, expectedShopToken, businessAuthority)
                .blockingGet()
            requireCurrentIdentity(expectedIdentity, expectedShopToken)
            // Branch order matters. SHOP_CALL_CONFIG and desk runtime routes only log, even when
            // data changed, so only routes that pass the third test reach notification and peer
            // distribution.
            when {
                syncResult.route == RealDataPushApiRoute.SHOP_CALL_CONFIG ->
                    CoreLogger.i(
                        TAG,
                        "stage=pickup_config_publication_delegated " +
                            "batchNo=${message.batchNo} changed=${syncResult.changed}"
                    )
                syncResult.route.affectsDeskRuntime ->
                    CoreLogger.i(
                        TAG,
                        "stage=desk_runtime_publication_delegated batchNo=${message.batchNo} " +
                            "route=${syncResult.route.name} changed=${syncResult.changed} " +
                            "rows=${syncResult.rowCount}"
                    )
                shouldDistributeMasterData(
                    syncResult.route.task,
                    syncResult.changed
                ) -> {
                    CoreLogger.i(
                        TAG,
                        "stage=cache_change_notify_begin batchNo=${message.batchNo} " +
                            "route=${syncResult.route.name}"
                    )
                    // Settlement config routes skip notifyMasterDataImported but still reach peer
                    // distribution.
                    if (!syncResult.route.affectsSettlementConfig) {
                        OrderSyncBridge.notifyMasterDataImported()
                    }
                    // In LOCAL_ADVERTISEMENT_WRITE mode nothing is sent to peers; the result is
                    // only published locally.
                    if (executionMode != BackendPushDataExecutionMode.LOCAL_ADVERTISEMENT_WRITE) {
                        if (syncResult.route == RealDataPushApiRoute.AD_SETTING) {
                            OrderSyncTaskService.enqueueAdvertisementSyncToPeers(
                                message.batchNo,
                                expectedShopToken
                            )
                        } else {
                            OrderSyncTaskService.enqueueLiveMasterDataSyncToPeers(
                                MasterDataDistributionScopes.forRoute(
                                    syncResult.route,
                                    message.dataId.trim()
                                        .removeSuffix("L")
                                        .removeSuffix("l")
                                        .toLongOrNull()
                                ),
                                message.batchNo,
                                expectedShopToken
                            )
                        }
                    }
                    // The scope appears only in the log line below.
                    val uiScope = if (syncResult.route.affectsSettlementConfig) {
                        "settlement_config"
                    } else {
                        "master_data"
                    }
                    CoreLogger.i(
                        TAG,
                        "stage=${
                            if (executionMode == BackendPushDataExecutionMode.LOCAL_ADVERTISEMENT_WRITE) {
                                "local_advertisement_published"
                            } else {
                                "lan_peer_sync_triggered"
                            }
                        } batchNo=${message.batchNo} " +
                            "route=${syncResult.route.name} uiScope=$uiScope"
                    )
                }
                else -> CoreLogger.i(
                    TAG,
                    "stage=cache_change_notify_skip batchNo=${message.batchNo} " +
                        "reason=data_not_changed"
                )
            }
            requireCurrentIdentity(expectedIdentity, expectedShopToken)
            // This runs after peers were already enqueued. Anything it throws goes to the retry
            // policy even though the distribution above has happened.
            SyncFailureIsolation.requireComplete(syncResult.failures)
            CoreLogger.i(
                TAG,
                "push data service finished trigger=$trigger route=${syncResult.route.name} " +
                    "changed=${syncResult.changed} rows=${syncResult.rowCount}"
            )
            true
        } catch (error: Throwable) {
            CoreLogger.e(
                TAG,
                "push data service failed trigger=$trigger api=${message.api} " +
                    "action=${message.action.name} dataId=${message.dataId}",
                error
            )
            // Errors and cancellations are rethrown, so only ordinary exceptions are mapped
            // through the retry policy.
            if (error is CancellationException || error is Error) throw error
            !BackendPushFailurePolicy.shouldRetry(error)
        }
    }

    /**
     * Re-checked before and after each blocking step, because the shop binding or device identity
     * can change while work is in flight. A mismatch fails the check with IllegalStateException,
     * which callers route through the retry policy.
     */
    private fun requireCurrentIdentity(
        expectedIdentity: BackendPushIdentity,
        expectedShopToken: ShopDataScopeToken
    ) {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val identityChanged = expectedIdentity.shopId != expectedShopToken.shopId ||
            expectedIdentity.bindingGeneration != expectedShopToken.generation
        check(
            !identityChanged && BackendPushRolePolicy.isCurrentIdentity(
            context = applicationContext,
            expectedIdentity = expectedIdentity
            )
        ) {
            "后台推送设备身份已变化，拒绝继续执行旧任务"
        }
    }

    /**
     * Returns null when the type or action does not parse, or when batchNo or api is blank. All
     * other fields default to an empty string, so an empty dataId still yields a message.
     */
    private fun Intent.toBackendPushMessageOrNull(): BackendPushMessage? {
        val type = BackendPushMessageType.fromValue(getStringExtra(EXTRA_TYPE)) ?: return null
        val action = BackendPushActionType.fromValue(getStringExtra(EXTRA_ACTION)) ?: return null
        val batchNo = getStringExtra(EXTRA_BATCH_NO).orEmpty()
        val api = getStringExtra(EXTRA_API).orEmpty()
        if (batchNo.isBlank() || api.isBlank()) return null
        return BackendPushMessage(
            type = type,
            action = action,
            target = getStringExtra(EXTRA_TARGET).orEmpty(),
            api = api,
            batchNo = batchNo,
            dataId = getStringExtra(EXTRA_DATA_ID).orEmpty(),
            content = getStringExtra(EXTRA_CONTENT).orEmpty(),
            env = getStringExtra(EXTRA_ENV).orEmpty(),
            createTime = getStringExtra(EXTRA_CREATE_TIME).orEmpty()
        )
    }

    companion object {
        private const val TAG = "RealDataPushDataService"
        private const val JOB_ID = 5_394_500
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_PROCESSING_ATTEMPT_ID = "extra_processing_attempt_id"
        private const val EXTRA_ACTION = "extra_action"
        private const val EXTRA_TARGET = "extra_target"
        private const val EXTRA_API = "extra_api"
        private const val EXTRA_BATCH_NO = "extra_batch_no"
        private const val EXTRA_DATA_ID = "extra_data_id"
        private const val EXTRA_CONTENT = "extra_content"
        private const val EXTRA_ENV = "extra_env"
        private const val EXTRA_CREATE_TIME = "extra_create_time"
        private const val EXTRA_TRIGGER = "extra_trigger"
        private const val EXTRA_SHOP_ID = "extra_shop_id"

        /**
         * Uses the same extra keys that onHandleWork reads back, so a key must be renamed on both
         * sides together. The application context is used for both the intent and the enqueue.
         */
        internal fun start(
            context: Context,
            message: BackendPushMessage,
            trigger: String,
            shopId: Long,
            expectedIdentity: BackendPushIdentity,
            processingAttemptId: String
        ): Boolean {
            val appContext = context.applicationContext
            val intent = Intent(appContext, RealDataPushDataService::class.java).apply {
                putExtra(EXTRA_TYPE, message.type.name)
                putExtra(EXTRA_PROCESSING_ATTEMPT_ID, processingAttemptId)
                putExtra(EXTRA_ACTION, message.action.name)
                putExtra(EXTRA_TARGET, message.target)
                putExtra(EXTRA_API, message.api)
                putExtra(EXTRA_BATCH_NO, message.batchNo)
                putExtra(EXTRA_DATA_ID, message.dataId)
                putExtra(EXTRA_CONTENT, message.content)
                putExtra(EXTRA_ENV, message.env)
                putExtra(EXTRA_CREATE_TIME, message.createTime)
                putExtra(EXTRA_TRIGGER, trigger)
                putExtra(EXTRA_SHOP_ID, shopId)
                putBackendPushIdentity(expectedIdentity)
            }
            CoreLogger.i(
                TAG,
                "stage=service_start_requested trigger=$trigger batchNo=${message.batchNo} " +
                    "api=${message.api} dataId=${message.dataId}"
            )
            // Returns false instead of throwing when enqueueing fails, so the caller can handle a
            // start that was not accepted.
            return try {
                CoreJobIntentWorkEnqueuer.enqueue(
                    appContext,
                    RealDataPushDataService::class.java,
                    JOB_ID,
                    intent
                )
                CoreLogger.i(
                    TAG,
                    "stage=service_start_accepted batchNo=${message.batchNo} " +
                        "component=${RealDataPushDataService::class.java.name}"
                )
                true
            } catch (error: Throwable) {
                CoreLogger.e(TAG, "start push data service failed api=${message.api}", error)
                false
            }
        }
    }
}
