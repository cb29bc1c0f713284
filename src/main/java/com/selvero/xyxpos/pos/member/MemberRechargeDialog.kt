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

@Composable
fun MemberRechargeDialog(
    uiState: MemberRechargeDialogUiState,
    onDismiss: () -> Unit,
    onRechargeSuccess: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var isSubmitting by remember { mutableStateOf(false) }
    // Keyed on the member, unlike isSubmitting, which carries over when the member changes.
    var isPaymentResultPending by remember(uiState.memberId) { mutableStateOf(false) }
    var amountInput by remember(uiState.memberId) {
        // Keeps at most 10 integer digits of the initial amount.
        mutableStateOf(CoreMoneyInput.filter(uiState.initialAmount, maxIntegerDigits = 10))
    }
    var selectedPromotionId by remember(uiState.memberId) { mutableStateOf<String?>(null) }
    var selectedPaymentMethodId by remember(uiState.memberId) { mutableStateOf<Long?>(null) }
    var printReceiptAfterRecharge by remember(uiState.memberId) { mutableStateOf(true) }
    var rechargeSuccessUiState by remember(uiState.memberId) { mutableStateOf<MemberRechargeSuccessUiState?>(null) }
    var paymentRecordId by remember(uiState.memberId) { mutableStateOf<String?>(null) }
    // A new flag is created for each member, and the DisposableEffect below is keyed on it, so
    // switching member or leaving composition sets the previous flag to false.
    val dialogAlive = remember(uiState.memberId) { AtomicBoolean(true) }
    DisposableEffect(dialogAlive) {
        onDispose {
            dialogAlive.set(false)
        }
    }
    var actionError by remember { mutableStateOf<String?>(null) }
    var submitResultEventKey by remember { mutableStateOf<String?>(null) }
    var submitFailureEventKey by remember { mutableStateOf<String?>(null) }
    var qrisShopName by remember { mutableStateOf("QRIS Merchant") }
    val shopBindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    var paymentSnapshotRefreshToken by remember { mutableStateOf(0L) }
    // 订单同步完成后刷新支付来源。
    LifecycleAwareOrderSyncObserver(
        owner = "MemberRechargeDialog",
        onUploadCompleted = {
            paymentSnapshotRefreshToken += 1
        },
        onReconcileCompleted = {
            paymentSnapshotRefreshToken += 1
        }
    )
    // Re-captured whenever the shop binding generation changes or an order sync completes, which
    // is what lets the shop-mismatch check below fire.
    val paymentSource = remember(shopBindingGeneration, paymentSnapshotRefreshToken) {
        MemberRechargePaymentSource.captureOrNull()
    }
    val paymentShopId = paymentSource?.shopToken?.shopId
    // Captured once per member and never refreshed, so it keeps the shop the dialog opened under
    // even after paymentSource changes.
    val bindingShopToken = remember(uiState.memberId) { paymentSource?.shopToken }
    CoreLaunchedEffect(paymentSource?.shopToken, bindingShopToken) {
        // 当前门店与弹窗打开时绑定的门店不一致时关闭弹窗。
        if (paymentSource?.shopToken != bindingShopToken) {
            onDismiss()
        }
    }
    val cachedPaymentSnapshot = remember(paymentSource) {
        MemberRechargePaymentRuntimeCache.peek(paymentSource)
    }
    // Seeded from the cached snapshot for this source, and reset whenever the shop token changes.
    var paymentSnapshot by remember(paymentSource?.shopToken) { mutableStateOf(cachedPaymentSnapshot) }
    val paymentMethods = paymentSnapshot?.methods ?: emptyList()
    val snapshotPayChannelMap = paymentSnapshot?.payChannelMap ?: emptyMap()
    val rawShopPayChannels = paymentSnapshot?.rawShopPayChannels ?: emptyList()
    var paymentMethodsContentReady by remember(paymentSource?.shopToken) {
        mutableStateOf(cachedPaymentSnapshot != null)
    }
    val memberPromotions by ShopInfoManager.promotionState.collectAsStateWithLifecycle()
    val shopPromotions = remember(memberPromotions, paymentShopId) {
        memberPromotions.filter { it.deptId == paymentShopId }
    }
    // 仅展示启用的充值活动，按充值门槛升序排列。
    val activityAmounts = remember(shopPromotions) {
        shopPromotions
            .filter { it.status }
            .map { toRechargeActivityAmountUiState(it) }
            .sortedBy { it.standards }
    }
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
        // A source for a different shop is ignored here; the dismiss effect above closes the
        // dialog in that case.
        if (source.shopToken != bindingShopToken) return@CoreLaunchedEffect
        val config = try {
            withContext(Dispatchers.IO) {
                loadSettlementConfig()
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Throwable) {
            CoreLogger.e(TAG, "会员充值支付方式加载失败", cause)
            // Marked ready even on failure, so the dialog shows an empty method list instead of
            // waiting indefinitely.
            paymentMethodsContentReady = true
            return@CoreLaunchedEffect
        }
        val payChannels = config.payChannels
        // If two channels share an id, the later one wins.
        val payChannelMap = payChannels.associateBy { it.id }
        val rechargePaymentShopChannels = config.shopPayChannels.filter { shopPayChannel ->
            val payChannel = payChannelMap[shopPayChannel.channelId]
            shopPayChannel.isAvailablePayment(payChannel) &&
                PaymentChannelCode.fromValue(payChannel?.code) != PaymentChannelCode.MEMBER_PAY
        }
        val loadedSnapshot = MemberRechargePaymentSnapshot(
            methods = rechargePaymentShopChannels.map { shopPayChannel ->
                toRechargePaymentMethodUiState(shopPayChannel, payChannelMap)
            },
            payChannelMap = payChannelMap,
            rawShopPayChannels = rechargePaymentShopChannels
        )
        // The snapshot and ready flag change only when the cache accepts the update; otherwise the
        // previous snapshot stays on screen.
        if (MemberRechargePaymentRuntimeCache.update(source, loadedSnapshot)) {
            paymentSnapshot = loadedSnapshot
            paymentMethodsContentReady = true
        }
    }

    // 加载 QRIS 动态码的门店名称。
    CoreLaunchedEffect(uiState.memberId) {
        qrisShopName = withContext(Dispatchers.IO) {
            loadQrisShopName()
        }
    }

    // 会员或初始金额变化时重新初始化充值弹窗状态
    CoreLaunchedEffect(uiState.memberId, uiState.initialAmount) {
        amountInput = CoreMoneyInput.filter(uiState.initialAmount, maxIntegerDigits = 10)
        selectedPromotionId = null
        selectedPaymentMethodId = null
        printReceiptAfterRecharge = true
        rechargeSuccessUiState = null
        isPaymentResultPending = false
    }

    val enteredAmount = CoreMoneyInput.parse(amountInput)
    // Unparseable or empty input counts as zero, which keeps canSubmit false.
    val enteredAmountValue = enteredAmount ?: BigDecimal.ZERO

    val selectedPromotion = activityAmounts.firstOrNull { it.id == selectedPromotionId }
    val selectedPaymentMethod = paymentMethods.firstOrNull { method ->
        val selectedId = selectedPaymentMethodId
        // With nothing selected, no method matches.
        selectedId != null && method.id == selectedId
    }
    val executionPlan = resolveMemberRechargeExecutionPlan(
        selectedPromotion,
        enteredAmountValue
    )
    val expectedGiftAmount = executionPlan.giftAmount
    // The gift is added to the entered amount and then rounded, for example 100 entered plus a 20
    // gift gives 120.
    val expectedTotalAmount = CoreMoneyFormatter.round(
        enteredAmountValue.add(expectedGiftAmount)
    )
    val isBusy = isSubmitting || isPaymentResultPending
    // 支付方式已选、金额大于零且门店未切换时才允许提交。
    val canSubmit = !isBusy &&
        selectedPaymentMethod != null &&
        enteredAmountValue > BigDecimal.ZERO &&
        bindingShopToken == paymentSource?.shopToken

    AutoSizeDialog(
        onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = !isSubmitting && actionError == null,
            dismissOnClickOutside = false
        )
    ) {
        Box(
            modifier = Modifier
                .width(520.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(CoreColor.White)
                .padding(PaddingValues(start = 8.dp, top = 13.dp, end = 8.dp, bottom = 15.dp))
        ) {
            // 会员信息
            Row(
                modifier = Modifier.padding(top = 24.dp, start = 16.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // takeLast(4) returns the whole phone string when it is shorter than four
                    // characters.
                    Text("${uiState.memberName} (${uiState.memberPhone.takeLast(4)})", style = CoreText.TitleMediumBold)
                }
            }
        }
    }
}

private const val TAG = "mMember"
