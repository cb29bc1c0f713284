/*
 * Runs the self-order payment flows for one order: loading the payment setup, creating online QRIS
 * or CDCP payments and then confirming, refreshing, cancelling, recovering or finalizing them,
 * charging a member balance, settling orders without payment, cancelling an order, and building
 * the pay options and member state the screen shows. Most entry points first wait for the core
 * database to initialize. They then capture a ShopDataScope token and re-check it around reads and
 * writes, so a shop switch during a suspension aborts the call instead of touching another shop's
 * data. Creating a payment marks the order as processing through OrderUtil and then calls the
 * remote repository. A definite failure resets that mark; a failure that needs the result
 * confirmed keeps it. Steps that complete, refresh or cancel a QRIS payment run one at a time per
 * shop token and order, and completions end by publishing a PAID projection of the remote payment.
 */
package com.selvero.xyxpos.selforder.data

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentBackendCommands
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.QrisPaymentRefreshCoordinator
import com.selvero.xyxpos.core.data.payment.QrisPaymentRefreshResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisSessionSource
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator
import com.selvero.xyxpos.core.data.payment.RemotePaymentCreatedLocalStateException
import com.selvero.xyxpos.core.data.payment.requiresPaymentResultConfirmation
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfMemberPaymentUiState
import com.selvero.xyxpos.selforder.bean.SelfPayOptionUiState
import com.selvero.xyxpos.selforder.bean.resolveSelfMemberIdentity
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.corebase.R as CoreBaseR

/**
 * Besides the context, which is used for string lookups, the only state is the completion gate.
 * The database and shop scope are read fresh on every call.
 */
class SelfPaymentRepository(internal val context: Context) {
    // 数据库能力只从平台 manager 当前实例读取。
    internal val database: CoreRoomDatabase
        get() = CoreDatabaseManager.database

    /**
     * Keys exclusive runs by the pair of captured shop token and order id, so QRIS completion,
     * refresh and cancel calls are grouped per order within one shop scope.
     */
    private val qrisCompletionGate = KeyedSuspendOperationGate<Pair<ShopDataScopeToken, Long>>()

    private suspend fun <T> withQrisCompletion(
        orderId: Long,
        block: suspend (ShopDataScopeToken) -> T
    ): T {
        // The token is captured before entering the gate, and the same token is handed to the
        // block. Every check inside therefore compares against the scope seen at entry, not one
        // read later.
        val token = ShopDataScope.captureToken()
        return qrisCompletionGate.runExclusive(token to orderId) { block(token) }
    }

    /**
     * isOrderExitConfirmed, finalizePushedQrisPayment and the member queries do not call this
     * wait; the other public entry points do.
     */
    private suspend fun awaitStorageReady() {
        CoreDatabaseManager.awaitInitialized()
    }

    suspend fun loadPaymentSetup(orderId: Long): SelfPaymentSetup {
        awaitStorageReady()
        val token = ShopDataScope.captureToken()
        // Copies the getter's current instance before switching to IO. The read then uses one
        // database reference even if the manager's instance changes while the coroutine is
        // suspended.
        val database = database
        return withContext(Dispatchers.IO) {
            loadPaymentSetupFromDatabase(
                shopToken = token,
                orderId = orderId,
                database = database
            )
        }
    }

