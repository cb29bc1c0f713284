/*
 * Creates a backend payment from the master device for an order, a member recharge or another pay
 * source, and records it locally. It first checks the shop scope, rounds the amount and validates
 * the payment method and channel against a frozen channel snapshot. For order payments, it also
 * checks the amount, currency rule and remaining balance against the frozen session request. It
 * then reports the order to the backend and runs the remote creation inside
 * PaymentCreationIntentCoordinator.execute, so the payment is tied to a local creation intent.
 * Non-order payments call the backend directly, then record either a member recharge or a receipt.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderReportRemoteRepository
import com.selvero.xyxpos.core.data.order.OrderReportStatusStore
import com.selvero.xyxpos.core.data.order.OrderReportSyncResult
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * Holds every input for one payment creation, run through invoke. A null paymentMethod is rejected
 * for every source. A null authoritativeRequest is rejected for ORDER, and a null rechargeInput is
 * rejected for RECHARGE. shopToken scopes every database and repository call.
 */
internal class CreateCommonPaymentOnMasterBlock(
    private val shopToken: ShopDataScopeToken,
    private val createBy: String?,
    private val paySourceEnum: PaymentPaySourceEnum,
    private val orderId: Long,
    private val authoritativeRequest: OrderPaymentSessionRequest?,
    private val amount: BigDecimal,
    private val paymentMethod: ShopPayChannelEntity?,
    private val payChannel: PayChannelEntity?,
    private val database: CoreRoomDatabase,
    private val source: PaymentRequestSource,
    private val vipMemId: Long?,
    private val targetId: Long?,
    private val purpose: PaymentCreationPurpose,
    private val replacesPaymentId: Long?,
    private val fallbackPayStatus: PayStatus,
    private val rechargeInput: JSONObject?,
) {
    suspend operator fun invoke(): RemotePaymentResult {
        // Checks the shop scope before any database or network work, so a payment is never created
        // for a shop that was switched after the token was taken.
        ShopDataScope.requireUnchanged(shopToken)
        val shopId = shopToken.shopId
        // A blank or whitespace-only creator, such as "  ", becomes null, and the filterValues
        // step below then drops it from the request body.
        val normalizedCreateBy = createBy?.trim()?.takeIf(String::isNotBlank)
        // Becomes true only once the backend reports the order as SYNCED, and is used only in the
        // creation log.
        var orderReported = false
        if (paySourceEnum == PaymentPaySourceEnum.ORDER && orderId <= 0L) {
            throw IllegalArgumentException("订单支付缺少有效订单 ID，拒绝创建远端支付")
        }
        // requireNotNull throws IllegalArgumentException here, so an order payment without a
        // frozen session request stops before any rounding or validation.
        val orderRequest = if (paySourceEnum == PaymentPaySourceEnum.ORDER) {
            requireNotNull(authoritativeRequest)
        } else {
            null
        }
        // Order payments are rounded with the scale and rounding rule frozen in the request, and
        // other sources use the formatter's current defaults. This keeps the comparison against
        // the frozen amount below on the same rule.
        val payMoney = CoreMoneyFormatter.round(
            amount = amount,
            scale = orderRequest?.currencyScale ?: CoreMoneyFormatter.decimalPlaces(),
            calculation = orderRequest?.currencyCalculation ?: CoreMoneyFormatter.currencyCalculation(),
        )
        val safePaymentMethod = paymentMethod
            ?: throw IllegalArgumentException("创建支付缺少支付方式或冻结渠道快照")
        val channelSnapshot = OrderPaymentChannelSnapshot.capture(
            paymentMethod = safePaymentMethod,
            payChannel = payChannel,
        )
        // The snapshot is built from these same entities, so a mismatched id means the method and
        // snapshot disagree, and creation is refused.
        if (safePaymentMethod.id != channelSnapshot.paymentMethodId) {
            throw IllegalArgumentException("支付方式与冻结渠道快照不匹配")
        }
        payChannel?.let { channel ->
            if (channel.id != channelSnapshot.channelId) {
                throw IllegalArgumentException("支付渠道与冻结渠道快照不匹配")
            }
        }
        val channelType = channelSnapshot.channelTypeCode
        val channelName = channelSnapshot.label
        val scanPayment = channelSnapshot.scanPayment
        if (paySourceEnum == PaymentPaySourceEnum.ORDER) {
            val frozenRequest = requireNotNull(orderRequest)
            val order = database.orderInfoDao()
                .getByIdForShop(orderId, shopId)
                ?: throw IllegalStateException("订单不存在，拒绝创建远端支付")
            // compareTo ignores scale, so 10.0 and 10.00 count as equal, while 10.01 against a
            // frozen 10.00 is rejected.
            if (payMoney.compareTo(frozenRequest.requestedAmountDecimal()) != 0) {
                throw IllegalArgumentException("支付创建金额与主机租约冻结金额不一致")
            }
            // Rejects the payment when the shop's current currency precision or rounding rule no
            // longer matches the one captured with the frozen request.
            if (!OrderPaymentMinorUnitPolicy.currentRuleMatches(
                    request = frozenRequest,
                    money = OrderMoneyCalculationContext.fromOrder(order),
                )
            ) {
                throw IllegalArgumentException("支付创建前门店货币精度或取整规则已经变化")
            }
            val currentOrderSnapshot = OrderPaymentMutationBarrierStore.captureOrderSnapshot(
                database = database,
                token = shopToken,
                orderId = orderId,
            )
            // The remaining amount is re-read from the database now, so an order edited or paid
            // after the request was frozen cannot be charged the stale amount.
            if (currentOrderSnapshot.canonicalRemainingAmount !=
                frozenRequest.frozenOrder.canonicalRemainingAmount
            ) {
                throw IllegalArgumentException("支付创建前订单剩余应付已经变化")
            }
            // The order must be reported to the backend before a remote payment may be created.
            try {
                val reportResult = OrderReportRemoteRepository.submitOrderReport(
                    database = database,
                    orderId = orderId,
                    shopToken = shopToken,
                )
                // Any status other than SYNCED is turned into an exception carrying the backend
                // message, which the catch below wraps as creation-not-started.
                if (reportResult.result != OrderReportSyncResult.SYNCED) {
                    error(reportResult.message)
                }
                orderReported = true

                // The backend report has already succeeded at this point, so a false result or a
                // failure when writing the local status cache is only logged and does not stop
                // payment creation.
                val statusWrite = runCatching {
                    OrderReportStatusStore.markReported(
                        database = database,
                        orderId = orderId,
                        expectedShopToken = shopToken,
                    )
                }
                if (statusWrite.getOrNull() == false) {
                    CoreLogger.w(
                        tag = "mPayment",
                        message = "订单已完成后台上报但状态缓存未写入 orderId=$orderId",
                    )
                }
                statusWrite.exceptionOrNull()?.let { throwable ->
                    CoreLogger.w(
                        tag = "mPayment",
                        message = "订单已完成后台上报但状态缓存写入失败 orderId=$orderId " +
                            "error=${throwable.message.orEmpty()}",
                    )
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (throwable: Throwable) {
                throw PaymentCreationNotStartedException(orderId, throwable)
            }
        }
        // orderId is added only for order payments, and targetId is sent only for other sources.
        // filterValues then removes every null entry, so a null createBy, vipMemId or targetId is
        // omitted rather than sent as null.
        val requestData = linkedMapOf<String, Any?>(
            "shopId" to shopId,
            "payChannelId" to channelSnapshot.paymentMethodId,
            "amount" to payMoney,
            "paySourceEnum" to paySourceEnum.value,
            "source" to source.value,
            "createBy" to normalizedCreateBy,
            "vipMemId" to vipMemId,
            "targetId" to if (paySourceEnum == PaymentPaySourceEnum.ORDER) {
                null
            } else {
                targetId
            },
        ).apply {
            if (paySourceEnum == PaymentPaySourceEnum.ORDER) {
                this["orderId"] = orderId
            }
        }.filterValues { value -> value != null }
        CoreLogger.network(
            tag = "mPayment",
            message = "创建支付单 orderId=$orderId orderReported=$orderReported " +
                "orderPayment=${paySourceEnum == PaymentPaySourceEnum.ORDER} " +
                "scanPayment=$scanPayment orderIdIncluded=${paySourceEnum == PaymentPaySourceEnum.ORDER} " +
                "methodId=${channelSnapshot.paymentMethodId}",
        )
        // Wrapping the backend call in a lambda lets both branches share it, and lets the order
        // branch run it only inside the coordinator's intent block.
        val createPayment: suspend () -> RemotePaymentResult = {
            PaymentRemoteRepository.createRemote(
                requestParams = requestData,
                orderId = orderId,
                normalizedAmount = payMoney,
                payType = channelType,
                payName = channelName,
                fallbackPayStatus = fallbackPayStatus,
                vipMemId = vipMemId,
                shopId = shopId,
                paymentCreatorSnapshot = normalizedCreateBy,
            )
        }
        val result = if (paySourceEnum == PaymentPaySourceEnum.ORDER) {
            val frozenRequest = requireNotNull(orderRequest)
            // The operation and its fingerprint are built from the frozen revision and amount plus
            // the channel, source, member, purpose and replaced payment. This ties this attempt to
            // exactly those inputs.
            val operation = PaymentCreationOperation(
                shopId = shopId,
                orderId = orderId,
                orderRevision = frozenRequest.frozenOrder.orderRevision.toLong(),
                amount = frozenRequest.requestedAmountDecimal(),
                paymentMethodId = channelSnapshot.paymentMethodId,
                payChannelId = channelSnapshot.channelId,
                source = source,
                purpose = purpose,
                replacesPaymentId = replacesPaymentId,
                channelSnapshot = channelSnapshot,
                requestFingerprint = PaymentCreationIntentCoordinator.requestFingerprint(
                    shopId,
                    orderId,
                    frozenRequest.frozenOrder.orderRevision,
                    frozenRequest.requestedAmountDecimal(),
                    channelSnapshot.paymentMethodId,
                    channelSnapshot.channelId,
                    paySourceEnum.value,
                    source.value,
                    vipMemId,
                    purpose.value,
                    replacesPaymentId,
                ),
            )
            // These are set from inside the coordinator block, so the catch below can tell whether
            // the backend call had already returned a payment before the failure.
            var remoteResult: RemotePaymentResult? = null
            var repairIntentId: String? = null
            try {
                PaymentCreationIntentCoordinator.execute(
                    operation = operation,
                    database = database,
                    token = shopToken,
                ) { intentId ->
                    repairIntentId = intentId
                    val payment = createPayment()
                    remoteResult = payment
                    payment
                }
            } catch (throwable: Throwable) {
                // If the remote payment already succeeded, keep it and only schedule a local binding repair.
                val recovered = remoteResult ?: throw throwable
                CoreLogger.e(
                    tag = "mPayment",
                    message = "后台支付已成功但本地创建意图绑定失败 " +
                        "orderId=$orderId paymentId=${recovered.id}",
                    throwable = throwable,
                )
                // A binding repair is queued only when the coordinator had handed out an intent
                // id. A failure while queuing it is logged, and the already-created payment is
                // still returned.
                repairIntentId?.let { confirmedIntentId ->
                    runCatching {
                        PaymentCreationIntentCoordinator
                            .enqueueConfirmedRemoteBindingRepair(
                                operation = operation,
                                attemptId = confirmedIntentId,
                                remotePayment = recovered,
                                database = database,
                                token = shopToken,
                            )
                    }.onFailure { repairThrowable ->
                        CoreLogger.e(
                            tag = "mPayment",
                            message = "后台支付已成功但本地绑定补偿调度失败 " +
                                "orderId=$orderId paymentId=${recovered.id}",
                            throwable = repairThrowable,
                        )
                    }
                }
                // The recovered payment becomes the try expression's value, so the receipt below
                // is recorded on the success path and the recovery path alike.
                recovered
            }.also { payment ->
                MasterPaymentReceiptStore.record(
                    payment = payment,
                    channel = channelSnapshot,
                    token = shopToken,
                    database = database,
                )
            }
        } else {
            // Non-order payments skip the intent coordinator and the order report, and go straight
            // to the backend.
            createPayment().also { payment ->
                if (paySourceEnum == PaymentPaySourceEnum.RECHARGE) {
                    // Recharge payments need the recharge input to record the created recharge,
                    // and requireNotNull throws if it was not supplied.
                    val input = requireNotNull(rechargeInput)
                    MasterMemberRechargeStore.recordCreated(
                        payment = payment,
                        channel = channelSnapshot,
                        input = input,
                        token = shopToken,
                        database = database,
                    )
                } else {
                    // Every source other than ORDER and RECHARGE records a plain receipt with the
                    // same channel snapshot.
                    MasterPaymentReceiptStore.record(
                        payment = payment,
                        channel = channelSnapshot,
                        token = shopToken,
                        database = database,
                    )
                }
            }
        }
        // The result is the backend payment from either branch, including a payment recovered
        // after a local binding failure.
        return result
    }
}
