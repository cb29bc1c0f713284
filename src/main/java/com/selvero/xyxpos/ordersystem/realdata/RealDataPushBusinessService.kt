/*
 * Runs backend push messages on a background job: each message is packed into an Intent, checked
 * against the shop and identity it was queued for, claimed, handled by the handler for its type,
 * and then its batch is reported as done. start registers each intent with the shared workBatch
 * under a random work id, then enqueues the job. onHandleWork passes the intent back through
 * workBatch.process into handleBusinessWork. Once BackendPushRetryStore.beginExecution grants the
 * claim, nested finally blocks report the batch and call endExecution even when processing throws
 * or is cancelled.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import android.content.Intent

import com.selvero.xyxpos.core.background.CoreJobIntentService
import com.selvero.xyxpos.core.background.CoreJobIntentWorkEnqueuer
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.push.BackendPushActionType
import com.selvero.xyxpos.core.network.push.BackendPushMessage
import com.selvero.xyxpos.core.network.push.BackendPushMessageType

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.runBlocking

class RealDataPushBusinessService : CoreJobIntentService() {
    override fun onHandleWork(intent: Intent) {
        // start always sets a work id; the random fallback only keeps the log line and batch
        // lookup keyed when the extra is absent.
        val workId = intent.getStringExtra(EXTRA_WORK_ID) ?: UUID.randomUUID().toString()
        try {
            // runBlocking makes the job's worker thread wait until workBatch.process has finished
            // with this intent.
            runBlocking {
                workBatch.process(workId, intent) { workIntent -> handleBusinessWork(workIntent) }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not log it as an ordinary
            // failure.
            throw error
        } catch (error: Exception) {
            // Other failures, including the require in handleBusinessWork, are only logged, and
            // the job returns normally.
            CoreLogger.e(
                TAG,
                "business push service work failed workId=$workId intent=$intent",
                error
            )
        }
    }

    private fun handleBusinessWork(intent: Intent) {
        val message = intent.toBackendPushMessageOrNull()
        // DATA messages have no business handler here (processMessage maps them to false), so they
        // are rejected before any claim is taken.
        if (message == null || message.type == BackendPushMessageType.DATA) {
            CoreLogger.w(TAG, "stage=business_service_rejected reason=invalid_message")
            return
        }
        // The trigger is used only in the begin log line.
        val trigger = intent.getStringExtra(EXTRA_TRIGGER).orEmpty()
        val processingAttemptId = intent.getStringExtra(EXTRA_PROCESSING_ATTEMPT_ID)
        // A missing attempt id throws before any claim exists, so there is nothing to release;
        // onHandleWork logs the exception.
        require(!processingAttemptId.isNullOrBlank()) {
            "后台业务推送缺少原领取编号 batchNo=${message.batchNo}"
        }
        // Zero is the default for a missing extra, so any id that is not positive counts as
        // missing.
        val expectedShopId = intent.getLongExtra(EXTRA_SHOP_ID, 0L)
        if (expectedShopId <= 0L) {
            CoreLogger.w(
                TAG,
                "stage=business_service_rejected batchNo=${message.batchNo} reason=shop_id_invalid"
            )
            return
        }
        val expectedIdentity = intent.backendPushIdentityOrNull()
        // The identity must name the same shop as the separate shop extra; for example, shop extra
        // 12 with identity shop 13 is rejected.
        if (expectedIdentity == null || expectedIdentity.shopId != expectedShopId) {
            CoreLogger.w(
                TAG,
                "stage=business_service_rejected batchNo=${message.batchNo} reason=trusted_identity_invalid"
            )
            return
        }
        // If beginExecution returns false, the attempt is logged as a stale claim, and this path
        // neither completes the batch nor calls endExecution.
        if (!BackendPushRetryStore.beginExecution(
                applicationContext,
                expectedIdentity,
                message.batchNo,
                processingAttemptId
            )
        ) {
            CoreLogger.w(
                TAG,
                "stage=business_service_stale_claim batchNo=${message.batchNo} attempt=$processingAttemptId identity=$expectedIdentity"
            )
            return
        }
        // Set only after the normal path has reported and released, so the outer finally does not
        // report the batch a second time.
        var endedOwnClaim = false
        try {
            val startedAt = System.currentTimeMillis()
            CoreLogger.i(
                TAG,
                "stage=business_service_begin trigger=$trigger batchNo=${message.batchNo} type=${message.type.name} action=${message.action.name} target=${message.target} api=${message.api} dataId=${message.dataId}"
            )
            val success = try {
                // A shop change throws here, and the catch below turns it into success = false,
                // not a crash.
                ShopDataScope.requireUnchanged(expectedShopId)
                // processMessage suspends and this method does not, so a nested runBlocking
                // bridges the two.
                runBlocking { processMessage(message, expectedIdentity) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(
                    TAG,
                    "stage=business_service_failed batchNo=${message.batchNo} type=${message.type.name}",
                    error
                )
                false
            }
            // The result is reported first; the finally block releases the claim even if reporting
            // throws.
            try {
                RealDataPushMessageDispatcher.completeTargetedBatch(
                    applicationContext,
                    expectedIdentity,
                    message.batchNo,
                    success,
                    processingAttemptId
                )
            } finally {
                BackendPushRetryStore.endExecution(processingAttemptId)
                endedOwnClaim = true
            }
            CoreLogger.i(
                TAG,
                "stage=business_service_completed batchNo=${message.batchNo} type=${message.type.name} success=$success elapsedMillis=${System.currentTimeMillis() - startedAt}"
            )
        } finally {
            // Interrupted before completion: report the batch as failed and release the claim.
            if (!endedOwnClaim) {
                // Reached when an exception, such as the rethrown CancellationException, escapes
                // between the claim and the normal completion; the batch is reported as failed.
                try {
                    RealDataPushMessageDispatcher.completeTargetedBatch(
                        applicationContext,
                        expectedIdentity,
                        message.batchNo,
                        false,
                        processingAttemptId
                    )
                } finally {
                    BackendPushRetryStore.endExecution(processingAttemptId)
                }
            }
        }
    }

    /**
     * Returns false only when the batch should be reported as failed. A message that is dropped on
     * purpose, for example because authority was lost, returns true so its batch is completed as a
     * success.
     */
    private suspend fun processMessage(
        message: BackendPushMessage,
        expectedIdentity: BackendPushIdentity
    ): Boolean {
        val currentAccess = BackendPushRolePolicy.resolve(applicationContext)
        if (
            !BackendPushRolePolicy.matchesExpectedIdentity(currentAccess, expectedIdentity) ||
            !BackendPushRolePolicy.canHandleMessage(currentAccess, message)
        ) {
            CoreLogger.w(
                TAG,
                "stage=business_handler_rejected batchNo=${message.batchNo} type=${message.type.name} reason=leader_authority_lost"
            )
            return true
        }
        CoreLogger.i(
            TAG,
            "stage=business_handler_begin batchNo=${message.batchNo} type=${message.type.name}"
        )
        // Only BATCH, ORDER and PROCESS write business data and receive an authority; the PAYMENT
        // handler runs without one.
        val requiresAuthority = message.type == BackendPushMessageType.BATCH ||
            message.type == BackendPushMessageType.ORDER ||
            message.type == BackendPushMessageType.PROCESS
        val writeAuthority = if (requiresAuthority) {
            // If there is no current authority for the expected identity, the method returns true
            // after logging, the same as losing the role.
            BackendPushRolePolicy.currentBusinessAuthorityOrNull(
                applicationContext,
                expectedIdentity
            ) ?: return true.also {
                CoreLogger.w(
                    TAG,
                    "stage=business_handler_rejected batchNo=${message.batchNo} type=${message.type.name} reason=exact_leader_fence_missing"
                )
            }
        } else {
            null
        }
        val handled = when (message.type) {
            // This branch is unreachable because handleBusinessWork already rejects DATA; it stays
            // so the when covers every enum value.
            BackendPushMessageType.DATA -> false
            BackendPushMessageType.BATCH -> RealDataPushBatchHandler.handle(
                message,
                requireNotNull(writeAuthority)
            )
            BackendPushMessageType.PROCESS -> RealDataPushProcessHandler.handle(
                message,
                requireNotNull(writeAuthority)
            )
            BackendPushMessageType.ORDER -> RealDataPushOrderHandler.handle(
                message,
                requireNotNull(writeAuthority)
            )
            BackendPushMessageType.PAYMENT -> RealDataPushPaymentHandler.handle(message)
        }
        // A false from the handler still counts as success once the expected identity is no longer
        // current. For example, handled = false with the identity changed yields true; only a
        // false while the identity is still current fails the batch.
        return handled || !BackendPushRolePolicy.isCurrentIdentity(
            applicationContext,
            expectedIdentity
        )
    }

    /**
     * Returns null when the type or action is unknown or the batch number is blank after trimming;
     * every other missing field becomes an empty string.
     */
    private fun Intent.toBackendPushMessageOrNull(): BackendPushMessage? {
        val type = BackendPushMessageType.fromValue(getStringExtra(EXTRA_TYPE)) ?: return null
        val action = BackendPushActionType.fromValue(getStringExtra(EXTRA_ACTION)) ?: return null
        val batchNo = getStringExtra(EXTRA_BATCH_NO).orEmpty().trim()
        if (batchNo.isBlank()) return null
        return BackendPushMessage(
            type = type,
            action = action,
            target = getStringExtra(EXTRA_TARGET).orEmpty(),
            api = getStringExtra(EXTRA_API).orEmpty(),
            batchNo = batchNo,
            dataId = getStringExtra(EXTRA_DATA_ID).orEmpty(),
            content = getStringExtra(EXTRA_CONTENT).orEmpty(),
            env = getStringExtra(EXTRA_ENV).orEmpty(),
            createTime = getStringExtra(EXTRA_CREATE_TIME).orEmpty()
        )
    }

    companion object {
        private const val TAG = "RealDataPushBusiness"
        /**
         * Every enqueue of this service passes this fixed job id.
         */
        private const val JOB_ID = 5394498
        private const val EXTRA_WORK_ID = "extra_work_id"
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_ACTION = "extra_action"
        private const val EXTRA_TARGET = "extra_target"
        private const val EXTRA_API = "extra_api"
        private const val EXTRA_BATCH_NO = "extra_batch_no"
        private const val EXTRA_DATA_ID = "extra_data_id"
        private const val EXTRA_CONTENT = "extra_content"
        private const val EXTRA_ENV = "extra_env"
        private const val EXTRA_CREATE_TIME = "extra_create_time"
        private const val EXTRA_TRIGGER = "extra_trigger"
        private const val EXTRA_PROCESSING_ATTEMPT_ID = "extra_processing_attempt_id"
        private const val EXTRA_SHOP_ID = "extra_shop_id"
        /**
         * Lives in the companion, so start and every onHandleWork call share the same batch and
         * match entries by work id.
         */
        private val workBatch = BusinessPushWorkBatch<Intent>()

        /**
         * Returns true only if the intent was registered, enqueued and accepted. Every failure is
         * logged and returns false instead of throwing.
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
            val workId = UUID.randomUUID().toString()
            val intent = Intent(appContext, RealDataPushBusinessService::class.java).apply {
                putExtra(EXTRA_WORK_ID, workId)
                putExtra(EXTRA_PROCESSING_ATTEMPT_ID, processingAttemptId)
                putExtra(EXTRA_TYPE, message.type.name)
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
            // The order prepare, enqueue, accept keeps the work id registered before the job can
            // run; if any step throws, discardUnstarted drops the entry.
            return runCatching {
                workBatch.prepare(workId, intent)
                CoreJobIntentWorkEnqueuer.enqueue(
                    appContext,
                    RealDataPushBusinessService::class.java,
                    JOB_ID,
                    intent
                )
                workBatch.accept(workId)
                true
            }.onFailure { error ->
                workBatch.discardUnstarted(workId)
                CoreLogger.e(
                    TAG,
                    "start business push service failed type=${message.type.name} batchNo=${message.batchNo}",
                    error
                )
            }.getOrDefault(false)
        }
    }
}
