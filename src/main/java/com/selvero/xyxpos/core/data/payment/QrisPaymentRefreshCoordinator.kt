/*
 * Replaces the QR payment of a pending QRIS order by cancelling the old remote payment and
 * creating a new one. refresh checks the caller's session, then passes closures for reading,
 * cancelling, preparing, creating and saving to resolveReplacement. resolveReplacement runs them
 * under a gate keyed by shopId and orderId, so refreshes of the same order never overlap. Under
 * the gate the stored session is reread before any side effect. A created payment is validated and
 * persisted, and any failure after creation is raised as a remote-created, local-unknown
 * exception.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import com.selvero.xyxpos.core.util.OrderUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** QRIS 换码用例；串行锁保护 read→cancel→createReplacement→persist 临界区。 */
object QrisPaymentRefreshCoordinator {

    // 锁粒度精确到 shopId+orderId：同一单的换码必须串行，
    // 不同订单仍可并发处理。
    private val refreshGate = KeyedSuspendOperationGate<Pair<Long, Long>>()

    /** 同一作用域内串行重新读取并决定是否真正换码；读取失败不能回落到旧远端标识创建替代付款。 */
    suspend fun refresh(
        existingSession: QrisPendingSession,
    ): QrisPaymentRefreshResult {
        // The snapshot's method must equal the session's methodId. Otherwise refresh throws
        // IllegalArgumentException before anything is read or cancelled.
        require(existingSession.channelSnapshot.paymentMethodId == existingSession.methodId) {
            "QRIS_REFRESH_PAYMENT_METHOD_MISMATCH"
        }
        // A null channel code becomes an empty string after orEmpty and trim. The check below then
        // rejects it unless fromValue maps it into SCAN_PAYMENT_CHANNELS.
        val channelCode = existingSession.channelSnapshot.transactionChannelCode.orEmpty().trim()
        require(PaymentChannelCode.fromValue(channelCode) in SCAN_PAYMENT_CHANNELS) { "QRIS_REFRESH_CHANNEL_INVALID" }
        // Ids of null, 0 or below are treated as missing, so cancelPrevious always receives a
        // positive id.
        val previousPaymentId = existingSession.remotePayment.id
            ?.takeIf { it > 0L }
            ?: throw QrisPaymentReplacementInvalidException(
                existingSession.remotePayment,
                "PREVIOUS_PAYMENT_ID_MISSING",
            )
        // A transaction id of only whitespace counts as missing. The trimmed value is what gets
        // sent as invoiceNum.
        val previousTransactionId = existingSession.remotePayment.transactionId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: throw QrisPaymentReplacementInvalidException(
                existingSession.remotePayment,
                "PREVIOUS_TRANSACTION_ID_MISSING",
            )
        return resolveReplacement(
            existingSession = existingSession,
            loadCurrentSession = {
                // 串行内部必须读取最新会话，禁止信任调用方观察到的旧快照；
                // 读取异常必须 fail-closed 上抛，不能回落旧会话继续创建替代付款。
                withContext(Dispatchers.IO) {
                    // The read runs on Dispatchers.IO, while the gate itself is acquired on the
                    // caller's dispatcher.
                    try {
                        QrisPendingSessionStore.load(
                            shopId = existingSession.shopId,
                            orderId = existingSession.orderId,
                        )
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown without logging, so a cancelled refresh does
                        // not show up as a read failure.
                        throw e
                    } catch (e: Exception) {
                        CoreLogger.e(
                            tag = "mPayment",
                            message = "换码读取当前会话失败 shopId=${existingSession.shopId} " +
                                "orderId=${existingSession.orderId} paymentId=$previousPaymentId",
                            throwable = e,
                        )
                        // After logging, the same exception is rethrown, and resolveReplacement
                        // captures it as Result.failure.
                        throw e
                    }
                }
            },
            cancelPrevious = {
                PaymentRemoteRepository.cancelPendingScanPayment(
                    paymentId = previousPaymentId,
                    invoiceNum = previousTransactionId,
                    channelCode = channelCode,
                    expectedShopId = existingSession.shopId,
                )
            },
            prepareReplacement = { OrderUtil.ensurePaymentSessionLease(existingSession.orderId) },
            createReplacement = {
                PaymentRemoteRepository.createCommonPayment(
                    orderId = existingSession.orderId,
                    amount = existingSession.amount,
                    paymentMethod = null,
                    payChannel = null,
                    source = existingSession.source.toPaymentRequestSource(),
                    fallbackPayStatus = PayStatus.UNPAID,
                    purpose = PaymentCreationPurpose.QRIS_REPLACEMENT,
                    replacesPaymentId = previousPaymentId,
                    paymentChannelSnapshot = existingSession.channelSnapshot,
                    createBy = existingSession.remotePayment.createBy,
                )
            },
            persistReplacement = ::saveSession,
        )
    }

