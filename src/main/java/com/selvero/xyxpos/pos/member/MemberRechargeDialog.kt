/*
 * Shows a dialog for topping up a member's balance and runs the payment for it. Amount, promotion,
 * payment method, receipt flag, pending-result flag and success state live in remembered
 * MutableState objects, most of them keyed on the member id. The dialog loads the shop's usable
 * payment channels, leaving out member pay, and the shop's enabled recharge promotions, then
 * derives gift and total amounts from an execution plan. On confirm, doRecharge creates a remote
 * payment. A direct method must come back PAID. A scan method (QRIS_V1 or CDCP_V1) instead opens a
 * QR dialog whose status is checked through checkQrisRechargeStatus. A paid result goes through
 * showRechargeSuccess, and a shop token captured at opening closes the dialog and blocks
 * submission once the current shop differs.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.member.MemberPromotionRepository
import com.selvero.xyxpos.core.data.order.LifecycleAwareOrderSyncObserver
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.CoreColor
import com.selvero.xyxpos.core.ui.theme.CoreText
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreMoneyInput
import com.selvero.xyxpos.pos.bean.member.MemberRechargeDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargeSuccessUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.payment.PaymentPaySourceEnum
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentCreatedLocalStateException
import com.selvero.xyxpos.core.data.payment.requiresPaymentResultConfirmation
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberRechargePaymentMethodUiState
import com.selvero.xyxpos.pos.order.resolvePaymentMethodLabel
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.pos.bean.member.MemberRechargeActivityAmountUiState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.pos.order.PaymentMethodSelectionCard
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import com.selvero.xyxpos.core.data.member.MemberPromotionEntity
import com.selvero.xyxpos.pos.order.resolvePaymentMethodIconUrl
import com.selvero.xyxpos.pos.order.resolvePaymentMethodLabelResId
import com.selvero.xyxpos.pos.order.resolvePaymentMethodType
import com.selvero.xyxpos.pos.order.loadQrisShopNameOrDefault
import java.util.Locale

@Composable
fun MemberRechargeDialog(
    uiState: MemberRechargeDialogUiState,
    onDismiss: () -> Unit,
    onRechargeSuccess: () -> Unit
) {
    // The context supplies strings and toasts, and is passed on to doRecharge and
    // showRechargeSuccess; the follow-ups receive only its applicationContext.
    val context = LocalContext.current
    // doRecharge launches its payment request in this scope, so the request is cancelled when the
    // dialog leaves the composition.
    val scope = rememberCoroutineScope()

    // Not keyed on the member, unlike most state here. doRecharge sets it to true before launching
    // the request, and its finally block resets it on every outcome.
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    // Set to true only when a failed payment's result still needs confirmation. While it is true,
    // doRecharge returns at once and canSubmit stays false, until the reset effect for a new
    // member or a new initial amount clears it.
    val isPaymentResultPendingState = remember(uiState.memberId) { mutableStateOf(false) }
    var isPaymentResultPending by isPaymentResultPendingState
    // The same filter, with at most 10 integer digits, is applied again by the reset effect, so
    // reopening for the same member with a new initial amount yields an identically filtered
    // value.
    val amountInputState = remember(uiState.memberId) {
        mutableStateOf(CoreMoneyInput.filter(uiState.initialAmount, maxIntegerDigits = 10))
    }
    var amountInput by amountInputState
    // Holds a promotion id as a String; it is compared with
    // MemberRechargeActivityAmountUiState.id, which toRechargeActivityAmountUiState builds from
    // the promotion id with toString().
    val selectedPromotionIdState = remember(uiState.memberId) { mutableStateOf<String?>(null) }
    var selectedPromotionId by selectedPromotionIdState
    // Holds the id of a shop pay channel. It is matched first against the displayed methods and
    // again inside doRecharge against rawShopPayChannels.
    val selectedPaymentMethodIdState = remember(uiState.memberId) { mutableStateOf<Long?>(null) }
    var selectedPaymentMethodId by selectedPaymentMethodIdState
    // Defaults to printing. The value is read once, into MemberRechargeOrigin.shouldPrint, at the
    // moment doRecharge builds the origin.
    val printReceiptState = remember(uiState.memberId) { mutableStateOf(true) }
    var printReceiptAfterRecharge by printReceiptState
    // A non-null value shows the success state; showRechargeSuccess writes it, and its follow-up
    // callback may overwrite it with the posted variant.
    val rechargeSuccessState = remember(uiState.memberId) { mutableStateOf<MemberRechargeSuccessUiState?>(null) }
    var rechargeSuccessUiState by rechargeSuccessState
    // These three QRIS states are not keyed on the member. doRecharge fills them together once a
    // scan payment exists, and clearQrisState empties them together.
    val qrisDialogState = remember { mutableStateOf<OrderQrisPaymentDialogUiState?>(null) }
    val qrisRemotePayment = remember { mutableStateOf<RemotePaymentResult?>(null) }
    val qrisRechargeOrigin = remember { mutableStateOf<MemberRechargeOrigin?>(null) }
    // Holds the last completion shown. showRechargeSuccess compares payment ids against it to skip
    // repeats, and compares by identity in its follow-up callback.
    val completedRecharge = remember(uiState.memberId) { mutableStateOf<MemberRechargeCompletion?>(null) }
    var paymentRecordId by remember(uiState.memberId) { mutableStateOf<String?>(null) }
    // A new AtomicBoolean is created per member id, and the DisposableEffect below is keyed on
    // that instance. When the member changes or the dialog leaves, the old flag is set to false,
    // so late follow-up callbacks stop writing success state.
    val dialogAlive = remember(uiState.memberId) { AtomicBoolean(true) }
    DisposableEffect(dialogAlive) {
        onDispose {
            dialogAlive.set(false)
        }
    }
    var actionError by remember { mutableStateOf<String?>(null) }
    var submitResultEventKey by remember { mutableStateOf<String?>(null) }
    var submitFailureEventKey by remember { mutableStateOf<String?>(null) }
    // Placeholder shop name used until loadQrisShopNameOrDefault returns; doRecharge copies
    // whatever value is current into the QR dialog.
    val qrisShopNameState = remember { mutableStateOf<String?>("QRIS Merchant") }
    var qrisShopName by qrisShopNameState
    // Together with the refresh token, a change in the binding generation recaptures the payment
    // source.
    val shopBindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    // Only the sync observer below increments this counter; each increment forces a fresh payment
    // source capture and so a reload of payment methods.
    var paymentSnapshotRefreshToken by remember { mutableStateOf(0L) }
    // 订单同步完成后刷新支付来源。
    LifecycleAwareOrderSyncObserver(
        traceName = "MemberRechargeDialog",
        onSettlementConfigChanged = {
            paymentSnapshotRefreshToken += 1
        },
        onMasterDataImported = {
            paymentSnapshotRefreshToken += 1
        }
    )
    // Recomputed only when the binding generation or the refresh token changes; a null source
    // leaves paymentShopId null and skips the payment method load.
    val paymentSource = remember(shopBindingGeneration, paymentSnapshotRefreshToken) {
        MemberRechargePaymentSource.captureOrNull()
    }
    val paymentShopId = paymentSource?.shopToken?.shopId
    // Captured once per member, so it keeps the shop the dialog opened with even after
    // paymentSource is recaptured. It is compared with the current token by the dismiss effect,
    // the load effect and canSubmit.
    val bindingShopToken = remember(uiState.memberId) { paymentSource?.shopToken }
    CoreLaunchedEffect(paymentSource?.shopToken, bindingShopToken) {
        // 当前门店与弹窗打开时绑定的门店不一致时关闭弹窗。
        if (paymentSource?.shopToken != bindingShopToken) {
            onDismiss()
        }
    }
    // A cached snapshot, when there is one, lets the payment grid render at once without waiting
    // for the load.
    val cachedPaymentSnapshot = remember(paymentSource) {
        MemberRechargePaymentRuntimeCache.peek(paymentSource)
    }
    // Reset to the cached snapshot whenever the shop token changes, and replaced by the loaded
    // snapshot once the cache update accepts it.
    var paymentSnapshot by remember(paymentSource?.shopToken) { mutableStateOf(cachedPaymentSnapshot) }
    val paymentMethods = paymentSnapshot?.methods ?: emptyList()
    val snapshotPayChannelMap = paymentSnapshot?.payChannelMap ?: emptyMap()
    val rawShopPayChannels = paymentSnapshot?.rawShopPayChannels ?: emptyList()
    // Starts as true on a cache hit. The load effect sets it to true on success and also on
    // failure, so the grid never waits forever on its loading view.
    var paymentMethodsContentReady by remember(paymentSource?.shopToken) {
        mutableStateOf(cachedPaymentSnapshot != null)
    }
    val memberPromotions by ShopInfoManager.promotionState.collectAsStateWithLifecycle()
    val shopPromotions = remember(memberPromotions, paymentShopId) {
        memberPromotions.filter { it.deptId == paymentShopId }
    }
    // 仅展示启用的充值活动，按充值门槛升序排列。
    val activityAmounts = remember(shopPromotions) {
        // sortedBy is stable, so promotions with equal thresholds keep the order in which the
        // repository delivered them.
        shopPromotions
            .filter { it.status }
            .map { it.toRechargeActivityAmountUiState() }
            .sortedBy { it.standards }
    }
    // Runs once per member and shop. A failure is only logged, so the dialog keeps whatever
    // promotions the shared state already holds.
    CoreLaunchedEffect(uiState.memberId, paymentShopId) {
        try {
            // 刷新充值赠送规则，同步未全部完成时视为失败。
            val result = MemberPromotionRepository.refresh()
            SyncFailureIsolation.requireComplete(result.failures)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Throwable) {
            CoreLogger.e(TAG, "会员充值赠送规则刷新失败 error=${cause.message.orEmpty()}", cause)
        }
    }

    // 会员或支付来源变化时重新加载充值支付方式，排除会员支付渠道。
    CoreLaunchedEffect(uiState.memberId, paymentSource) {
        val source = paymentSource ?: return@CoreLaunchedEffect
        // A load for a shop other than the one bound at opening is dropped; the dismiss effect
        // above handles closing in that case.
        if (source.shopToken != bindingShopToken) return@CoreLaunchedEffect
        val config = try {
            withContext(Dispatchers.IO) {
                loadSettlementConfigForRecharge()
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Throwable) {
            CoreLogger.e(TAG, "会员充值支付方式加载失败", cause)
            // On failure the snapshot stays as it was, either cached or null. Marking the content
            // ready therefore shows either the cached methods or the empty-state text instead of
            // the loading view.
            paymentMethodsContentReady = true
            return@CoreLaunchedEffect
        }
        val payChannels = config.payChannels
        // associateBy keeps the last channel when two share an id.
        val payChannelMap = payChannels.associateBy { it.id }
        // A shop channel is kept only if isAvailablePayment accepts it together with its pay
        // channel and its code does not resolve to MEMBER_PAY. Paying a recharge with the member
        // balance is excluded this way even when that channel is available.
        val rechargePaymentShopChannels = config.shopPayChannels.filter { shopPayChannel ->
            val payChannel = payChannelMap[shopPayChannel.channelId]
            shopPayChannel.isAvailablePayment(payChannel) &&
                PaymentChannelCode.fromValue(payChannel?.code) != PaymentChannelCode.MEMBER_PAY
        }
        // The same filtered list becomes rawShopPayChannels, so the lookup by id in doRecharge can
        // only find methods that the grid displays.
        val loadedSnapshot = MemberRechargePaymentSnapshot(
            methods = rechargePaymentShopChannels.map { shopPayChannel ->
                shopPayChannel.toRechargePaymentMethodUiState(payChannelMap)
            },
            payChannelMap = payChannelMap,
            rawShopPayChannels = rechargePaymentShopChannels
        )
        // The snapshot is applied to the dialog only when the cache update returns true for this
        // source.
        if (MemberRechargePaymentRuntimeCache.update(source, loadedSnapshot)) {
            paymentSnapshot = loadedSnapshot
            paymentMethodsContentReady = true
        }
    }

    // 加载 QRIS 动态码的门店名称。
    CoreLaunchedEffect(uiState.memberId) {
        // Keyed only on the member, so the shop name is loaded once per member and the placeholder
        // shows until then.
        qrisShopName = withContext(Dispatchers.IO) {
            loadQrisShopNameOrDefault()
        }
    }

    // 会员或初始金额变化时重新初始化充值弹窗状态
    CoreLaunchedEffect(uiState.memberId, uiState.initialAmount) {
        // Also runs on first composition, where it writes the values the remembered states already
        // hold. On a later change it clears promotion and method selection, so the cashier must
        // choose again.
        amountInput = CoreMoneyInput.filter(uiState.initialAmount, maxIntegerDigits = 10)
        selectedPromotionId = null
        selectedPaymentMethodId = null
        printReceiptAfterRecharge = true
        rechargeSuccessUiState = null
        isPaymentResultPending = false
    }

    // parse gives null for input it cannot read, such as an empty field. The amount then counts as
    // zero, which keeps canSubmit false and makes doRecharge show the enter-amount toast.
    val enteredAmount = CoreMoneyInput.parse(amountInput)
    val enteredAmountValue = enteredAmount ?: BigDecimal.ZERO

    // Null when nothing is selected, or when the selected promotion has disappeared from the list
    // after a refresh; the plan is then built without a promotion.
    val selectedPromotion = activityAmounts.firstOrNull { it.id == selectedPromotionId }
    // If a reload drops the selected method, this becomes null and submission is disabled, even
    // though the id stays in state.
    val selectedPaymentMethod = paymentMethods.firstOrNull { method ->
        val selectedId = selectedPaymentMethodId
        selectedId != null && method.id == selectedId
    }
    // The plan supplies giftAmount for display and promotionTargetId for the payment request.
    val executionPlan = resolveMemberRechargeExecutionPlan(
        selectedPromotion,
        enteredAmountValue
    )
    val expectedGiftAmount = executionPlan.giftAmount
    // For example, an amount of 100 with a gift of 20 gives a total of 120, rounded by
    // CoreMoneyFormatter.
    val expectedTotalAmount = CoreMoneyFormatter.round(
        enteredAmountValue.add(expectedGiftAmount)
    )
    // Busy covers both an in-flight request and a payment whose result is still unknown.
    val isBusy = isSubmitting || isPaymentResultPending
    // 支付方式已选、金额大于零且门店未切换时才允许提交。
    val canSubmit = !isBusy &&
        selectedPaymentMethod != null &&
        enteredAmountValue > BigDecimal.ZERO &&
        bindingShopToken == paymentSource?.shopToken

    // The dialog's content: the member and payment panels, the amount panel whose confirm runs doRecharge, the
    // QRIS dialog while a scan payment waits, and the success dialog.
    val recharge = {
        doRecharge(
            selectedPaymentMethod, enteredAmountValue, context, rawShopPayChannels, snapshotPayChannelMap, scope,
            isPaymentResultPendingState, qrisShopNameState, qrisRemotePayment, qrisDialogState, isSubmittingState,
            uiState, bindingShopToken, executionPlan, printReceiptState, qrisRechargeOrigin, onRechargeSuccess,
            completedRecharge, rechargeSuccessState, dialogAlive,
        )
    }
    // The loading flag is passed as a new state holding the inverse of paymentMethodsContentReady.
    // The two QRIS callbacks both reset the three QRIS states through clearQrisState.
    MemberRechargeDialogContent(
        uiState, activityAmounts, paymentMethods, isSubmitting, canSubmit, expectedGiftAmount, expectedTotalAmount,
        isSubmittingState, amountInputState, selectedPromotionIdState, selectedPaymentMethodIdState,
        mutableStateOf(!paymentMethodsContentReady), printReceiptState, rechargeSuccessState, qrisDialogState,
        qrisRemotePayment, context, scope, onDismiss, recharge,
        { clearQrisState(qrisDialogState, qrisRemotePayment, qrisRechargeOrigin) },
        { clearQrisState(qrisDialogState, qrisRemotePayment, qrisRechargeOrigin) },
        { transactionId ->
            val method = selectedPaymentMethod
            val binding = bindingShopToken
            val dialog = qrisDialogState.value
            // The QRIS status check runs only while a method, the bound shop token and a QRIS
            // dialog state are all present; otherwise the callback does nothing.
            if (method != null && binding != null && dialog != null) checkQrisRechargeStatus(
                dialog, context, transactionId, qrisRemotePayment, qrisRechargeOrigin, qrisDialogState,
                onRechargeSuccess, completedRecharge, rechargeSuccessState, dialogAlive, method, enteredAmountValue,
                rawShopPayChannels, snapshotPayChannelMap, this, isPaymentResultPendingState, qrisShopNameState,
                isSubmittingState, uiState, binding, executionPlan, printReceiptState,
            )
        },
    )
}

/**
 * Log tag for this dialog's messages; showRechargeSuccess writes the same literal directly.
 */
