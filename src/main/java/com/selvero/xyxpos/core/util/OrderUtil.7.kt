package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationSubmitResult
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitAuthorization
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitFact
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionOccupiedException
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object OrderUtil {
    private const val TAG = "OrderUtil"

    /** 本机支付会话注册表，支付提交、会话快照与绑定共用同一实例。 */
    private val paymentLocalSessionRegistry = OrderPaymentLocalSessionRegistry()

    private suspend fun submitRegisteredPaymentCommit(
        paymentDatabase: CoreRoomDatabase,
        commitAuthorization: OrderPaymentLocalCommitAuthorization,
        shopToken: ShopDataScopeToken,
    ) {
        val orderId = commitAuthorization.orderId
        // The payment id is kept only for remotely confirmed commits. For any other fact origin it
        // stays null, and the creation-intent update after the commit is skipped.
        val paymentId = commitAuthorization.paymentId.takeIf {
            commitAuthorization.paymentCommitInput.factOrigin == OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED
        }
        val commitInput = commitAuthorization.paymentCommitInput
        val submitResult = OrderSyncBridge.submitOrderMutation(
            paymentDatabase = paymentDatabase,
            request = OrderMutationRequest(
                type = OrderMutationType.PAYMENT_COMMIT,
                orderId = orderId,
                orderRevision = commitInput.paymentRequest.frozenOrder.orderRevision,
                deskId = commitInput.payment.deskId,
                remark = "",
                items = emptyList(),
                source = commitInput.payment.source.name,
                paymentCommitInput = commitInput,
            ),
            shopToken = shopToken,
        )
        when (submitResult) {
            is OrderMutationSubmitResult.Committed -> {
                val committedPaymentId = submitResult.result.paymentId
                val localPayment = commitInput.payment
                // The receipt must match the same command and carry a non-null payment id equal to
                // the local one. On a mismatch this throws before the session is marked consumed
                // or released.
                require(
                    submitResult.result.commandId == commitInput.commandId &&
                        committedPaymentId != null &&
                        committedPaymentId == localPayment.paymentId
                ) { "支付提交收据强身份不匹配" }
                val localCommitFact = lookupLocalPaymentCommitFact(
                    paymentDatabase = paymentDatabase,
                    shopToken = shopToken,
                    shopId = shopToken.shopId,
                    orderId = orderId,
                    paymentId = localPayment.paymentId,
                )
                // A matching receipt is not enough. The local database must also show this payment
                // as committed for this order. Otherwise the call fails as an occupied session,
                // and the session is not consumed or released.
                if (localCommitFact != OrderPaymentLocalCommitFact.MATCHING_PAYMENT_COMMITTED) {
                    throw OrderPaymentSessionOccupiedException()
                }
                val consumedLocalSession = paymentLocalSessionRegistry
                    .markConsumedAfterAuthoritativeCommit(
                        paymentDatabase = paymentDatabase,
                        shopToken = shopToken,
                        authorization = commitAuthorization,
                        onFailure = { error ->
                            CoreLogger.e(
                                TAG,
                                "支付已提交但本机会话收尾失败 shopId=${shopToken.shopId} orderId=$orderId paymentId=${commitAuthorization.paymentId} sessionId=${commitAuthorization.sessionId} commandId=${commitInput.commandId}",
                                error,
                            )
                        },
                    )
                // The payment is already persisted at this point, so a failed consume is only
                // logged. The session is still released below.
                if (!consumedLocalSession) {
                    CoreLogger.w(TAG, "支付已落库但本机会话确认异常 orderId=$orderId sessionId=${commitAuthorization.sessionId}")
                }
                // The session is released only after the authoritative commit has been checked and
                // marked consumed.
                releasePaymentSessionIfOwned(
                    paymentDatabase,
                    orderId,
                    shopToken,
                    commitAuthorization.paymentId,
                )
            }

            is OrderMutationSubmitResult.Rejected -> {
                // A rejection throws here, so the creation-intent update below runs only after a
                // committed submit.
                throw OrderMutationRejectedException(
                    statusCode = submitResult.errorCode,
                    message = "支付提交被拒绝 code=${submitResult.errorCode}",
                )
            }
        }
        // The payment is already persisted, so an intent update failure is logged rather than
        // thrown. Cancellation is rethrown so coroutine cancellation still propagates.
        if (paymentId != null) {
            try {
                PaymentCreationIntentCoordinator.markSucceeded(
                    sessionShopId = shopToken.shopId,
                    paymentId = paymentId,
                    expectedShopDataScopeToken = shopToken,
                    paymentDatabase = paymentDatabase,
                )
            } catch (cancellationException: CancellationException) {
                throw cancellationException
            } catch (throwable: Throwable) {
                CoreLogger.e(
                    TAG,
                    "支付已落库但创建意图终态更新失败 orderId=$orderId paymentId=$paymentId",
                    throwable,
                )
            }
        }
    }

    /**
     * 在 IO 线程续期当前店铺下该订单的本机支付会话租约。
     */
    suspend fun ensurePaymentSessionLease(orderId: Long) {
        // The shop token and database are captured on the calling side before switching threads,
        // so the lease refresh applies to the shop that was current at call time.
        val shopToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        withContext(Dispatchers.IO) {
            paymentLocalSessionRegistry.refreshMatchingSession(
                paymentDatabase = database,
                shopToken = shopToken,
                shopId = shopToken.shopId,
                orderId = orderId,
            )
        }
    }

    /** 读取会话 registry 中该订单的本机会话快照，不存在时视为会话被占用。 */
    internal fun requirePaymentSessionSnapshot(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
    ): OrderPaymentLocalSessionSnapshot =
        paymentLocalSessionRegistry.snapshot(
            paymentDatabase = database,
            shopToken = token,
            shopId = token.shopId,
            orderId = orderId,
        ) ?: throw OrderPaymentSessionOccupiedException()

    /** 远端支付创建后把 paymentId 绑定到本机会话；绑定失败只记录日志。 */
    internal fun bindCreatedRemotePayment(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        expected: OrderPaymentLocalSessionSnapshot,
        paymentId: Long,
        replacesPaymentId: Long?,
    ) {
        try {
            // A false return from binding becomes an IllegalStateException. Like any other
            // exception, it is caught and only logged, so the caller continues with the payment it
            // already created.
            check(
                paymentLocalSessionRegistry.bindRemotePayment(
                    paymentDatabase = database,
                    shopToken = token,
                    expectedSnapshot = expected,
                    paymentId = paymentId,
                    replacesPaymentId = replacesPaymentId,
                )
            ) { "远端支付回包时本机会话已变化或绑定未落盘" }
        } catch (error: Exception) {
            CoreLogger.e(
                TAG,
                "远端支付已创建但会话绑定失败 shopId=${expected.shopId} orderId=${expected.orderId} sessionId=${expected.sessionId} paymentId=$paymentId replacesPaymentId=$replacesPaymentId",
                error,
            )
        }
    }

    suspend fun completeOrderSettlement(
        paymentDatabase: CoreRoomDatabase,
        orderId: Long,
        requireTableClear: Boolean,
        settlementSummary: OrderSettlementSummary? = null,
        settlementDiscount: OrderSettlementDiscount? = null,
        manualAdditionalFeeAmounts: Map<Long, BigDecimal> = emptyMap(),
        enteredChangeAmount: BigDecimal? = null,
        selectedEraseConfigId: Long? = null,
        automaticSource: PaymentRequestSource? = null,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit = OrderSyncBridge.captureMutationOrigin(expectedShopToken),
    ): Boolean {
        // 校验调用方协程仍存活、执行链有效且店铺作用域未切换
        fun validate(execution: CoroutineContext) {
            // This checks the caller's coroutine, so cancelling the caller stops settlement even
            // while the work runs on IO.
            execution.ensureActive()
            validateExecution()
            ShopDataScope.requireUnchanged(expectedShopToken)
        }

        // The caller's context is captured so that the validation running inside the repository on
        // the IO thread still checks the caller's job, not the IO block's.
        val executionCoroutine = coroutineContext
        validate(executionCoroutine)
        val mutationRepository = LocalTableOrderRepository(dao = { paymentDatabase })
        return withContext(Dispatchers.IO) {
            // The shop scope and execution origin are checked again after dispatch, because the
            // shop may switch while the work waits for an IO thread.
            ShopDataScope.requireUnchanged(expectedShopToken)
            validateExecution()
            // A null repository result means settlement did not complete and returns false. Any
            // non-null result returns true.
            mutationRepository.completeOrderSettlement(
                orderId = orderId,
                requireTableClear = requireTableClear,
                settlementSummary = settlementSummary,
                settlementDiscount = settlementDiscount,
                manualAdditionalFeeAmounts = manualAdditionalFeeAmounts,
                enteredChangeAmount = enteredChangeAmount,
                selectedEraseConfigId = selectedEraseConfigId,
                automaticSource = automaticSource,
                validateExecution = {
                    validate(executionCoroutine)
                },
            ) ?: return@withContext false
            true
        }
    }

    suspend fun completeDeskCleaning(
        deskId: Long,
        expectedRecordId: Long?,
        automatic: Boolean = false,
    ) {
        // The token is captured before dispatch, so cleaning is checked against the shop that was
        // current when the call was made.
        val shopToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        withContext(Dispatchers.IO) {
            // 自动清台按计划的清台记录校验，手动清台直接执行
            if (automatic) {
                CleaningTaskReliabilityWriter.cleanAutomaticallyIfDue(
                    database = database,
                    deskId = deskId,
                    scheduledCleaningRecordId = expectedRecordId,
                    expectedShopToken = shopToken,
                )
            } else {
                CleaningTaskReliabilityWriter.cleanManually(
                    database = database,
                    deskId = deskId,
                    expectedShopToken = shopToken,
                )
            }
        }
    }

}