    /**
     * Returns a session only after the remote payment is created, found complete for its channel,
     * and saved locally as a pending session. Before the remote call it refuses orders that
     * already have a pending online session and checks that the order can take the amount. It also
     * requires that the method's channel maps to a known PaymentChannelCode.
     */
    suspend fun createQrisPayment(
        orderId: Long,
        amount: BigDecimal,
        methodId: Long,
        createBy: String?
    ): SelfQrisPaymentSession {
        awaitStorageReady()
        // 远端支付创建前先确认本地没有未完成的在线支付会话。
        if (withContext(Dispatchers.IO) { loadQrisPendingSession(orderId) } != null) {
            error("订单存在未完成的在线支付，请先恢复处理")
        }
        val order = requireOrderCanPay(orderId, amount)
        // Computed before the remote call and stored with the pending session as
        // settlePaymentAsPaid. Completion can then tell whether this payment should finalize the
        // order's settlement.
        val isLastPayment = order.shouldAutoSettle()
        val paymentContext = loadPaymentContext(methodId)
        // Any known code passes here. However, only QRIS_V1 and CDCP_V1 can pass the completeness
        // check below, so other codes fail after the remote payment exists.
        val paymentCode = PaymentChannelCode.fromValue(paymentContext.payChannel?.code)
            ?: error("支付方式不支持自助在线支付")
        // Captured before the remote call, so the session records the method and channel as they
        // were when the payment was requested.
        val channelSnapshot = OrderPaymentChannelSnapshot.capture(
            paymentMethod = paymentContext.method,
            payChannel = paymentContext.payChannel
        )
        // Marks the order as processing before anything remote happens. The returned handle is
        // what resetPaymentProcessing needs to release exactly this mark.
        val paymentHandle = OrderUtil.markPaymentProcessing(
            orderId = orderId,
            requestedAmount = amount,
            amountMode = OrderPaymentRequestAmountMode.WITHIN_REMAINING,
        )
        val remotePayment = try {
            PaymentRemoteRepository.createCommonPayment(
                orderId = orderId,
                amount = amount,
                paymentMethod = paymentContext.method,
                payChannel = paymentContext.payChannel,
                source = PaymentRequestSource.SELF,
                fallbackPayStatus = PayStatus.UNPAID,
                createBy = createBy,
            )
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown before the cleanup branch, so the processing mark stays in
            // place and the coroutine still cancels.
            throw cancellation
        } catch (throwable: Throwable) {
            // When the outcome must be confirmed, the payment may exist remotely. The processing
            // mark is kept so the order cannot be charged twice before the result is known.
            if (throwable.requiresPaymentResultConfirmation()) {
                throw throwable
            }
            try {
                withContext(Dispatchers.IO) {
                    // 确定未成功时释放本地支付会话。
                    OrderUtil.resetPaymentProcessing(paymentHandle)
                }
            } catch (cleanupError: Throwable) {
                if (cleanupError is CancellationException) {
                    throw cleanupError
                }
                // A failed reset is only logged. The original creation error is what the caller
                // receives.
                CoreLogger.w("mPayment", "自助在线支付创建失败后的本地清理异常 orderId=$orderId error=${cleanupError.message.orEmpty()}")
            }
            throw throwable
        }
        try {
            // Decides whether the remote reply is usable. Example: a CDCP_V1 reply with id 12,
            // transactionId "T1" and no QR code is complete, while a QRIS_V1 reply with the same
            // fields is not, because it also needs a non-blank qrCode.
            val complete = when (paymentCode) {
                PaymentChannelCode.QRIS_V1 -> remotePayment.id != null &&
                    !remotePayment.transactionId.isNullOrBlank() &&
                    !remotePayment.qrCode.isNullOrBlank()

                PaymentChannelCode.CDCP_V1 -> remotePayment.id != null &&
                    !remotePayment.transactionId.isNullOrBlank()

                else -> false
            }
            if (!complete) {
                error("支付信息不完整，请重新发起支付")
            }
            val session = SelfQrisPaymentSession(
                methodId = methodId,
                remotePayment = remotePayment,
                channelSnapshot = channelSnapshot,
                channelCode = paymentCode,
            )
            // The pending session is written on IO with the amount, method and channel snapshot,
            // so loadPendingQrisPayment can rebuild the session later.
            withContext(Dispatchers.IO) {
                saveQrisPendingSession(
                    remotePayment = remotePayment,
                    orderId = orderId,
                    methodId = methodId,
                    amount = amount,
                    settlePaymentAsPaid = isLastPayment,
                    paymentChannel = channelSnapshot,
                )
            }
            return session
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            // Every failure after remote creation is rethrown as
            // RemotePaymentCreatedLocalStateException carrying orderId and paymentId, so the
            // caller knows a remote payment exists. An exception that is already of that type
            // passes through unwrapped.
            if (throwable is RemotePaymentCreatedLocalStateException) {
                throw throwable
            }
            throw RemotePaymentCreatedLocalStateException(
                orderId = orderId,
                paymentId = remotePayment.id,
                cause = throwable
            )
        }
    }

    /**
     * Inside the per-order gate, this checks the session's identity against the current shop and
     * requires a non-blank trimmed transaction id. It then asks the backend for the scan payment
     * status before publishing completion. The status call's return value is not read; only an
     * exception stops the completion.
     */
    suspend fun confirmQrisPayment(
        orderId: Long,
        amount: BigDecimal,
        session: SelfQrisPaymentSession,
    ) {
        awaitStorageReady()
        withQrisCompletion(orderId) { shopToken ->
            requireSelfQrisPaymentIdentity(
                orderId = orderId,
                session = session,
                expectedShopId = shopToken.shopId,
            )
            val transactionId = session.remotePayment.transactionId?.trim().orEmpty()
            if (transactionId.isBlank()) {
                error("支付信息不完整，请重新发起支付")
            }
            // The id cannot be null here, because requireSelfQrisPaymentIdentity has already
            // rejected a missing or non-positive id. A snapshot without a channel code sends an
            // empty string.
            PaymentRemoteRepository.checkScanPaymentStatus(
                paymentId = requireNotNull(session.remotePayment.id),
                invoiceNum = transactionId,
                channelCode = session.channelSnapshot.transactionChannelCode.orEmpty(),
            )
            completeVerifiedQrisPayment(
                orderId = orderId,
                amount = amount,
                session = session,
                shopToken = shopToken,
            )
        }
    }