private const val TAG = "mMember"

// Top-level helpers of the member recharge dialog: simple state readers and writers, the routine
// that reports a successful recharge and refreshes the member page, the clearing of QRIS state,
// and the completion of a scan recharge.
private fun MutableState<Boolean>.getDialogVisible(): Boolean = value

private fun MutableState<Boolean>.setDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.getSubmitting(): Boolean = value

private fun MutableState<Boolean>.setSubmitting(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.getAmountInput(): String = value

private fun MutableState<String>.getCodeInput(): String = value

private fun MutableState<Long?>.getSelectedMemberId(): Long? = value

private fun MutableState<Boolean>.getProcessing(): Boolean = value

private fun MutableState<Boolean>.setProcessing(value: Boolean) {
    this.value = value
}

private fun MutableState<MemberRechargeSuccessUiState?>.getSuccessState(): MemberRechargeSuccessUiState? = value

private fun MutableState<MemberRechargeSuccessUiState?>.setSuccessState(value: MemberRechargeSuccessUiState?) {
    this.value = value
}

private fun MutableState<MemberRechargeCompletion?>.setCompletion(value: MemberRechargeCompletion?) {
    this.value = value
}

private fun MutableState<OrderQrisPaymentDialogUiState?>.setQrisState(value: OrderQrisPaymentDialogUiState?) {
    this.value = value
}

private fun MutableState<RemotePaymentResult?>.setPaymentResult(value: RemotePaymentResult?) {
    this.value = value
}

private fun MutableState<MemberRechargeOrigin?>.setOrigin(value: MemberRechargeOrigin?) {
    this.value = value
}

private fun MutableState<MemberRechargeCompletion?>.getCompletion(): MemberRechargeCompletion? = value

private fun MutableState<OrderQrisPaymentDialogUiState?>.getQrisState(): OrderQrisPaymentDialogUiState? = value

private fun MutableState<RemotePaymentResult?>.getPaymentResult(): RemotePaymentResult? = value

private fun MutableState<MemberRechargeOrigin?>.getOrigin(): MemberRechargeOrigin? = value

private fun MutableState<String>.getNoteInput(): String = value

private fun MutableState<Long>.getAmountCents(): Long = value

private fun MutableState<Long>.setAmountCents(value: Long) {
    this.value = value
}

private fun MutableState<MemberRechargePaymentSnapshot?>.getPaymentSnapshot(): MemberRechargePaymentSnapshot? = value

private fun MutableState<Boolean>.getConfirmed(): Boolean = value

private fun MutableState<Boolean>.setConfirmed(value: Boolean) {
    this.value = value
}

/**
 * Records and shows a paid recharge. It first checks the shop scope against the origin token and
 * requires a payment id, PAID status and a shop id equal to the token's shop. A repeat for an
 * already-recorded payment id then returns without effect. Otherwise it stores the completion,
 * shows its success state, calls onRefresh and launches follow-ups that may replace the success
 * state with the posted variant.
 */
internal fun showRechargeSuccess(
    completion: MemberRechargeCompletion,
    context: Context,
    completionState: MutableState<MemberRechargeCompletion?>,
    successState: MutableState<MemberRechargeSuccessUiState?>,
    active: AtomicBoolean,
    onRefresh: () -> Unit,
) {
    val origin = completion.origin
    val payment = completion.payment
    // The shop check runs before any state is written, so no success is shown for a payment from a
    // different shop scope.
    ShopDataScope.requireUnchanged(origin.token)
    // require throws IllegalArgumentException; for example, an UNPAID payment, or one whose shopId
    // differs from the origin token's shop, is rejected here.
    require(payment.id != null && payment.payStatus == PayStatus.PAID && payment.shopId == origin.token.shopId)
    // Because the id is non-null after the require above, this comparison deduplicates reliably: a
    // second delivery of the same payment neither shows success again nor triggers another
    // refresh.
    if (completionState.getCompletion()?.payment?.id == payment.id) return
    completionState.setCompletion(completion)
    successState.setSuccessState(completion.toUiState())
    // The recharge has already succeeded at this point, so a failing refresh is only logged.
    // Cancellation is still rethrown.
    try {
        onRefresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CoreLogger.e("mMember", "充值已成功，会员页面刷新通知失败 completion=$completion", e)
    }
    // The follow-ups receive the application context rather than the dialog's context.
    MemberRechargeFollowUps.launch(context.applicationContext, completion) { posted ->
        if (active.get() && completionState.getCompletion() === completion && ShopDataScope.captureTokenOrNull() == origin.token) {
            successState.setSuccessState(completion.toUiState(posted))
        }
    }
}

/**
 * Resets the QR dialog, the remote payment and the stored origin together, so none of them
 * outlives the others after success, failure or closing of the QR dialog.
 */
internal fun clearQrisState(
    qrisState: MutableState<OrderQrisPaymentDialogUiState?>,
    paymentResultState: MutableState<RemotePaymentResult?>,
    originState: MutableState<MemberRechargeOrigin?>,
) {
    qrisState.setQrisState(null)
    paymentResultState.setPaymentResult(null)
    originState.setOrigin(null)
}

/**
 * Builds a completion from the origin stored when the scan payment was created, with the result
 * copied and its status forced to PAID while its other fields are kept. requireNotNull throws if
 * the origin has already been cleared.
 */
internal fun completeScanRecharge(
    originState: MutableState<MemberRechargeOrigin?>,
    result: RemotePaymentResult,
): MemberRechargeCompletion {
    val origin = requireNotNull(originState.getOrigin())
    val payment = result.copy(payStatus = PayStatus.PAID)
    return MemberRechargeCompletion(origin = origin, payment = payment)
}

// Recharge submission flow of the member recharge dialog: checks the selected payment method
// and amount, puts the dialog into its QRIS or submitting state, and then launches the payment
// request and handles its outcome.
internal fun doRecharge(
    selectedMethod: MemberRechargePaymentMethodUiState?,
    amount: BigDecimal,
    context: Context,
    shopPayChannels: List<ShopPayChannelEntity>,
    payChannelMap: Map<Long, PayChannelEntity>,
    scope: CoroutineScope,
    paymentResultPending: MutableState<Boolean>,
    qrisShopName: MutableState<String?>,
    qrisRemotePayment: MutableState<RemotePaymentResult?>,
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    submitting: MutableState<Boolean>,
    uiState: MemberRechargeDialogUiState,
    memberBinding: ShopDataScopeToken?,
    rechargeExecutionPlan: MemberRechargeExecutionPlan,
    printRechargeReceipt: MutableState<Boolean>,
    qrisRechargeOrigin: MutableState<MemberRechargeOrigin?>,
    onRechargeSuccess: () -> Unit,
    completedRecharge: MutableState<MemberRechargeCompletion?>,
    rechargeSuccessUiState: MutableState<MemberRechargeSuccessUiState?>,
    completionObserver: AtomicBoolean,
) {
    // Repeats the canSubmit guards for direct calls: a pending unknown result, or no selected
    // method, ends the call without any message.
    if (paymentResultPending.value || selectedMethod == null) return
    // A zero or negative amount, including unparsable input, which arrives as zero, gets the
    // enter-amount toast.
    if (amount <= BigDecimal.ZERO) {
        Toaster.show(context.getString(R.string.pos_enter_top_up_amount))
        return
    }
    // The selected method is matched by shop channel id against the filtered channels; a reload
    // that removed it leads to the unavailable toast.
    val method = shopPayChannels.firstOrNull { it.id == selectedMethod.id }
    if (method == null) {
        Toaster.show(context.getString(R.string.pos_top_up_method_unavailable))
        return
    }
    // Null when the shop channel has no channelId or its id is missing from the map; the request
    // still receives the null.
    val payChannel = method.channelId?.let(payChannelMap::get)
    // memberRechargeChannelCode trims and upper-cases the code before fromValue, which may return
    // null.
    val channelCode = PaymentChannelCode.fromValue(
        method.memberRechargeChannelCode(payChannelMap),
    )
    val isScanPayment = channelCode in setOf(PaymentChannelCode.QRIS_V1, PaymentChannelCode.CDCP_V1)
    // Built only for scan methods. The label falls back to the raw channel code when blank, and
    // the QR content stays empty while loading is true.
    val scanPaymentLoadingState = channelCode
        ?.takeIf { isScanPayment }
        ?.let { code ->
            val label = method
                .resolvePaymentMethodLabel(payChannelMap)
                .ifBlank { payChannel?.code.orEmpty() }
            OrderQrisPaymentDialogUiState(
                channelCode = code,
                title = label,
                shopName = qrisShopName.value.orEmpty(),
                payName = label,
                amount = amount,
                qrContent = "",
                loading = true,
            )
        }
    // The loading QR dialog appears before the request starts, and any remote payment left over
    // from an earlier attempt is cleared first.
    if (scanPaymentLoadingState != null) {
        qrisRemotePayment.value = null
        qrisDialogState.value = scanPaymentLoadingState
    }
    // Set before the coroutine launches, so a second tap during recomposition already sees the
    // dialog as busy.
    submitting.value = true
    scope.launchIsolated {
        try {
            // The block's result has three outcomes: a completion means the payment is paid, null
            // means a scan payment is waiting in its QR dialog, and a failure carries the
            // exception.
            val pendingRecharge = runCatching {
                // A null binding token throws here and is handled as an ordinary payment failure.
                val memberBinding = requireNotNull(memberBinding)
                ShopDataScope.requireUnchanged(memberBinding)
                val database = CoreDatabaseManager.getDatabase()
                // The origin fixes the print choice, the member, the amount and the label at
                // submit time; later changes in the dialog do not affect it.
                val pendingRecharge = MemberRechargeOrigin(
                    database = database,
                    token = memberBinding,
                    member = uiState,
                    amount = amount,
                    paymentLabel = method.resolvePaymentMethodLabel(payChannelMap),
                    shouldPrint = printRechargeReceipt.value,
                )
                if (isScanPayment) {
                    // This check cannot fail on this branch: the loading state is non-null
                    // whenever isScanPayment is true, because the code is then one of the two set
                    // members.
                    val pendingState = checkNotNull(scanPaymentLoadingState) { "充值方式不可用" }
                    // For CDCP_V1 the QR code is rendered locally, so the server's qrCode is
                    // neither required nor shown. The dialog gets an empty qrContent.
                    val generatesLocalQrCode = pendingState.channelCode ==
                        PaymentChannelCode.CDCP_V1
                    // A recharge has no order, hence orderId 0. The target comes from the
                    // promotion plan, and fallbackPayStatus is UNPAID only on this scan path.
                    val payment = PaymentRemoteRepository.createCommonPayment(
                        orderId = 0L,
                        amount = amount,
                        paymentMethod = method,
                        payChannel = payChannel,
                        vipMemId = uiState.memberId,
                        targetId = rechargeExecutionPlan.promotionTargetId,
                        paySourceEnum = PaymentPaySourceEnum.RECHARGE,
                        source = PaymentRequestSource.POS,
                        fallbackPayStatus = PayStatus.UNPAID,
                    )
                    // A scan payment that is already paid skips the QR dialog and completes
                    // directly.
                    if (payment.payStatus == PayStatus.PAID) {
                        MemberRechargeCompletion(
                            origin = pendingRecharge,
                            payment = payment,
                        )
                    } else {
                        // QRIS needs a payment id, a transaction id and a server QR code. CDCP_V1
                        // needs only the id and the transaction id, because its QR code is drawn
                        // locally.
                        val hasActionableQrisPayment = pendingState.channelCode ==
                            PaymentChannelCode.QRIS_V1 &&
                            payment.id != null &&
                            !payment.transactionId.isNullOrBlank() &&
                            !payment.qrCode.isNullOrBlank()
                        val hasActionableGenericScanPayment = generatesLocalQrCode &&
                            payment.id != null &&
                            !payment.transactionId.isNullOrBlank()
                        // The lazy message block throws by itself, so the failure surfaces as
                        // RemotePaymentCreatedLocalStateException carrying the payment id, not as
                        // IllegalStateException.
                        check(hasActionableQrisPayment || hasActionableGenericScanPayment) {
                            throw RemotePaymentCreatedLocalStateException(
                                orderId = 0L,
                                paymentId = payment.id,
                                cause = IllegalStateException("支付信息不完整，请重新发起支付"),
                            )
                        }
                        // The payment and the origin are stored before the dialog leaves its
                        // loading state; completeScanRecharge later reads the origin from this
                        // state.
                        qrisRemotePayment.value = payment
                        qrisRechargeOrigin.value = pendingRecharge
                        qrisDialogState.value = pendingState.copy(
                            loading = false,
                            qrContent = if (generatesLocalQrCode) {
                                ""
                            } else {
                                payment.qrCode.orEmpty()
                            },
                            payNo = payment.payNo,
                        )
                        // Null makes onSuccess do nothing, leaving the QR dialog open until a
                        // status check completes the payment.
                        null
                    }
                } else {
                    val payment = PaymentRemoteRepository.createCommonPayment(
                        orderId = 0L,
                        amount = amount,
                        paymentMethod = method,
                        payChannel = payChannel,
                        vipMemId = uiState.memberId,
                        targetId = rechargeExecutionPlan.promotionTargetId,
                        paySourceEnum = PaymentPaySourceEnum.RECHARGE,
                        source = PaymentRequestSource.POS,
                    )
                    if (payment.payStatus == PayStatus.PAID) {
                        MemberRechargeCompletion(
                            origin = pendingRecharge,
                            payment = payment,
                        )
                    } else {
                        // A direct payment that is not PAID is turned into a failure that carries
                        // the payment id, so the failure handler can decide whether the result
                        // needs confirmation.
                        throw RemotePaymentCreatedLocalStateException(
                            orderId = 0L,
                            paymentId = payment.id,
                            cause = IllegalStateException("充值支付尚未确认到账 payment=$payment"),
                        )
                    }
                }
            }.onFailure { throwable ->
                // Cancellation is not a payment failure; let it propagate.
                if (throwable is CancellationException) throw throwable
            }
            // The QR state is cleared before success is shown, so the QR dialog closes as the
            // success state appears.
            pendingRecharge.onSuccess { completion ->
                if (completion != null) {
                    clearQrisState(qrisDialogState, qrisRemotePayment, qrisRechargeOrigin)
                    showRechargeSuccess(
                        completion,
                        context,
                        completedRecharge,
                        rechargeSuccessUiState,
                        completionObserver,
                        onRechargeSuccess,
                    )
                }
            }.onFailure { throwable ->
                clearQrisState(qrisDialogState, qrisRemotePayment, qrisRechargeOrigin)
                // When confirmation is required, the pending flag blocks further submissions for
                // this member until the reset effect clears it.
                val paymentResultUnknown = throwable.requiresPaymentResultConfirmation()
                paymentResultPending.value = paymentResultUnknown
                CoreLogger.e(
                    "mPayment",
                    (
                        "会员充值未完成 memberId=${uiState.memberId} " +
                            "resultUnknown=$paymentResultUnknown"
                        ),
                    throwable,
                )
                // An unknown result shows the core paying text. Otherwise the message is the
                // request failure text when one resolves, falling back to the generic retry
                // message.
                CoreProminentNoticeManager.showError(
                    message = if (paymentResultUnknown) {
                        context.getString(com.selvero.xyxpos.core.R.string.core_paying)
                    } else {
                        throwable.requestFailureTextOrNull()?.resolve(context)
                            ?: context.getString(R.string.pos_top_up_payment_failed_try_again)
                    },
                )
            }
        } finally {
            // Runs on success, on failure and on rethrown cancellation alike, so the submitting
            // flag is always released.
            submitting.value = false
        }
    }
}

/**
 * Dialog header with the top-up title. Its close action calls onBack and is disabled while
 * loading, and the sizes are plain numbers that are passed straight to CoreDialogHeader.
 */
@Composable
internal fun MemberRechargeHeader(
    onBack: () -> Unit,
    loading: Boolean,
) {
    // Back is disabled while a recharge is in progress.
    CoreDialogHeader(
        title = stringResource(R.string.pos_balance_top_up),
        onClose = onBack,
        closeEnabled = !loading,
        height = 101,
        horizontalPadding = 42,
        closeIconSize = 24,
        titleFontSize = 32,
        titleFontWeight = FontWeight.Medium,
        dividerColor = Color(0xFFE4E4E4),
    )
}

/**
 * Scrollable left column that stacks the member summary, the balance, the optional activity
 * section and the payment grid. The submitting flag disables both activity and payment cards, and
 * paymentLoading is inverted into the grid's isLoaded.
 */
@Composable
internal fun MemberRechargeLeftPanel(
    modifier: Modifier,
    memberName: String,
    memberPhone: String,
    memberCode: String,
    memberBalanceText: String,
    activityAmounts: List<MemberRechargeActivityAmountUiState>,
    selectedActivityId: String,
    paymentMethods: List<MemberRechargePaymentMethodUiState>,
    paymentLoading: Boolean,
    selectedPaymentId: Long?,
    submitting: Boolean,
    onActivitySelected: (MemberRechargeActivityAmountUiState) -> Unit,
    onPaymentSelected: (MemberRechargePaymentMethodUiState) -> Unit,
) {
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.sdp(), vertical = 30.sdp()),
        verticalArrangement = Arrangement.spacedBy(16.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        MemberRechargeMemberSummaryCard(
            memberName = memberName,
            phone = memberPhone,
            memberCode = memberCode,
        )
        MemberRechargeBalanceCard(memberBalanceText = memberBalanceText)
        // The activity section is only shown when there are recharge activities.
        if (activityAmounts.isNotEmpty()) {
            Text(
                text = stringResource(R.string.pos_select_top_up_activity),
                color = Color(0xFF19191C),
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 12.sdp()),
            )
            MemberRechargeActivitySection(
                activities = activityAmounts,
                selectedActivityId = selectedActivityId,
                disabled = submitting,
                onActivityClick = onActivitySelected,
            )
        }
        Text(
            text = stringResource(R.string.pos_select_top_up_payment_method),
            color = Color(0xFF19191C),
            fontSize = 22.ssp(),
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 12.sdp()),
        )
        MemberRechargePaymentGrid(
            list = paymentMethods,
            isLoaded = !paymentLoading,
            selectedId = selectedPaymentId,
            isProcessing = submitting,
            onSelect = onPaymentSelected,
        )
    }
}
/**
 * The weighted empty Box between label and amount pushes the amount to the right edge of the card.
 */
