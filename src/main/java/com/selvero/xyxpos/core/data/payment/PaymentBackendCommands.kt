/*
 * Carries payment commands to the order-authority side and runs them there, using JSON objects as
 * the message format. On the sending side, send copies the request, captures a failure-recovery
 * hook, and runs the injectable submit transport on the IO dispatcher. It checks the caller's job
 * and the shop scope token both before and after the call. On the executing side, execute requires
 * local order-mutation authority and then picks a handler by the "operation" field, using payment
 * stores, repositories and the creation-intent coordinator. submit is shared mutable state that
 * must be assigned before send is used. The encode and decode helpers fix the JSON keys that both
 * sides read.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.member.MemberRechargeLocalRepository
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderOperationFailureRecovery
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.network.CoreRequestBudget
import com.selvero.xyxpos.core.network.isBackendTransportFailure
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.ui.text.CoreText
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PaymentBackendCommands {
    /**
     * Transport hook used by send. While it is null, every send throws
     * IllegalArgumentException("MASTER_UNAVAILABLE") inside its try block, so failure recovery
     * still runs for non-recharge requests.
     */
    var submit: (
        suspend (CoreRoomDatabase, JSONObject, ShopDataScopeToken) -> JSONObject
    )? = null
    /**
     * Returns true when the host provider is missing or does not report true, without checking
     * connectivity at all. For example, a null provider gives `null != true`, which is true. Only
     * a device that reports itself as host has to pass canAttemptBackend.
     */
    fun canAttemptFromCurrentDevice(): Boolean =
        OrderSyncBridge.isHostProvider?.invoke() != true ||
            CoreOnlineCapability.canAttemptBackend()
    fun canReleaseFailedCreation(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
        failure: Throwable,
    ): Boolean {
        // Throws when the shop scope has changed since the token was issued, before either release
        // condition is evaluated.
        ShopDataScope.requireUnchanged(token)
        // A failure that still needs its payment result confirmed must keep the creation blocked,
        // so release is refused at once.
        if (failure.requiresPaymentResultConfirmation()) return false
        // Release is allowed only when no recoverable creation intent remains for this shop and
        // order.
        return !PaymentCreationIntentCoordinator.hasCreationToRecover(
            token.shopId,
            orderId,
            token,
            database,
        )
    }
    suspend fun recordPaidPush(
        orderId: Long,
        paymentId: Long,
        transactionId: String,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): Unit = withContext(Dispatchers.IO) {
        // The IO switch keeps the receipt store's database write off the caller's dispatcher.
        // database defaults to the shared CoreDatabaseManager instance.
        MasterPaymentReceiptStore.recordPaidPush(
            orderId = orderId,
            paymentId = paymentId,
            transactionId = transactionId,
            token = token,
            database = database,
        )
    }
    suspend fun send(
        database: CoreRoomDatabase,
        input: JSONObject,
        token: ShopDataScopeToken,
    ): JSONObject = CoreAppUpdateBusinessWork.trackSuspending(
        "payment-command shop=${token.shopId} request=$input",
    ) {
        // The work is tracked under a label made of the shop id and the full request JSON.
        sendWithOriginalSource(database, input, token)
    }
    private suspend fun sendWithOriginalSource(
        database: CoreRoomDatabase,
        input: JSONObject,
        token: ShopDataScopeToken,
    ): JSONObject {
        // Round-tripping through a string gives submit its own object, so later edits to the
        // caller's input cannot reach the request being sent.
        val request = JSONObject(input.toString())
        // Keeps the caller's context so that its job can be checked by name after the switch to
        // Dispatchers.IO.
        val caller = coroutineContext
        // The recovery hook is captured before any remote work. optLong yields 0 when "orderId" is
        // missing, and a paymentId of 0 or less becomes null. The operation label is prefixed, so
        // CREATE is recorded as "PAYMENT_CREATE".
        val recoverFailure = OrderOperationFailureRecovery.capture(
            database,
            request.optLong("orderId"),
            token,
            "PAYMENT_${request.optString("operation")}",
            request.optLong("paymentId").takeIf { it > 0L },
        )
        return withContext(Dispatchers.IO) {
            // Stops before anything is sent if the caller was cancelled or the shop changed while
            // this coroutine was switching dispatchers.
            caller.ensureActive()
            ShopDataScope.requireUnchanged(token)
            try {
                val response = submit?.invoke(database, request, token)
                    ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
                // These checks run again after the response arrives, so a result is never handed
                // to a cancelled caller or to a different shop scope. Their exceptions fall into
                // the catch below like any other failure.
                caller.ensureActive()
                ShopDataScope.requireUnchanged(token)
                response
            } catch (error: Exception) {
                // Recharge requests skip the order failure-recovery hook. Every other failure,
                // including cancellation from the checks above, passes through it before being
                // rethrown.
                if (request.optString("paySource") != "RECHARGE") {
                    recoverFailure(error)
                }
                // Converts the offline case into a CoreOperationException carrying the localized
                // "online payments unavailable" text, and keeps the original exception as its
                // cause.
                if (error is OnlinePaymentUnavailableException) {
                    throw CoreOperationException(
                        CoreText.resource(
                            R.string.core_common_offline_online_payments_unavailable,
                        ),
                        error,
                    )
                }
                throw error
            }
        }
    }
    suspend fun execute(
        input: JSONObject,
        request: OrderPaymentSessionRequest?,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase,
    ): JSONObject = MasterBusinessHandoff.executeBusiness {
        // The whole command runs inside MasterBusinessHandoff.executeBusiness.
        executeCaptured(input, request, token, database)
    }
    private suspend fun executeCaptured(
        input: JSONObject,
        request: OrderPaymentSessionRequest?,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase,
    ): JSONObject {
        // Throws IllegalStateException unless this device holds local authority over order
        // mutations for the token's shop.
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY,
        )
        ShopDataScope.requireUnchanged(token)
        // Only a recharge creation is wrapped by MasterMemberRechargeStore.create, which receives
        // the normal operation as its block. Every other operation and pay source combination runs
        // it directly.
        return if (
            input.getString("operation") == "CREATE" &&
            input.getString("paySource") == "RECHARGE"
        ) {
            MasterMemberRechargeStore.create(
                input = input,
                token = token,
                database = database,
            ) {
                executeOperation(input, request, token, database)
            }
        } else {
            executeOperation(input, request, token, database)
        }
    }
    private suspend fun executeOperation(
        input: JSONObject,
        request: OrderPaymentSessionRequest?,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase,
    ): JSONObject {
        // Missing required keys throw JSONException from getString or getLong, and an unrecognized
        // operation ends in the error branch at the bottom.
        return when (input.getString("operation")) {
            "RECHARGE_RESULT" -> MasterMemberRechargeStore.confirmedResult(
                paymentId = input.getLong("paymentId"),
                token = token,
                database = database,
            )
            "SUCCEEDED" -> {
                // A success mark needs the payment row to exist within the token's shop.
                val payment = database.orderPaymentDao().getById(
                    input.getLong("paymentId"),
                    token.shopId,
                ) ?: throw IllegalArgumentException("PAYMENT_FACT_MISSING")
                // An unknown status value makes fromValue return null, and `null == true` is
                // false, so require fails with PAYMENT_NOT_COMPLETED.
                require(PayStatus.fromValue(payment.payStatus)?.isTerminal == true) {
                    "PAYMENT_NOT_COMPLETED"
                }
                // "accepted" holds whatever Boolean markSucceeded returns, so a refused mark is
                // reported as false rather than thrown.
                JSONObject().put(
                    "accepted",
                    PaymentCreationIntentCoordinator.markSucceeded(
                        shopId = token.shopId,
                        paymentId = input.getLong("paymentId"),
                        token = token,
                        database = database,
                    ),
                )
            }
            "QUERY" -> {
                val paymentId = input.getLong("paymentId")
                // The invoice number and channel code must match the stored scan payment before
                // any remote call is made with them.
                MasterPaymentReceiptStore.requireScanIdentity(
                    paymentId = paymentId,
                    invoice = input.getString("invoiceNum"),
                    channelCode = input.getString("channelCode"),
                    token = token,
                    database = database,
                )
                // The remote status is recorded locally before any follow-up work, so the receipt
                // store reflects the query even if scheduling fails afterwards.
                val status = PaymentRemoteRepository.queryScanPaymentStatusOnMaster(
                    invoiceNum = input.getString("invoiceNum"),
                    channelCode = input.getString("channelCode"),
                )
                MasterPaymentReceiptStore.recordQuery(
                    paymentId = paymentId,
                    status = status,
                    token = token,
                    database = database,
                )
                // Only PAID schedules the confirmed recharge. Any other status is just recorded
                // and returned by name.
                if (status == ScanPaymentQueryStatus.PAID) {
                    MemberRechargeLocalRepository.scheduleConfirmedRecharge(
                        database = database,
                        paymentId = paymentId,
                        token = token,
                    )
                }
                JSONObject().put("status", status.name)
            }
            "RECEPTION" -> {
                PaymentRemoteRepository.selectReceptionPayOnMaster(
                    database = database,
                    orderId = input.getLong("orderId"),
                    token = token,
                )
                // "accepted" is always true here, because any failure in the selection call
                // propagates as an exception instead.
                JSONObject().put("accepted", true)
            }
            "COMMIT_CONTEXT" -> {
                // Returns the stored commit context as JSON. decodeContext reads back exactly
                // these keys and the nested "channel" object.
                val context = PaymentCreationIntentCoordinator.requireRemoteBoundCommitContext(
                    shopId = token.shopId,
                    orderId = input.getLong("orderId"),
                    paymentId = input.getLong("paymentId"),
                    token = token,
                    database = database,
                )
                JSONObject()
                    .put("clientRequestId", context.clientRequestId)
                    .put("fingerprint", context.requestFingerprint)
                    .put("source", context.source.name)
                    .put("channel", encodeChannel(context.channelSnapshot))
            }
            "CANCEL_SCAN" -> {
                val paymentId = input.getLong("paymentId")
                // The same identity check as in QUERY guards the remote cancel.
                MasterPaymentReceiptStore.requireScanIdentity(
                    paymentId = paymentId,
                    invoice = input.getString("invoiceNum"),
                    channelCode = input.getString("channelCode"),
                    token = token,
                    database = database,
                )
                val result = PaymentRemoteRepository.cancelPendingScanPaymentOnMaster(
                    paymentId = input.getLong("paymentId"),
                    invoiceNum = input.getString("invoiceNum"),
                    channelCode = input.getString("channelCode"),
                    expectedShopId = token.shopId,
                    token = token,
                    database = database,
                )
                // A cancel that finds the payment already paid is handled like a PAID query
                // result: the status is recorded and the confirmed recharge is scheduled.
                if (result == ScanPaymentCancelResult.ALREADY_PAID) {
                    MasterPaymentReceiptStore.recordQuery(
                        paymentId = input.getLong("paymentId"),
                        status = ScanPaymentQueryStatus.PAID,
                        token = token,
                        database = database,
                    )
                    MemberRechargeLocalRepository.scheduleConfirmedRecharge(
                        database = database,
                        paymentId = input.getLong("paymentId"),
                        token = token,
                    )
                }
                JSONObject().put("status", result.name)
            }
            "CREATE" -> {
                // With an authoritative request, a creation that was already made is reused when
                // its fingerprint matches. The fingerprint is rebuilt from the frozen order
                // revision, the requested amount and the stored channel id. With a null request
                // this branch is skipped and a new payment is always attempted.
                request?.let { executable ->
                    PaymentCreationIntentCoordinator.recoverCreatedPayment(
                        shopId = token.shopId,
                        orderId = input.getLong("orderId"),
                        database = database,
                        token = token,
                    ) { storedChannel ->
                        PaymentCreationIntentCoordinator.requestFingerprint(
                            token.shopId,
                            input.getLong("orderId"),
                            executable.frozenOrder.orderRevision,
                            executable.requestedAmountDecimal(),
                            input.getLong("methodId"),
                            storedChannel.payChannelId,
                            PaymentPaySourceEnum.valueOf(
                                input.getString("paySource"),
                            ).value,
                            PaymentRequestSource.valueOf(input.getString("source")).value,
                            input.longOrNull("vipMemId"),
                            PaymentCreationPurpose.valueOf(
                                input.getString("purpose"),
                            ).value,
                            input.longOrNull("replacesPaymentId"),
                        )
                    }?.let { recovered ->
                        require(
                            input.getString("amount").toBigDecimal().compareTo(
                                executable.requestedAmountDecimal(),
                            ) == 0,
                        )
                        // A recovered creation must ask for the same amount. compareTo ignores
                        // scale, so "10.0" and "10.00" are equal. Its receipt is recorded before
                        // the stored result is returned.
                        MasterPaymentReceiptStore.record(
                            recovered.first,
                            recovered.second,
                            token,
                            database,
                        )
                        // Because let is inline, this return leaves executeOperation and skips
                        // channel lookup and remote creation.
                        return encodeResult(recovered.first)
                    }
                }
                val methodId = input.getLong("methodId")
                val method = database.shopPayChannelDao().getById(methodId, token.shopId)
                    ?: throw IllegalArgumentException("PAYMENT_CHANNEL_MISSING")
                // A channel is optional. Without a channelId the method is passed on with a null
                // channel.
                val channel = method.channelId?.let { database.payChannelDao().getById(it) }
                // Offline completion is only permitted for plain POS order checkouts.
                val allowOfflinePayment = request != null &&
                    input.optBoolean("allowOfflinePayment") &&
                    input.getString("paySource") == "ORDER" &&
                    input.getString("source") == "POS" &&
                    input.getString("purpose") == "ORDER_CHECKOUT" &&
                    input.longOrNull("replacesPaymentId") == null &&
                    method.canCompleteOfflinePayment(channel)
                // When the backend cannot be reached, an eligible checkout is reported as
                // completable offline. Any other request fails with
                // OnlinePaymentUnavailableException.
                if (!CoreOnlineCapability.canAttemptBackend()) {
                    if (allowOfflinePayment) {
                        return JSONObject().put("offlinePaymentAllowed", true)
                    }
                    throw OnlinePaymentUnavailableException()
                }
                // Offline-eligible creations get a 5,000 ms request budget so that they can fall
                // back quickly. Other creations add nothing to the context.
                val result = try {
                    withContext(
                        if (allowOfflinePayment) {
                            CoreRequestBudget.context(5_000L)
                        } else {
                            EmptyCoroutineContext
                        },
                    ) {
                        PaymentRemoteRepository.createCommonPaymentOnMaster(
                            orderId = input.getLong("orderId"),
                            amount = input.getString("amount").toBigDecimal(),
                            paymentMethod = method,
                            payChannel = channel,
                            vipMemId = input.longOrNull("vipMemId"),
                            targetId = input.longOrNull("targetId"),
                            paySourceEnum = PaymentPaySourceEnum.valueOf(
                                input.getString("paySource"),
                            ),
                            source = PaymentRequestSource.valueOf(
                                input.getString("source"),
                            ),
                            fallbackPayStatus = PayStatus.valueOf(
                                input.getString("fallbackStatus"),
                            ),
                            purpose = PaymentCreationPurpose.valueOf(
                                input.getString("purpose"),
                            ),
                            replacesPaymentId = input.longOrNull("replacesPaymentId"),
                            createBy = input.textOrNull("createBy"),
                            authoritativeRequest = request,
                            rechargeInput = input.takeIf {
                                // Only recharge creations pass the raw input along as
                                // rechargeInput.
                                it.getString("paySource") == "RECHARGE"
                            },
                            shopToken = token,
                            database = database,
                        )
                    }
                } catch (error: PaymentCreationNotStartedException) {
                    // The offline fallback is taken only when the creation was never sent, failed
                    // on transport, and carries no suppressed exceptions. Any other
                    // PaymentCreationNotStartedException is rethrown.
                    if (
                        allowOfflinePayment &&
                        error.isBackendTransportFailure() &&
                        error.suppressed.isEmpty()
                    ) {
                        // The shop scope is checked again, so a shop switch during the failed call
                        // throws instead of allowing offline checkout for the wrong shop.
                        ShopDataScope.requireUnchanged(token)
                        CoreLogger.e(
                            "mPayment",
                            "payment create not sent; offline checkout allowed " +
                                "shopId=${token.shopId} orderId=${input.getLong("orderId")} " +
                                "methodId=${method.id}",
                            error,
                        )
                        return JSONObject().put("offlinePaymentAllowed", true)
                    }
                    throw error
                }
                encodeResult(result)
            }
            else -> error("PAYMENT_BACKEND_OPERATION_INVALID")
        }
    }
    /**
     * Serializes a remote payment result for the other side. payStatus is written as its enum name
     * and totalAmount as a plain string without exponent, matching what decodeResult parses back.
     */
    internal fun encodeResult(value: RemotePaymentResult): JSONObject =
        JSONObject()
            .put("createBy", value.createBy)
            .put("id", value.id)
            .put("orderId", value.orderId)
            .put("shopId", value.shopId)
            .put("vipMemId", value.vipMemId)
            .put("status", value.status)
            .put("payNo", value.payNo)
            .put("code", value.code)
            .put("payStatus", value.payStatus?.name)
            .put("totalAmount", value.totalAmount?.toPlainString())
            .put("payType", value.payType)
            .put("qrCode", value.qrCode)
            .put("payName", value.payName)
            .put("payTime", value.payTime)
            .put("transactionId", value.transactionId)
            .put("sync", value.sync)
            .put("preShow", value.preShow)
    /**
     * shopId and preShow are required and throw JSONException when absent. Every other field reads
     * as null when it is missing or JSON null.
     */
    internal fun decodeResult(json: JSONObject): RemotePaymentResult =
        RemotePaymentResult(
            createBy = json.textOrNull("createBy"),
            id = json.longOrNull("id"),
            orderId = json.longOrNull("orderId"),
            shopId = json.getLong("shopId"),
            vipMemId = json.longOrNull("vipMemId"),
            status = json.textOrNull("status"),
            payNo = json.textOrNull("payNo"),
            code = json.textOrNull("code"),
            payStatus = json.textOrNull("payStatus")?.let { PayStatus.valueOf(it) },
            totalAmount = json.textOrNull("totalAmount")?.toBigDecimal(),
            payType = json.textOrNull("payType"),
            qrCode = json.textOrNull("qrCode"),
            payName = json.textOrNull("payName"),
            payTime = json.textOrNull("payTime"),
            transactionId = json.textOrNull("transactionId"),
            sync = json.takeIf { !it.isNull("sync") }?.getBoolean("sync"),
            preShow = json.getBoolean("preShow"),
        )
    /**
     * Uses short keys such as "typeCode", "scan" and "accounting", which decodeContext must read
     * back exactly.
     */
    private fun encodeChannel(value: OrderPaymentChannelSnapshot): JSONObject =
        JSONObject()
            .put("methodId", value.paymentMethodId)
            .put("channelId", value.channelId)
            .put("label", value.label)
            .put("typeCode", value.channelTypeCode)
            .put("type", value.channelType)
            .put("transactionCode", value.transactionChannelCode)
            .put("scan", value.scanPayment)
            .put("accounting", value.isAccountingPayment)
    /**
     * Rebuilds the context from COMMIT_CONTEXT's output. "channelId" and "transactionCode" may be
     * absent, while every other key is required.
     */
    internal fun decodeContext(json: JSONObject): PaymentCreationCommitContext {
        val channel = json.getJSONObject("channel")
        return PaymentCreationCommitContext(
            clientRequestId = json.getString("clientRequestId"),
            requestFingerprint = json.getString("fingerprint"),
            source = PaymentRequestSource.valueOf(json.getString("source")),
            channelSnapshot = OrderPaymentChannelSnapshot(
                paymentMethodId = channel.getLong("methodId"),
                channelId = channel.longOrNull("channelId"),
                label = channel.getString("label"),
                channelTypeCode = channel.getString("typeCode"),
                channelType = channel.getString("type"),
                transactionChannelCode = channel.textOrNull("transactionCode"),
                scanPayment = channel.getBoolean("scan"),
                isAccountingPayment = channel.getBoolean("accounting"),
            ),
        )
    }
    /**
     * isNull is true both for a missing key and for JSON null, so either case returns null instead
     * of throwing.
     */
    private fun JSONObject.textOrNull(key: String): String? =
        if (isNull(key)) null else getString(key)
    /**
     * Like textOrNull, a missing key or JSON null gives null rather than an exception.
     */
    private fun JSONObject.longOrNull(key: String): Long? =
        if (isNull(key)) null else getLong(key)
}