    /**
     * Returns null when the backend reports the payment as already paid, after completing it
     * locally. Otherwise it returns a session built from the refreshed one. The local pending
     * session must exist, come from the SELF source, and carry the same remote payment id as the
     * caller's session.
     */
    suspend fun refreshExpiredQrisPayment(
        orderId: Long,
        amount: BigDecimal,
        session: SelfQrisPaymentSession,
    ): SelfQrisPaymentSession? {
        awaitStorageReady()
        return withQrisCompletion(orderId) { shopToken ->
            requireSelfQrisPaymentIdentity(
                orderId = orderId,
                session = session,
                expectedShopId = shopToken.shopId,
            )
            val localSession = withContext(Dispatchers.IO) {
                loadActiveSession(shopToken, orderId)
            } ?: error("支付信息不完整，请重新发起支付")
            require(
                localSession.source == QrisSessionSource.SELF &&
                    localSession.remotePayment.id == session.remotePayment.id
            ) {
                "QRIS 本地未决会话与当前支付不匹配"
            }
            // The channel code comes from the locally stored snapshot, not from the caller's
            // session object.
            val paymentCode = PaymentChannelCode.fromValue(localSession.channelSnapshot.transactionChannelCode)
                ?: error("支付会话渠道无效")
            when (val result = QrisPaymentRefreshCoordinator.refresh(localSession)) {
                is QrisPaymentRefreshResult.AlreadyPaid -> {
                    // An already-paid result goes through the same completion as a confirmed
                    // payment, using the paid session's method, remote payment and snapshot.
                    completeVerifiedQrisPayment(
                        orderId = orderId,
                        amount = amount,
                        session = SelfQrisPaymentSession(
                            methodId = result.paidSession.methodId,
                            remotePayment = result.paidSession.remotePayment,
                            channelSnapshot = result.paidSession.channelSnapshot,
                            channelCode = paymentCode,
                        ),
                        shopToken = shopToken,
                    )
                    null
                }

                is QrisPaymentRefreshResult.Refreshed -> {
                    // Re-checks the scope before handing back a new QR session, so a refreshed
                    // session is never returned after the shop changed during the refresh.
                    ShopDataScope.requireUnchanged(shopToken)
                    SelfQrisPaymentSession(
                        methodId = result.activeSession.methodId,
                        remotePayment = result.activeSession.remotePayment,
                        channelSnapshot = result.activeSession.channelSnapshot,
                        channelCode = paymentCode,
                    )
                }
            }
        }
    }

    /**
     * Runs the cancellation overload inside the per-order gate with the captured token and returns
     * its Boolean. A null session is passed through as is.
     */
    suspend fun cancelQrisPayment(
        orderId: Long,
        amount: BigDecimal,
        session: SelfQrisPaymentSession?
    ): Boolean {
        awaitStorageReady()
        return withQrisCompletion(orderId) { shopToken ->
            cancelQrisPayment(
                sessionOrNull = session,
                orderId = orderId,
                amount = amount,
                token = shopToken,
            )
        }
    }

    /**
     * Rebuilds the on-screen session from local storage. It returns null when nothing is pending
     * or when the pending session came from a source other than SELF.
     */
    suspend fun loadPendingQrisPayment(orderId: Long): SelfQrisPaymentSession? {
        awaitStorageReady()
        val localSession = withContext(Dispatchers.IO) {
            loadPendingQrisSession(orderId)
        }
        if (
            localSession == null ||
            localSession.source != QrisSessionSource.SELF
        ) {
            return null
        }
        // The lease is ensured before the channel code is validated, so a session with an unknown
        // channel still goes through this call before the error is thrown.
        OrderUtil.ensurePaymentSessionLease(orderId)
        val paymentCode = PaymentChannelCode.fromValue(localSession.channelSnapshot.transactionChannelCode)
            ?: error("支付会话渠道无效")
        return SelfQrisPaymentSession(
            methodId = localSession.methodId,
            remotePayment = localSession.remotePayment,
            channelSnapshot = localSession.channelSnapshot,
            channelCode = paymentCode,
        )
    }

    /**
     * Used for a session recovered from local storage. Before publishing completion, the persisted
     * session must match source, shop, order and remote payment id. The local payment row with
     * that id must also belong to this order and shop and be PAID. Example: the row exists but has
     * payStatus UNPAID, so check fails and nothing is published.
     */
    suspend fun finalizeRecoveredQrisPayment(
        orderId: Long,
        amount: BigDecimal,
        session: SelfQrisPaymentSession,
    ) {
        awaitStorageReady()
        withQrisCompletion(orderId) { shopToken ->
            val remotePaymentId = requireSelfQrisPaymentIdentity(
                orderId = orderId,
                session = session,
                expectedShopId = shopToken.shopId,
            )
            val localSession = withContext(Dispatchers.IO) {
                loadPersistedQrisSession(shopToken.shopId, orderId)
            }
            require(
                localSession != null &&
                    localSession.source == QrisSessionSource.SELF &&
                    localSession.shopId == shopToken.shopId &&
                    localSession.orderId == orderId &&
                    localSession.remotePayment.id == remotePaymentId
            ) {
                "QRIS 恢复会话与目标支付不匹配"
            }
            val payment = withContext(Dispatchers.IO) {
                // 发布前按 paymentId 读取支付记录，再校验店铺、订单和支付状态。
                ShopDataScope.requireUnchanged(shopToken)
                // The local payment row is looked up by the remote payment id validated above, and
                // the scope check runs on the IO thread just before the read.
                database.orderPaymentDao().getById(remotePaymentId)
            }
            check(
                payment != null &&
                    payment.orderId == orderId &&
                    payment.deptId == shopToken.shopId &&
                    PayStatus.fromValue(payment.payStatus) == PayStatus.PAID
            ) {
                "QRIS 恢复支付记录校验失败 paymentId=$remotePaymentId"
            }
            completeVerifiedQrisPayment(orderId, amount, session, shopToken)
        }
    }