@Composable
private fun MemberRechargeBalanceCard(memberBalanceText: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.sdp())
            .background(Color(0xFFFFF5EE), RoundedCornerShape(9.sdp()))
            .padding(horizontal = 16.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = stringResource(R.string.pos_balance),
            color = Color(0xFF19191C),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Bold,
        )
        Box(modifier = Modifier.weight(1f))
        // A blank balance is shown as "0".
        Text(
            text = memberBalanceText.ifBlank { "0" },
            color = Color(0xFFFF5C00),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Lays out activity cards two per row, each with equal weight. For example, 5 activities give
 * rowCount 3, with rows holding indices 0–1, 2–3, and 4 plus an empty cell.
 */
@Composable
private fun MemberRechargeActivitySection(
    activities: List<MemberRechargeActivityAmountUiState>,
    selectedActivityId: String,
    disabled: Boolean,
    onActivityClick: (MemberRechargeActivityAmountUiState) -> Unit,
) {
    // Returns before any layout for an empty list, even though the left panel already skips the
    // section in that case.
    if (activities.isEmpty()) return

    Column(
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        // Two cards per row; an odd last card is paired with an empty cell.
        val rowCount = (activities.size + 1) / 2
        repeat(rowCount) { rowIndex ->
            val fromIndex = rowIndex * 2
            val toIndexExclusive = minOf(fromIndex + 2, activities.size)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.sdp()),
                verticalAlignment = Alignment.Top,
            ) {
                for (index in fromIndex until toIndexExclusive) {
                    val state = activities[index]
                    MemberRechargeActivityCard(
                        state = state,
                        selected = selectedActivityId == state.id,
                        enabled = !disabled,
                        onClick = { onActivityClick(state) },
                        modifier = Modifier.weight(1f),
                    )
                }
                if (toIndexExclusive - fromIndex == 1) {
                    Box(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * A selected card gets an orange border on a light orange fill. Both texts come from resource ids
 * with their argument lists spread as format arguments, each limited to one ellipsized line.
 */
@Composable
private fun MemberRechargeActivityCard(
    state: MemberRechargeActivityAmountUiState,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val cardShape = RoundedCornerShape(9.sdp())
    val backgroundColor = if (selected) Color(0xFFFFF5EE) else Color.White
    val borderColor = if (selected) Color(0xFFFF5C00) else Color(0xFFE4E4E4)

    Column(
        modifier = modifier
            .height(74.sdp())
            .background(backgroundColor, cardShape)
            .border(1.sdp(), borderColor, cardShape)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = stringResource(
                state.titleResId,
                *state.titleArguments.toTypedArray(),
            ),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Medium,
            color = Color(0xFF19191C),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = stringResource(
                state.supportingResId,
                *state.supportingArguments.toTypedArray(),
            ),
            modifier = Modifier.padding(top = 4.sdp()),
            fontSize = 16.ssp(),
            color = Color(0xFF828487),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// Payment method grid of the member recharge dialog: a loading indicator until the
// methods are loaded, an empty-state message, or rows of payment method cards, three per row.
@Composable
private fun MemberRechargePaymentGrid(
    list: List<MemberRechargePaymentMethodUiState>,
    isLoaded: Boolean,
    selectedId: Long?,
    isProcessing: Boolean,
    onSelect: (MemberRechargePaymentMethodUiState) -> Unit
) {
    if (!isLoaded) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.sdp()),
            contentAlignment = Alignment.TopStart,
        ) {
            CoreContentLoadingView(backgroundColor = Color.White)
        }
        return
    }
    if (list.isEmpty()) {
        Text(
            text = stringResource(R.string.pos_no_top_up_methods_available),
            color = Color(0xFF9CA3AF),
            fontSize = 16.ssp(),
        )
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(15.sdp())) {
        val columns = 3
        // Ceiling division: for example, 7 methods with 3 columns give 3 rows, and the last row
        // holds 1 card plus 2 spacers.
        val rows = (list.size + columns - 1) / columns
        repeat(rows) { rowIndex ->
            val start = rowIndex * columns
            val end = (start + columns).coerceAtMost(list.size)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                verticalAlignment = Alignment.Top,
            ) {
                for (i in start until end) {
                    val item = list[i]
                    PaymentMethodSelectionCard(
                        paymentMethodType = item.paymentMethodType,
                        label = item.label,
                        iconUrl = item.iconUrl,
                        selected = selectedId == item.id,
                        enabled = !isProcessing,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        labelResId = item.labelResId,
                        onClick = remember(onSelect, item) { { onSelect(item) } },
                    )
                }
                // Fill the last row with empty cells so the cards keep the same width
                repeat(columns - (end - start)) {
                    Spacer(modifier = Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
}

/**
 * Draws a vertical dashed line, 1 sdp wide and at full height, through the centre of its canvas,
 * with 8 px dashes and 8 px gaps.
 */
@Composable
@Suppress("FunctionName")
fun MemberRechargeDashedDivider() {
    val strokeWidth = 1.sdp()
    Canvas(
        modifier = Modifier
            .fillMaxHeight()
            .width(1.sdp())
    ) {
        drawLine(
            color = Color(0xFFE4E4E4),
            start = Offset(size.width / 2f, 0f),
            end = Offset(size.width / 2f, size.height),
            strokeWidth = strokeWidth.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
        )
    }
}

private fun BigDecimal.toRechargeAmountText(): String {
    return CoreMoneyFormatter.formatDisplayNumber(this)
}

/**
 * The code is trimmed and upper-cased with Locale.ROOT; a missing channel id, or a channel absent
 * from the map, gives an empty string.
 */
private fun ShopPayChannelEntity.memberRechargeChannelCode(
    payChannelMap: Map<Long, PayChannelEntity>
): String {
    return (channelId?.let(payChannelMap::get)?.code.orEmpty()).trim().uppercase(Locale.ROOT)
}

/**
 * The type is normalized to upper case, and a blank or null type becomes FIXED. The gift is
 * computed with the amount equal to the threshold, so a fixed card shows the gift earned at
 * exactly its minimum top-up.
 */
private fun MemberPromotionEntity.toRechargeActivityAmountUiState(): MemberRechargeActivityAmountUiState {
    val normalizedType = type.orEmpty().trim().uppercase(Locale.ROOT).ifBlank { "FIXED" }
    val giftAmount = calculateMemberRechargeGiftAmount(
        type = normalizedType,
        minimumAmount = standards,
        value = value,
        amount = standards
    )
    return MemberRechargeActivityAmountUiState(
        id = id.toString(),
        targetId = id,
        type = normalizedType,
        standards = standards,
        value = value,
        titleResId = if (normalizedType == "PERCENTAGE") {
            R.string.pos_top_up_any_amount
        } else {
            R.string.pos_top_up_amount_short_format
        },
        titleArguments = if (normalizedType == "PERCENTAGE") {
            emptyList()
        } else {
            listOf(standards.toRechargeAmountText())
        },
        supportingResId = if (normalizedType == "PERCENTAGE") {
            R.string.pos_get_format
        } else {
            R.string.pos_top_up_gift_value_format
        },
        supportingArguments = if (normalizedType == "PERCENTAGE") {
            listOf(CoreMoneyFormatter.format(value))
        } else {
            listOf(giftAmount.toRechargeAmountText())
        }
    )
}

/**
 * The label falls back to the channel name when the resolved label is blank. The label resource
 * comes from the resolver when it gives one; otherwise it is null when a label exists, or the
 * generic top-up method string when none does.
 */
private fun ShopPayChannelEntity.toRechargePaymentMethodUiState(
    payChannelMap: Map<Long, PayChannelEntity>
): MemberRechargePaymentMethodUiState {
    val channel = channelId?.let(payChannelMap::get)
    val safeTitle = this.resolvePaymentMethodLabel(payChannelMap).ifBlank { name.orEmpty() }
    val methodType = this.resolvePaymentMethodType(payChannelMap)
    return MemberRechargePaymentMethodUiState(
        id = id,
        label = safeTitle,
        code = channel?.code.orEmpty(),
        paymentMethodType = methodType,
        iconUrl = this.resolvePaymentMethodIconUrl(payChannelMap),
        labelResId = this.resolvePaymentMethodLabelResId(methodType) ?: when {
            safeTitle.isNotBlank() -> null
            else -> R.string.pos_top_up_method
        }
    )
}
