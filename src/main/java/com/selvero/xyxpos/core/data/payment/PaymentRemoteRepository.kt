/*
 * Sends payment operations for the current shop to a remote backend. The public suspend entry
 * points capture a shop-scope token and the current database on the caller's context. Some then
 * hand a JSON command with an "operation" key to PaymentBackendCommands; createCommonPayment
 * instead runs its work on the IO dispatcher. The OnMaster and blocking variants do the work
 * themselves, either through the lazily built PaymentApiService or through the aliased top-level
 * functions, and compare the token against ShopDataScope where they check it. Cancelling a scan
 * payment queries its status first and only then cancels, declines or records expiry.
 * parsePaymentResult builds RemotePaymentResult, and validateConfirmedOrderPayment checks it
 * against the operation's shop, order and amount.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import io.reactivex.Single
import com.selvero.xyxpos.core.data.payment.createCommonPayment as createCommonPaymentWork
import com.selvero.xyxpos.core.data.payment.queryScanPaymentStatusOnMaster as queryScanPaymentStatusOnMasterWork
import com.selvero.xyxpos.core.data.payment.selectReceptionPayOnMaster as selectReceptionPayOnMasterWork
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONObject

object PaymentRemoteRepository {
    private const val TAG = "mPayment"
    /**
     * Built once, on first access, with the base URL current at that moment; lazy keeps that
     * instance, so later changes to CoreNetwork.currentBaseUrl() do not reach it.
     */
    internal val apiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(PaymentApiService::class.java, CoreNetwork.currentBaseUrl())
    }

    /**
     * Sends a RECEPTION command carrying the order id under the captured token and discards the
     * reply, so only an exception from send signals failure.
     */
    suspend fun selectReceptionPay(orderId: Long) {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        PaymentBackendCommands.send(
            database,
            JSONObject().put("operation", "RECEPTION").put("orderId", orderId),
            token
        )
    }

    /**
     * Runs the aliased top-level reception routine on the IO dispatcher with the database and
     * token the caller passes in.
     */
    internal suspend fun selectReceptionPayOnMaster(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken
    ) = withContext(Dispatchers.IO) {
        selectReceptionPayOnMasterWork(database, orderId, token)
    }

    /**
     * Makes a blocking network call, so it must not run on a thread that cannot block. manualFlow
     * picks the call: true posts manual flow parameters built from the order id and the token's
     * shop id, false calls receptionPay for the order.
     */
    internal fun submitReceptionRequest(
        orderId: Long,
        token: ShopDataScopeToken,
        manualFlow: Boolean
    ) {
        // Rejects zero or negative ids with IllegalArgumentException before any request is built.
        require(orderId > 0L)
        // Checked both before the request and after the response, so a shop switch during the
        // blocking call throws instead of returning normally.
        ShopDataScope.requireUnchanged(token)
        val single: Single<ResponseBody> = if (manualFlow) {
            apiService.updateOrderFlowConfig(
                CoreRequestBodyFactory.json(
                    ReceptionPaymentPolicy.manualFlowParameters(orderId, token.shopId)
                )
            )
        } else {
            apiService.receptionPay(orderId)
        }
        val response = CoreResponseBodyParser.requireSuccess(single.blockingGetNetwork().string())
        // The call counts as accepted only when "data" is true; anything else throws
        // IllegalStateException carrying the server message.
        check(response.body.getBoolean("data") == true) { response.msg }
        ShopDataScope.requireUnchanged(token)
    }

    suspend fun createCommonPayment(
        orderId: Long,
        amount: BigDecimal,
        paymentMethod: ShopPayChannelEntity?,
        payChannel: PayChannelEntity?,
        vipMemId: Long? = null,
        targetId: Long? = null,
        paySourceEnum: PaymentPaySourceEnum = PaymentPaySourceEnum.ORDER,
        source: PaymentRequestSource,
        fallbackPayStatus: PayStatus = PayStatus.PAID,
        purpose: PaymentCreationPurpose = PaymentCreationPurpose.ORDER_CHECKOUT,
        replacesPaymentId: Long? = null,
        paymentChannelSnapshot: OrderPaymentChannelSnapshot? = null,
        createBy: String? = null,
        allowOfflinePayment: Boolean = false
    ): RemotePaymentResult {
        // Token and database are read before the switch to IO, so the work is bound to the shop
        // scope in effect when the caller invoked this.
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        return withContext(Dispatchers.IO) {
            createCommonPaymentWork(
                paySourceEnum = paySourceEnum,
                database = database,
                token = token,
                orderId = orderId,
                source = source,
                createBy = createBy,
                paymentChannelSnapshot = paymentChannelSnapshot,
                paymentMethod = paymentMethod,
                payChannel = payChannel,
                amount = amount,
                vipMemId = vipMemId,
                targetId = targetId,
                fallbackPayStatus = fallbackPayStatus,
                purpose = purpose,
                replacesPaymentId = replacesPaymentId,
                allowOfflinePayment = allowOfflinePayment
            )
        }
    }

    /**
     * Unlike createCommonPayment, paymentMethod must be non-null here and the token and database
     * come from the caller. The work is done by a CreateCommonPaymentOnMasterBlock that is built
     * and invoked at once on the IO dispatcher.
     */
    internal suspend fun createCommonPaymentOnMaster(
        orderId: Long,
        amount: BigDecimal,
        paymentMethod: ShopPayChannelEntity,
        payChannel: PayChannelEntity?,
        vipMemId: Long?,
        targetId: Long?,
        paySourceEnum: PaymentPaySourceEnum,
        source: PaymentRequestSource,
        fallbackPayStatus: PayStatus,
        purpose: PaymentCreationPurpose,
        replacesPaymentId: Long?,
        createBy: String?,
        authoritativeRequest: OrderPaymentSessionRequest?,
        rechargeInput: JSONObject? = null,
        shopToken: ShopDataScopeToken,
        database: CoreRoomDatabase
    ): RemotePaymentResult = withContext(Dispatchers.IO) {
        CreateCommonPaymentOnMasterBlock(
            shopToken = shopToken,
            createBy = createBy,
            paySourceEnum = paySourceEnum,
            orderId = orderId,
            authoritativeRequest = authoritativeRequest,
            amount = amount,
            paymentMethod = paymentMethod,
            payChannel = payChannel,
            database = database,
            source = source,
            vipMemId = vipMemId,
            targetId = targetId,
            purpose = purpose,
            replacesPaymentId = replacesPaymentId,
            fallbackPayStatus = fallbackPayStatus,
            rechargeInput = rechargeInput
        )()
    }

    // The remote payment must carry a valid id and match the shop, order and amount of the operation.
    internal fun validateConfirmedOrderPayment(
        operation: PaymentCreationOperation,
        payment: RemotePaymentResult
    ) {
        val totalAmount = payment.totalAmount
        // Null orderId or totalAmount pass; a present one must match. compareTo ignores scale, so
        // 10.0 against 10.00 passes, while a payment id of 0 or null always fails.
        if (payment.id?.takeIf { it > 0L } == null ||
            payment.shopId != operation.shopId ||
            (payment.orderId != null && payment.orderId != operation.orderId) ||
            (totalAmount != null && totalAmount.compareTo(operation.amount) != 0)
        ) {
            throw PaymentCreationRemoteIdentityException(operation.orderId)
        }
    }

    /**
     * Suspending wrapper that runs the blocking cancel, including its runBlocking step, on the IO
     * dispatcher.
     */
    internal suspend fun cancelPaymentOnMaster(
        paymentId: Long,
        expectedShopId: Long,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.database
    ): Boolean {
        return withContext(Dispatchers.IO) {
            cancelPaymentOnMasterBlocking(paymentId, expectedShopId, token, database)
        }
    }

    internal fun cancelPaymentOnMasterBlocking(
        paymentId: Long,
        expectedShopId: Long,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.database
    ): Boolean {
        // Both preconditions hold before any network traffic. A token for another shop throws
        // IllegalArgumentException, and a mode other than LOCAL_AUTHORITY throws
        // IllegalStateException.
        require(token.shopId == expectedShopId)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token)
                == OrderMutationAuthorityMode.LOCAL_AUTHORITY
        )
        val body = apiService.cancelPay(paymentId).blockingGetNetwork()
        val response = CoreResponseBodyParser.requireBooleanSuccess(body.string())
        // The local intent is marked canceled only after the remote side confirms.
        if (response.success) {
            // A failure to update the local intent is logged and swallowed, so the return value
            // reflects only the remote outcome.
            runCatching {
                runBlocking {
                    PaymentCreationIntentCoordinator.markCanceled(
                        shopId = expectedShopId,
                        paymentId = paymentId,
                        token = token,
                        database = database
                    )
                }
            }.onFailure { error ->
                CoreLogger.e(TAG, "远端支付已取消，但本地创建意图终态更新失败 paymentId=$paymentId", error)
            }
        }
        // Logged whether or not the cancel succeeded, after any local update.
        CoreLogger.network(
            TAG,
            "取消支付返回 paymentId=$paymentId code=${response.code} ok=${response.ok} success=${response.success} msg=${response.msg}"
        )
        return response.success
    }

    /**
     * Sends a QUERY command and maps the reply's "status" string by enum name. A missing key or an
     * unknown name throws instead of returning a default.
     */
    suspend fun queryScanPaymentStatus(
        paymentId: Long,
        invoiceNum: String,
        channelCode: String
    ): ScanPaymentQueryStatus {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        return ScanPaymentQueryStatus.valueOf(
            PaymentBackendCommands.send(
                database,
                JSONObject()
                    .put("operation", "QUERY")
                    .put("paymentId", paymentId)
                    .put("invoiceNum", invoiceNum)
                    .put("channelCode", channelCode),
                token
            ).getString("status")
        )
    }

    /**
     * Runs the top-level query on IO, passing channelCode first and invoiceNum second.
     */
    internal suspend fun queryScanPaymentStatusOnMaster(
        invoiceNum: String,
        channelCode: String
    ): ScanPaymentQueryStatus = withContext(Dispatchers.IO) {
        queryScanPaymentStatusOnMasterWork(channelCode, invoiceNum)
    }

    /**
     * Returns normally only for PAID. WAITING throws IllegalStateException, and EXPIRED throws
     * ScanPaymentExpiredException so callers can tell the two apart.
     */
    suspend fun checkScanPaymentStatus(
        paymentId: Long,
        invoiceNum: String,
        channelCode: String
    ) {
        when (queryScanPaymentStatus(paymentId, invoiceNum, channelCode)) {
            ScanPaymentQueryStatus.PAID -> Unit
            ScanPaymentQueryStatus.WAITING -> error("扫码支付尚未完成")
            ScanPaymentQueryStatus.EXPIRED -> throw ScanPaymentExpiredException()
        }
    }

    /**
     * The shop check runs before anything is sent, so a mismatched expectedShopId never reaches
     * the backend.
     */
    suspend fun cancelPendingScanPayment(
        paymentId: Long,
        invoiceNum: String,
        channelCode: String,
        expectedShopId: Long
    ): ScanPaymentCancelResult {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        require(token.shopId == expectedShopId)
        return ScanPaymentCancelResult.valueOf(
            PaymentBackendCommands.send(
                database,
                JSONObject()
                    .put("operation", "CANCEL_SCAN")
                    .put("paymentId", paymentId)
                    .put("invoiceNum", invoiceNum)
                    .put("channelCode", channelCode),
                token
            ).getString("status")
        )
    }

    /**
     * A blank invoiceNum fails with IllegalStateException before any query. The channel status
     * then picks one of three results.
     */
    internal suspend fun cancelPendingScanPaymentOnMaster(
        paymentId: Long,
        invoiceNum: String,
        channelCode: String,
        expectedShopId: Long,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.database
    ): ScanPaymentCancelResult {
        require(expectedShopId == token.shopId)
        check(invoiceNum.isNotBlank()) { "支付信息不完整，请重新进入订单" }
        // Querying first keeps a payment the channel already reports as paid from being canceled;
        // the call returns ALREADY_PAID for it.
        return when (queryScanPaymentStatusOnMaster(invoiceNum, channelCode)) {
            ScanPaymentQueryStatus.PAID -> {
                CoreLogger.network(
                    TAG,
                    "扫码支付取消已阻止 paymentId=$paymentId invoiceNum=$invoiceNum reason=already_paid"
                )
                ScanPaymentCancelResult.ALREADY_PAID
            }

            ScanPaymentQueryStatus.WAITING -> {
                // A false result from the remote cancel becomes an exception, so CANCELED is
                // returned only after a confirmed cancel.
                if (!cancelPaymentOnMaster(paymentId, expectedShopId, token, database)) {
                    error("取消支付失败，请重试")
                }
                ScanPaymentCancelResult.CANCELED
            }

            ScanPaymentQueryStatus.EXPIRED -> {
                // Building the evidence sits inside runCatching too, so its require failures (for
                // example a blank channelCode) are logged like a failed markExpired and EXPIRED is
                // still returned.
                runCatching {
                    val evidence = scanPaymentExpiredEvidenceReference(
                        paymentId = paymentId,
                        invoiceNum = invoiceNum,
                        channelCode = channelCode
                    )
                    PaymentCreationIntentCoordinator.markExpired(
                        shopId = expectedShopId,
                        paymentId = paymentId,
                        evidenceReference = evidence,
                        token = token,
                        database = database
                    )
                }.onFailure { error ->
                    CoreLogger.e(
                        TAG,
                        "扫码支付已失效，但本地创建意图终态更新失败 paymentId=$paymentId",
                        error
                    )
                }
                CoreLogger.network(
                    TAG,
                    "扫码支付单已超时，无需远端取消 paymentId=$paymentId invoiceNum=$invoiceNum"
                )
                ScanPaymentCancelResult.EXPIRED
            }
        }
    }

    /**
     * Each field must be present: a zero id or a blank invoice or channel throws
     * IllegalArgumentException. The reference is a fingerprint over a fixed "SCAN_PAYMENT_STATUS"
     * tag, the three fields and "EXPIRED".
     */
    internal fun scanPaymentExpiredEvidenceReference(
        paymentId: Long,
        invoiceNum: String,
        channelCode: String
    ): String {
        require(paymentId > 0L) { "扫码支付过期证据缺少支付 ID" }
        require(invoiceNum.isNotBlank()) { "扫码支付过期证据缺少流水号" }
        require(channelCode.isNotBlank()) { "扫码支付过期证据缺少渠道" }
        return PaymentCreationIntentCoordinator.requestFingerprint(
            "SCAN_PAYMENT_STATUS",
            paymentId,
            invoiceNum,
            channelCode,
            "EXPIRED"
        )
    }

    /**
     * A server-level failure in requireSuccess throws first. After that, "data" must be a fastjson
     * object, or IllegalArgumentException is thrown with the raw body in its message.
     */
    internal fun parsePaymentResult(
        rawBody: String,
        requestName: String,
        fallbackOrderId: Long,
        fallbackAmount: BigDecimal,
        fallbackPayType: String,
        fallbackPayName: String,
        fallbackPayStatus: PayStatus,
        fallbackVipMemId: Long?,
        expectedShopId: Long
    ): RemotePaymentResult {
        val response = CoreResponseBodyParser.requireSuccess(rawBody)
        val payVo = response.body["data"] as? com.alibaba.fastjson.JSONObject
            ?: throw IllegalArgumentException("创建支付响应缺少 PayVO request=$requestName body=$rawBody")

        // Any JSON type is accepted through toString: 123 or "123" yields 123, while "0", "abc" or
        // a missing key throws.
        val paymentId = payVo["paymentId"]?.toString()?.toLongOrNull()?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("创建支付响应缺少有效 paymentId request=$requestName body=$rawBody")
        // Null when "sync" is absent or not a JSON boolean, for example the string "true".
        val immediateSettled = payVo["sync"] as? Boolean
        // The response is logged only after parsing succeeds; failures carry the body in the
        // exception instead.
        CoreLogger.network(
            TAG,
            "支付接口返回 request=$requestName code=${response.code} ok=${response.ok} success=${response.success} msg=${response.msg} body=$rawBody"
        )
        // Only the payment id and the transaction fields come from the server. Order, amount, pay
        // type, name and status come from the request values passed in.
        return RemotePaymentResult(
            id = paymentId,
            orderId = fallbackOrderId,
            shopId = expectedShopId,
            vipMemId = fallbackVipMemId,
            payNo = (payVo["payNo"] as? String)?.trim()?.takeIf { it.isNotBlank() },
            payStatus = fallbackPayStatus,
            totalAmount = CoreMoneyFormatter.round(fallbackAmount),
            payType = fallbackPayType,
            code = payVo["code"] as? String,
            payName = fallbackPayName,
            payTime = null,
            transactionId = payVo["transactionId"] as? String,
            qrCode = payVo["qrCode"] as? String,
            sync = immediateSettled
        )
    }

    /**
     * Only QRIS_V1 and CDCP_V1 map to a query type, returned as the channel's value. Codes that
     * fromValue does not recognise and every other channel throw IllegalStateException.
     */
    internal fun resolveScanPaymentQueryType(channelCode: String): String =
        PaymentChannelCode.fromValue(channelCode)
            ?.takeIf {
                it == PaymentChannelCode.QRIS_V1 || it == PaymentChannelCode.CDCP_V1
            }
            ?.value
            ?: error("支付方式不支持扫码支付状态查询")
}