    /**
     * Never fails on the two local reads. A failed session load counts as no session, and a failed
     * settlement lookup counts as false, so a remotely confirmed payment is still published.
     * Callers are expected to hold the per-order gate and pass its token.
     */
    internal suspend fun completeVerifiedQrisPayment(
        orderId: Long,
        amount: BigDecimal,
        session: SelfQrisPaymentSession,
        shopToken: ShopDataScopeToken,
    ) {
        // 远端支付已确认；这里写入本地投影。
        val persistedSession = try {
            withContext(Dispatchers.IO) {
                loadPersistedQrisSession(shopToken.shopId, orderId)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            null
        }
        // The persisted session is reused only when all four fields match. It then keeps its own
        // amount, change, desk and finalizeSettlement; otherwise a fallback session is built.
        val existingSession = persistedSession?.takeIf {
            it.source == QrisSessionSource.SELF &&
                it.shopId == shopToken.shopId &&
                it.orderId == orderId &&
                it.remotePayment.id == session.remotePayment.id
        }
        // Only the fallback session uses this value. Example: when fallbackFinalizeSettlement
        // returns null, or throws anything but cancellation, the fallback is built with
        // finalizeSettlement false.
        val finalizeSettlement = try {
            withContext(Dispatchers.IO) {
                fallbackFinalizeSettlement(orderId) ?: false
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            false
        }
        // A fallback session has no change and no desk and is stamped with the current time. The
        // copy always sets the remote payment's orderId to this order and its status to PAID.
        val projectionSession = (existingSession ?: QrisPendingSession(
            shopId = shopToken.shopId,
            orderId = orderId,
            methodId = session.methodId,
            amount = amount,
            changeAmount = BigDecimal.ZERO,
            deskId = null,
            source = QrisSessionSource.SELF,
            finalizeSettlement = finalizeSettlement,
            channelSnapshot = session.channelSnapshot,
            remotePayment = session.remotePayment,
            createdAtMillis = System.currentTimeMillis(),
        )).copy(
            remotePayment = session.remotePayment.copy(
                orderId = orderId,
                payStatus = PayStatus.PAID,
            ),
        )
        // Hands the PAID projection to the coordinator, which publishes it and queues the scan
        // payment.
        RemoteConfirmedPaymentProjectionCoordinator.publishAndEnqueueScanPayment(projectionSession)
    }

    /**
     * Returns without effect for a non-positive id, a missing order, or an order already closed
     * without settlement. Otherwise it cancels only when the payment summary allows no refund, and
     * throws when cancellation fails.
     */
    suspend fun cancelSelfOrder(orderId: Long, reason: String?) {
        awaitStorageReady()
        if (orderId <= 0L) return
        val order = OrderUtil.loadOrderById(orderId) ?: return
        if (SelfPaymentLifecyclePolicy.isClosedWithoutSettlement(
                OrderLifecycleStatus.fromStorageValue(order.orderStatus)
            )
        ) {
            return
        }
        val paymentSummary = withContext(Dispatchers.IO) {
            val payments = database.orderPaymentDao().getByOrderId(orderId)
            // The base amount for the summary is the first non-null of payAmount, settleAmount and
            // totalAmount, or zero. Example: payAmount null and settleAmount 50 gives 50, even if
            // totalAmount is 60.
            val totalAmount = order.payAmount
                ?: order.settleAmount
                ?: order.totalAmount
                ?: BigDecimal.ZERO
            OrderPaymentSummaryPolicy.summarize(payments, totalAmount)
        }
        // Cancellation goes ahead only if the payment summary allows it without a refund;
        // otherwise the customer is sent to the counter. The policy check has already passed, so
        // the order is cancelled as it stands, without guest or kitchen tickets.
        if (!SelfPaymentLifecyclePolicy.canCancelWithoutRefund(paymentSummary)) {
            // The message is the localized text asking the customer to cancel at the counter, so
            // the screen can show it directly.
            error(context.getString(CoreR.string.core_order_paid_cancel_at_counter))
        }
        val cancelled = OrderUtil.cancelOrder(
            orderId = orderId,
            reason = reason,
            printGuestTicket = false,
            printKitchenTicket = false
        )
        if (!cancelled) {
            error("订单取消失败")
        }
    }

    /**
     * Checks the caller's token before switching threads and passes the captured database
     * instance. It does not wait for storage initialization, so callers must already hold a valid
     * token.
     */
    suspend fun isOrderExitConfirmed(orderId: Long, token: ShopDataScopeToken): Boolean {
        ShopDataScope.requireUnchanged(token)
        val database = database
        return withContext(Dispatchers.IO) {
            isOrderExitConfirmed(
                shopToken = token,
                originalDatabase = database,
                orderId = orderId
            )
        }
    }

    /**
     * Settles an order that needs no further payment. It returns quietly for a non-positive id or
     * when shouldAutoSettle is false, and throws only when the order is missing for this shop or
     * settlement reports failure.
     */
    suspend fun completeZeroAmountOrder(orderId: Long) {
        awaitStorageReady()
        if (orderId <= 0L) return
        val shopToken = ShopDataScope.captureToken()
        val database = database
        val order = withContext(Dispatchers.IO) {
            loadZeroAmountOrder(
                shopToken = shopToken,
                orderId = orderId,
                database = database
            )
        } ?: error("订单不存在")
        // shouldAutoSettle also throws if the order's deptId differs from the current shop.
        if (!order.shouldAutoSettle()) {
            return
        }
        // A self order has no table to clear.
        val success = OrderUtil.completeOrderSettlement(
            paymentDatabase = database,
            orderId = orderId,
            requireTableClear = false,
            expectedShopToken = shopToken,
        )
        if (!success) {
            error("零元订单结算失败")
        }
    }

    /**
     * The order of [shopToken]'s shop, or null when it is missing; a shop switch before or after
     * the read throws instead of answering for another shop.
     */
    private fun loadZeroAmountOrder(
        shopToken: ShopDataScopeToken,
        orderId: Long,
        database: CoreRoomDatabase
    ): OrderInfoEntity? {
        ShopDataScope.requireUnchanged(shopToken)
        val order = database.orderInfoDao().getByIdForShop(orderId, shopToken.shopId)
        ShopDataScope.requireUnchanged(shopToken)
        return order
    }

    /**
     * Tries a keyword lookup first and returns its member immediately. Only then does it try the
     * member as a dynamic code. Each failure is held in a Result, so a throwing keyword lookup
     * still lets the dynamic-code lookup run.
     */
    suspend fun queryMember(input: String, amount: BigDecimal): SelfMemberPaymentUiState {
        return queryMemberInternal(input, amount) { normalizedInput ->
            val keywordResult = try {
                Result.success(MemberRemoteRepository.fetchMemberByKeyword(normalizedInput))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (throwable: Throwable) {
                Result.failure(throwable)
            }
            // The labelled return leaves the lookup lambda with the keyword match, skipping the
            // dynamic-code request.
            keywordResult.getOrNull()?.let { return@queryMemberInternal it }
            val dynamicCodeResult = try {
                Result.success(MemberRemoteRepository.fetchMemberByDynamicCode(normalizedInput))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (throwable: Throwable) {
                Result.failure(throwable)
            }
            dynamicCodeResult.getOrNull() ?: run {
                // 两种查询都没有结果时，先抛出动态码查询的失败，再抛出关键字查询的失败。
                dynamicCodeResult.exceptionOrNull()?.let { throw it }
                keywordResult.exceptionOrNull()?.let { throw it }
                // When neither lookup finds a member and neither throws, the lookup yields null
                // and the shared builder handles a missing member.
                null
            }
        }
    }

    /**
     * Uses only the dynamic-code lookup. Its exceptions are not caught here and reach the shared
     * builder unchanged.
     */
    suspend fun queryMemberByDynamicCode(input: String, amount: BigDecimal): SelfMemberPaymentUiState {
        return queryMemberInternal(input, amount) { normalizedInput ->
            MemberRemoteRepository.fetchMemberByDynamicCode(normalizedInput)
        }
    }

    private suspend fun queryMemberInternal(
        input: String,
        amount: BigDecimal,
        lookupMember: suspend (String) -> MemUserEntity?
    ): SelfMemberPaymentUiState {
        // Moves to IO and passes the lookup, together with this repository, to the overload that
        // takes value, payableAmount and repository.
        return withContext(Dispatchers.IO) {
            queryMemberInternal(
                value = input,
                payableAmount = amount,
                repository = this@SelfPaymentRepository,
                lookupMember = lookupMember
            )
        }
    }

    /**
     * Charges a member balance in one step, with no pending session. The order is checked for the
     * amount, and the method's channel must be MEMBER_PAY. The order is then marked as processing
     * and the remote payment is created. Finally, the payment is published with finalizeSettlement
     * set to whether this was the last payment.
     */
    suspend fun payByMember(
        orderId: Long,
        amount: BigDecimal,
        methodId: Long,
        memberId: Long,
        memberName: String
    ) {
        CoreLogger.i("mPayment", "自助会员支付进入仓库 orderId=$orderId methodId=$methodId memberId=$memberId amount=$amount")
        awaitStorageReady()
        val shopToken = ShopDataScope.captureToken()
        val order = requireOrderCanPay(orderId, amount)
        val isLastPayment = order.shouldAutoSettle()
        // The scope is re-checked after each suspending read, so a shop switch aborts the call
        // before the order is marked as processing.
        ShopDataScope.requireUnchanged(shopToken)
        val paymentContext = loadPaymentContext(methodId)
        val channelCode = PaymentChannelCode.fromValue(paymentContext.payChannel?.code)
        // 提交前校验支付通道必须是会员支付通道。
        check(channelCode == PaymentChannelCode.MEMBER_PAY) {
            "支付方式不是会员支付通道"
        }
        ShopDataScope.requireUnchanged(shopToken)
        val paymentHandle = OrderUtil.markPaymentProcessing(
            orderId = orderId,
            requestedAmount = amount,
            amountMode = OrderPaymentRequestAmountMode.WITHIN_REMAINING,
        )
        CoreLogger.i(
            "mPayment",
            "自助会员支付已取得订单支付权，准备调用 createPayRecord orderId=$orderId methodId=$methodId memberId=$memberId"
        )
        val remotePayment = try {
            // Unlike QRIS creation, no fallback status is given. A successful return is copied as
            // PAID, because the member charge is treated as done once the call returns.
            PaymentRemoteRepository.createCommonPayment(
                orderId = orderId,
                amount = amount,
                paymentMethod = paymentContext.method,
                payChannel = paymentContext.payChannel,
                vipMemId = memberId,
                source = PaymentRequestSource.SELF,
                createBy = memberName,
            ).copy(payStatus = PayStatus.PAID)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            // Same rule as for QRIS: an uncertain result keeps the processing mark, and only a
            // definite failure releases it.
            if (throwable.requiresPaymentResultConfirmation()) {
                // 支付结果不确定时保留本地会话。
                throw throwable
            }
            try {
                withContext(Dispatchers.IO) {
                    // 终态失败后释放本机支付会话。
                    OrderUtil.resetPaymentProcessing(paymentHandle)
                }
            } catch (cleanupError: Throwable) {
                if (cleanupError is CancellationException) {
                    throw cleanupError
                }
                CoreLogger.w("mPayment", "自助会员支付失败后的本地会话释放异常 orderId=$orderId error=${cleanupError.message.orEmpty()}")
            }
            throw throwable
        }
        CoreLogger.i("mPayment", "自助会员支付后台扣款成功 orderId=$orderId paymentId=${remotePayment.id} memberId=$memberId")
        // The payment is applied to the local order only when it is the last one. A self order
        // has no desk and a member payment gives no change.
        val publishResults = RemoteConfirmedPaymentProjectionCoordinator.publishAndEnqueueOrderPayment(
            orderId = orderId,
            deskId = null,
            paymentMethod = paymentContext.method,
            payChannelMap = paymentContext.payChannelMap,
            amount = amount,
            changeAmount = BigDecimal.ZERO,
            paymentSource = PaymentRequestSource.SELF,
            remotePayment = remotePayment,
            finalizeSettlement = isLastPayment
        )
        CoreLogger.i(
            "mPayment",
            "自助会员支付后续操作已入队 orderId=$orderId paymentId=${remotePayment.id} visibleLineCount=${publishResults.size} finalizeSettlement=$isLastPayment"
        )
    }

    /**
     * Completes a payment reported by a push, inside the per-order gate. It does not wait for
     * storage initialization, and the pushed shop and payment ids are checked by the delegate.
     */
    suspend fun finalizePushedQrisPayment(
        orderId: Long,
        amount: BigDecimal,
        session: SelfQrisPaymentSession,
        pushedShopId: Long,
        pushedPaymentId: Long
    ) {
        withQrisCompletion(orderId) { shopToken ->
            finalizePushedQrisPaymentFor(
                token = shopToken,
                pushedShopId = pushedShopId,
                orderId = orderId,
                qrisSession = session,
                pushedPaymentLocalId = pushedPaymentId,
                paidAmount = amount,
            )
        }
    }

    /**
     * Returns the remote payment id, or throws: IllegalArgumentException for a non-positive order
     * id, a shop mismatch or an order mismatch, and IllegalStateException for a missing or
     * non-positive payment id. Example: for order 42 and payment shop 7 with expectedShopId 7, a
     * remote orderId of null or 42 passes and 41 fails.
     */
    internal fun requireSelfQrisPaymentIdentity(
        orderId: Long,
        session: SelfQrisPaymentSession,
        expectedShopId: Long,
    ): Long {
        require(orderId > 0L) { "QRIS 订单编号无效" }
        val payment = session.remotePayment
        val paymentId = payment.id
            ?.takeIf { it > 0L }
            ?: error("QRIS 支付编号无效")
        // 支付所属店铺必须是当前店铺。
        require(payment.shopId == expectedShopId) {
            "QRIS 支付店铺不匹配：expected=$expectedShopId, actual=${payment.shopId}"
        }
        // 远端带回订单编号时，必须与当前订单一致。
        val remoteOrderId = payment.orderId
        require(remoteOrderId == null || remoteOrderId == orderId) {
            "QRIS 支付订单不匹配：expected=$orderId, actual=$remoteOrderId"
        }
        return paymentId
    }

    internal suspend fun requireOrderCanPay(
        orderId: Long,
        requestedAmount: BigDecimal
    ): OrderInfoEntity {
        return withContext(Dispatchers.IO) {
            // The fully qualified name calls the file-level function rather than this member,
            // which would otherwise call itself.
            com.selvero.xyxpos.selforder.data.requireOrderCanPay(
                orderId = orderId,
                repository = this@SelfPaymentRepository,
                requestedAmount = requestedAmount,
            )
        }
    }

    /**
     * Throws when the method id is not among the shop's pay channels. The resolved pay channel is
     * null when the method has no channelId or when that id is not in the map.
     */
    private suspend fun loadPaymentContext(methodId: Long): SelfPaymentContext {
        val config = OrderUtil.loadSettlementConfig()
        // associateBy keeps the last channel when ids repeat.
        val payChannelMap = config.payChannels.associateBy { it.id }
        val method = config.shopPayChannels.firstOrNull { it.id == methodId }
            ?: error("支付方式未配置")
        val payChannel = method.channelId?.let { payChannelMap[it] }
        return SelfPaymentContext(method, payChannel, payChannelMap)
    }

    /**
     * Always lists the counter option first. The member option follows, disabled when no member
     * method is usable, and the QRIS option is added only when a usable QRIS method exists. Both
     * online methods require that the device can attempt backend payments, and each picks the
     * first matching method in list order.
     */
    internal fun buildPayOptions(
        methods: List<ShopPayChannelEntity>,
        payChannelMap: Map<Long, PayChannelEntity>
    ): List<SelfPayOptionUiState> {
        val canAttemptFromCurrentDevice = PaymentBackendCommands.canAttemptFromCurrentDevice()
        val qrisMethod = methods.firstOrNull {
            canAttemptFromCurrentDevice &&
                it.isEnabled(payChannelMap) &&
                PaymentChannelCode.fromValue(it.channelCode(payChannelMap)) == PaymentChannelCode.QRIS_V1
        }
        val memberMethod = methods.firstOrNull {
            canAttemptFromCurrentDevice &&
                it.isEnabled(payChannelMap) &&
                it.channelCode(payChannelMap) == PaymentChannelCode.MEMBER_PAY.value
        }
        return buildList {
            add(
                SelfPayOptionUiState(
                    PAY_OPTION_FRONT,
                    CoreText.resource(R.string.self_pay_at_counter),
                    CoreText.resource(CoreR.string.core_ui_pay_at_counter_with_pickup_number),
                    R.drawable.ic_self_pay_front_card,
                )
            )
            // The subtitle is the member method's non-blank label. A method with a blank label
            // falls back to the generic balance-payment text, and a missing method shows the "not
            // configured" text.
            val memberSubtitle = memberMethod
                ?.let { method -> method.resolvePaymentLabel(method.channelId?.let { payChannelMap[it] }) }
                ?.takeIf { it.isNotBlank() }
                ?.let { CoreText.raw(it) }
                ?: if (memberMethod != null) {
                    CoreText.resource(CoreR.string.core_ui_member_balance_payment)
                } else {
                    CoreText.resource(R.string.self_member_payment_method_is_not_configured)
                }
            add(
                SelfPayOptionUiState(
                    PAY_OPTION_MEMBER,
                    CoreText.resource(CoreR.string.core_ui_member_payment),
                    memberSubtitle,
                    CoreR.drawable.core_member_card,
                    memberMethod != null,
                    memberMethod?.id,
                )
            )
            if (qrisMethod != null) {
                val qrisSubtitle = qrisMethod
                    .resolvePaymentLabel(qrisMethod.channelId?.let { payChannelMap[it] })
                    .takeIf { it.isNotBlank() }
                    ?.let { CoreText.raw(it) }
                    ?: CoreText.resource(CoreR.string.core_ui_qris_online_payment)
                add(
                    SelfPayOptionUiState(
                        PAY_OPTION_QRIS,
                        CoreText.resource(CoreR.string.core_ui_qris_online_payment),
                        qrisSubtitle,
                        R.drawable.ic_self_pay_contactless_card,
                        methodId = qrisMethod.id,
                        channelCode = PaymentChannelCode.QRIS_V1,
                    )
                )
            }
        }
    }

    /**
     * An order without an id is never auto-settled. An order from another shop throws. Otherwise
     * the decision is made on IO with the current token.
     */
    internal suspend fun OrderInfoEntity.shouldAutoSettle(): Boolean {
        val orderId = id ?: return false
        val token = ShopDataScope.captureToken()
        if (deptId != token.shopId) {
            error("支付结算判断订单店铺不匹配 orderId=$orderId deptId=$deptId shopId=${token.shopId}")
        }
        val order = this
        return withContext(Dispatchers.IO) {
            shouldAutoSettle(
                token = token,
                repository = this@SelfPaymentRepository,
                orderId = orderId,
                order = order
            )
        }
    }

    /**
     * Disabled members get the disabled remark before any balance check. Example: balance 30 and
     * amount 45.50 gives the insufficient-balance remark. A null balance gives no remark here and
     * an empty balance text.
     */
    internal fun MemUserEntity.toMemberPaymentUiState(
        input: String,
        amount: BigDecimal,
        balanceAmount: BigDecimal?
    ): SelfMemberPaymentUiState {
        val memberId = id
        val identity = resolveSelfMemberIdentity(
            memberId = memberId,
            memberName = name,
            memberNo = userNo,
            memberMobile = mobile,
            memberEmail = email,
        )
        val remark = when {
            isDisabled -> context.getString(CoreR.string.core_common_disabled)
            balanceAmount != null && balanceAmount < amount ->
                context.getString(R.string.self_insufficient_balance_to_complete_payment)
            else -> null
        }
        return SelfMemberPaymentUiState(
            isDisabled = isDisabled,
            memberInput = input,
            memberName = identity.memberName,
            memberId = memberId,
            memberNo = identity.memberNo,
            memberMobile = identity.memberMobile,
            memberEmail = identity.memberEmail,
            balanceAmount = balanceAmount,
            balanceText = balanceAmount?.toCurrencyText().orEmpty(),
            amountText = amount.toCurrencyText(),
            errorMessage = remark
        )
    }

    /**
     * Builds the member state for an already bound member id. A lookup failure is logged and shown
     * as the request's own failure text, or as a generic query-failed text. A member that is not
     * found gets a state showing the id as input and name.
     */
    internal suspend fun buildBoundMemberPaymentState(
        memberId: Long,
        amount: BigDecimal
    ): SelfMemberPaymentUiState {
        val result = try {
            Result.success(MemberRemoteRepository.fetchMemberById(memberId))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
        result.exceptionOrNull()?.let { error ->
            CoreLogger.e("SelfPayment", "读取绑定会员失败 memberId=$memberId", error)
        }
        val user = result.getOrNull()
        if (user == null) {
            val failure = result.exceptionOrNull()
            val remark = if (failure != null) {
                requestFailureTextOrNull(failure)?.resolve(context)
                    ?: context.getString(R.string.self_member_query_failed)
            } else {
                context.getString(R.string.self_no_member_found)
            }
            return SelfMemberPaymentUiState(
                memberInput = memberId.toString(),
                memberName = memberId.toString(),
                memberId = memberId,
                amountText = amount.toCurrencyText(),
                errorMessage = remark
            )
        }
        // The input shown is the first non-blank of member number, mobile and email, falling back
        // to the id. Example: number blank and mobile present shows the mobile.
        val state = user.toMemberPaymentUiState(
            input = listOf(user.userNo, user.mobile, user.email)
                .firstOrNull { it.isNullOrBlank().not() }
                ?: user.id.toString(),
            amount = amount,
            balanceAmount = user.totalAmount
        )
        // 余额为空时提示余额不可用。
        return if (user.totalAmount == null) {
            state.copy(
                errorMessage = context.getString(CoreBaseR.string.core_action_balance_unavailable)
            )
        } else {
            state
        }
    }

    /**
     * Passes the resolved pay channel, or null when it cannot be resolved, to isAvailablePayment.
     */
    private fun ShopPayChannelEntity.isEnabled(payChannelMap: Map<Long, PayChannelEntity>): Boolean {
        return isAvailablePayment(channelId?.let { payChannelMap[it] })
    }

    /**
     * Only SYS-type methods have a code. Others return an empty string, which matches no channel.
     * Example: " abc " becomes "ABC".
     */
    private fun ShopPayChannelEntity.channelCode(payChannelMap: Map<Long, PayChannelEntity>): String {
        if (ShopPayChannelType.fromValue(type) != ShopPayChannelType.SYS) {
            return ""
        }
        val code = channelId?.let { payChannelMap[it] }?.code
        return code.orEmpty().trim().uppercase(Locale.ROOT)
    }

    /**
     * A SYS method with a named channel shows the channel name. Otherwise it shows the method's
     * own non-blank name, or an empty string, which callers replace with default text.
     */
    private fun ShopPayChannelEntity.resolvePaymentLabel(payChannel: PayChannelEntity?): String {
        if (ShopPayChannelType.fromValue(type) == ShopPayChannelType.SYS && !payChannel?.name.isNullOrBlank()) {
            return payChannel?.name ?: ""
        }
        if (!name.isNullOrBlank()) {
            return name ?: ""
        }
        return ""
    }

    /**
     * The PAY_OPTION keys are the option ids buildPayOptions assigns, and the screen compares
     * selections against them.
     */
    companion object {
        const val PAY_OPTION_FRONT = "front"
        const val PAY_OPTION_MEMBER = "member"
        const val PAY_OPTION_QRIS = "qris"
        internal val PAYMENT_AMOUNT_EPSILON = BigDecimal("0.005")
    }
}