    /**
     * Internal so the sequence can be driven with substitute closures. Each closure is invoked at
     * most once per call, in this order: load, cancel, prepare, create, persist. The sequence
     * stops early on a match, an already-paid result or a failure.
     */
    internal suspend fun resolveReplacement(
        existingSession: QrisPendingSession,
        loadCurrentSession: suspend () -> QrisPendingSession?,
        cancelPrevious: suspend () -> ScanPaymentCancelResult,
        prepareReplacement: suspend () -> Unit,
        createReplacement: suspend () -> RemotePaymentResult,
        persistReplacement: suspend (QrisPendingSession) -> Unit,
    ): QrisPaymentRefreshResult {
        // The Pair key means order 7 in shop 1 and order 7 in shop 2 lock independently.
        val gateKey = existingSession.shopId to existingSession.orderId
        return refreshGate.runExclusive(gateKey) {
            // 最多只调用一次取消与一次替代创建；不要围绕锁添加自动重试，
            // 否则会在用户主动点击“换码”之外制造额外副作用。
            val currentSession = try {
                // A read failure is held rather than thrown. cancelPrevious still runs, and the
                // failure only surfaces at getOrThrow after the cancel.
                Result.success(loadCurrentSession())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Example: when the store returns null, or the stored amount or channel snapshot
            // differs, currentMatches is false. The early exits are skipped, and after a
            // successful cancel the require below fails.
            val currentMatches = currentSession.getOrNull()?.let { current ->
                current.shopId == existingSession.shopId &&
                    current.orderId == existingSession.orderId &&
                    current.methodId == existingSession.methodId &&
                    current.source == existingSession.source &&
                    current.amount.compareTo(existingSession.amount) == 0 &&
                    current.channelSnapshot == existingSession.channelSnapshot &&
                    current.hasUsableRemotePayment()
            } == true
            val current = currentSession.getOrNull()
            if (current != null && currentMatches) {
                // 当前已付是财务终态，绝不被“换码”覆盖。
                if (current.remotePayment.payStatus == PayStatus.PAID) {
                    return@runExclusive QrisPaymentRefreshResult.AlreadyPaid(current)
                }
                // 另一路径已替当前订单换好码时，只同步最新会话，不再创建替代付款。
                if (current.remotePayment.id != existingSession.remotePayment.id) {
                    return@runExclusive QrisPaymentRefreshResult.Refreshed(current)
                }
            }
            when (cancelPrevious()) {
                ScanPaymentCancelResult.CANCELED,
                ScanPaymentCancelResult.EXPIRED -> {
                    // 读取失败 fail-closed：上抛读取异常，绝不创建替代付款。
                    currentSession.getOrThrow()
                    require(currentMatches) { "QRIS_REFRESH_ACTIVE_SESSION_MISMATCH" }
                    // prepareReplacement is called only when the old payment was cancelled or
                    // expired and the reread session matched.
                    prepareReplacement()
                }
                // The remote says the old payment is paid, so the caller's snapshot is returned as
                // AlreadyPaid with no replacement.
                ScanPaymentCancelResult.ALREADY_PAID -> return@runExclusive QrisPaymentRefreshResult.AlreadyPaid(existingSession)
            }

            // A failure inside createReplacement propagates unwrapped, because the try below
            // starts only after creation returns.
            val createdRemotePayment = createReplacement()
            // From here on, the remote payment exists. Validation or persistence errors are
            // wrapped with its id, so the caller knows a payment was created.
            val replacementSession = try {
                val replacementRemotePayment = createdRemotePayment.requireValidReplacementOf(existingSession)
                val session = existingSession.copy(
                    remotePayment = replacementRemotePayment,
                    createdAtMillis = System.currentTimeMillis(),
                )
                persistReplacement(session)
                session
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // 替代付款已在远端创建，校验或本地保存失败都按“远端已创建、本地状态未知”上抛。
                throw RemotePaymentCreatedLocalStateException(
                    orderId = existingSession.orderId,
                    paymentId = createdRemotePayment.id,
                    cause = cause,
                )
            }
            QrisPaymentRefreshResult.Refreshed(replacementSession)
        }
    }

    /**
     * Returns a copy carrying the trimmed transaction id and QR text. It throws
     * QrisPaymentReplacementInvalidException with a reason code at the first failed check.
     */
    private fun RemotePaymentResult.requireValidReplacementOf(
        previousSession: QrisPendingSession,
    ): RemotePaymentResult {
        val paymentId = id?.takeIf { it > 0L }
            ?: throw QrisPaymentReplacementInvalidException(this, "PAYMENT_ID_MISSING")
        val replacementTransactionId = transactionId?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw QrisPaymentReplacementInvalidException(this, "TRANSACTION_ID_MISSING")
        val qrCodeText = qrCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw QrisPaymentReplacementInvalidException(this, "QR_CODE_MISSING")
        // The response must belong to the same shop and order as the session being replaced.
        if (shopId != previousSession.shopId) {
            throw QrisPaymentReplacementInvalidException(this, "SHOP_ID_MISMATCH")
        }
        if (orderId != previousSession.orderId) {
            throw QrisPaymentReplacementInvalidException(this, "ORDER_ID_MISMATCH")
        }
        // Returning the previous id or transaction id means nothing was replaced, so both are
        // rejected. The transaction ids are compared after trimming.
        if (paymentId == previousSession.remotePayment.id) {
            throw QrisPaymentReplacementInvalidException(this, "PAYMENT_ID_NOT_REPLACED")
        }
        if (replacementTransactionId == previousSession.remotePayment.transactionId?.trim()) {
            throw QrisPaymentReplacementInvalidException(this, "TRANSACTION_ID_NOT_REPLACED")
        }
        // 换码必须拿到新的扫码凭证；旧 QR 已被明确取消/过期，继续展示会造成误扫。
        return copy(
            id = paymentId,
            qrCode = qrCodeText,
            transactionId = replacementTransactionId,
        )
    }

    /**
     * Only QRIS_V1 passes the channel check in refresh; any other code is rejected.
     */
    private val SCAN_PAYMENT_CHANNELS = setOf(
        PaymentChannelCode.QRIS_V1,
    )

    /** 在 IO 线程落盘。 */
    private suspend fun saveSession(session: QrisPendingSession) {
        // Store writes run on Dispatchers.IO, and the caller suspends until the save completes.
        withContext(Dispatchers.IO) {
            QrisPendingSessionStore.save(session)
        }
    }

    /**
     * Each session source maps to the request source of the same name, which createReplacement
     * sends.
     */
    private fun QrisSessionSource.toPaymentRequestSource(): PaymentRequestSource = when (this) {
        QrisSessionSource.POS -> PaymentRequestSource.POS
        QrisSessionSource.SELF -> PaymentRequestSource.SELF
    }
}
