/*
 * Shows a member-payment dialog in which the cashier keys in an amount to charge against a
 * selected member's balance. OrderMemberPaymentDialog fetches the member by id and keeps usable,
 * disabled, balance and loading flags keyed on memberId. It publishes the loaded member to the
 * customer display under a per-dialog token and overlays its flags on a copy of uiState.
 * OrderMemberPaymentDialogContent owns the typed amount text and caps key input at the remaining
 * amount. It lays out the member card, amount panel and keypad as a portrait column or a landscape
 * row. A confirm goes through onConfirmLimited, which rechecks the remaining amount, usability and
 * balance before the caller's onConfirm runs.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreMoneyInput
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.MemberPaymentAvailability
import com.selvero.xyxpos.pos.bean.order.OrderMemberPaymentDialogUiState
import com.selvero.xyxpos.pos.member.publishToCustomerDisplay

import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * 订单会员支付 Dialog。
 *
 * 负责根据待收金额、会员可用余额和输入状态展示会员支付与余额校验规则。
 */
@Composable
fun OrderMemberPaymentDialog(
    uiState: OrderMemberPaymentDialogUiState,
    onDismiss: () -> Unit,
    onMemberClick: () -> Unit = {},
    onConfirm: (BigDecimal) -> Unit,
) {
    // 会员资料只在当前弹窗中参与余额与禁用判断。
    val context = LocalContext.current
    // In an IDE preview the member starts usable and is never fetched, so the layout renders
    // without calling the repository.
    val isPreview = LocalInspectionMode.current
    // These four flags are remembered with memberId as the key, so choosing another member drops
    // the old values. memberUsable starts true only in preview. memberLoading starts true only
    // outside preview when a member id exists, so the card shows loading from the first frame.
    var memberUsable by remember(uiState.memberId) { mutableStateOf(isPreview) }
    var memberDisabled by remember(uiState.memberId) { mutableStateOf(false) }
    var memberBalance by remember(uiState.memberId) { mutableStateOf<BigDecimal?>(null) }
    var memberLoading by remember(uiState.memberId) { mutableStateOf(!isPreview && uiState.memberId != null) }
    // The effect reads this after its suspending fetch returns, so the customer display gets the
    // latest remaining amount rather than the value captured when the effect started.
    val currentRemainingAmount by rememberUpdatedState(uiState.remainingAmount)
    // 本弹窗的客显会员内容使用独立 token。
    val memberDisplayToken = remember { CustomerDisplayManager.createMemberContentToken() }

    // The effect is keyed on memberId, preview mode and the token, and loads the member for the
    // dialog.
    CoreLaunchedEffect(uiState.memberId, isPreview, memberDisplayToken) {
        // This is called before the null and preview returns, so it happens on every run of the
        // effect, including one where the member was removed.
        CustomerDisplayManager.clearMemberInfoIfVisible(memberDisplayToken)

        // With no member selected, the flags keep their remembered defaults: not usable, not
        // disabled, no balance and not loading.
        val memberId = uiState.memberId ?: return@CoreLaunchedEffect
        if (isPreview) {
            return@CoreLaunchedEffect
        }

        // The state goes back to loading before the fetch, so the card shows loading and
        // onConfirmLimited returns early while the request is in flight.
        memberUsable = false
        memberBalance = null
        memberDisabled = false
        memberLoading = true
        // 先等待一帧绘制“查询中”，再查询会员。
        withFrameNanos { }
        // runCatching would also catch coroutine cancellation, for example when the member changes
        // or the dialog closes mid-fetch. On the JVM, Kotlin's CancellationException is this
        // java.util.concurrent type, so rethrowing it ends the effect instead of logging it as a
        // failed lookup.
        val memberEntity = runCatching {
            MemberRemoteRepository.fetchMemberById(memberId)
        }.getOrElse { throwable ->
            if (throwable is CancellationException) {
                throw throwable
            }
            // Any other failure is logged with the member id and remaining amount, and then
            // becomes null, the same outcome as a member that was not found.
            CoreLogger.e("MemberPayment", "会员支付资料查询失败 memberId=$memberId remainingAmount=${uiState.remainingAmount}", throwable)
            null
        }
        // Worked cases: a failed fetch gives disabled false, balance null and usable false. A
        // disabled member gives usable false and switches the confirm text to pos_disabled. A
        // found member with a null totalAmount also gives usable false.
        memberDisabled = memberEntity?.isDisabled == true
        memberBalance = memberEntity?.totalAmount
        memberUsable = memberEntity != null && !memberDisabled && memberBalance != null
        memberLoading = false
        // Only a loaded member is published, and the amount due is the latest remaining amount
        // from uiState.
        if (memberEntity != null) {
            memberEntity.publishToCustomerDisplay(
                context = context,
                ownerToken = memberDisplayToken,
                amountDue = currentRemainingAmount,
            )
        }
    }

    // Keyed on Unit, this registers once. onDispose runs when the dialog leaves composition, so
    // the content tied to this token is released no matter how the dialog closed.
    DisposableEffect(Unit) {
        onDispose {
            // 离开时清理本弹窗的客显会员内容。
            CustomerDisplayManager.onMemberContentDisposed(memberDisplayToken)
        }
    }

    // The requested size is 700 by 1240 in portrait and 1060 by 680 in landscape. These are passed
    // to BaseDialog as widthDp and heightDp.
    AutoSizeDialog(onDismiss) {
        val windowMetrics = LocalComposeWindowMetrics.current
        val targetAutoWidth = if (windowMetrics.isPortrait) {
            700f
        } else {
            1060f
        }
        val targetAutoHeight = if (windowMetrics.isPortrait) {
            1240f
        } else {
            680f
        }

        // A tap on the scrim dismisses the dialog, but the back key does not.
        BaseDialog(config = BaseDialogConfig(
            dismissOnClickOutside = true, scrimColor = Color(0xB3121119),
            dismissOnBackPress = false,
            widthDp = targetAutoWidth, heightDp = targetAutoHeight,
            cornerRadiusDp = 16f,
            background = DialogBackground.ColorBackground(color = Color.White),
        ), onDismiss = onDismiss) {
            // The member counts as usable only when both the caller's uiState and the local fetch
            // say so. Either one being false disables payment.
            val effectiveMemberUsable = uiState.memberUsable && memberUsable
            val effectiveMemberBalance = memberBalance
            val effectiveMemberLoading = memberLoading
            // The content only sees this merged copy. The caller's uiState stays untouched, and
            // onConfirmLimited checks its fields together with the local flags.
            val displayUiState = uiState.copy(
                confirmButtonTextResId = if (memberDisabled) {
                    R.string.pos_disabled
                } else {
                    uiState.confirmButtonTextResId
                },
                memberUsable = effectiveMemberUsable,
                availableBalance = effectiveMemberBalance,
                memberLoading = effectiveMemberLoading,
                memberDisabled = memberDisabled
            )
            // The checks run in a fixed order. Over the remaining amount gives an error; a missing
            // balance or an unusable member returns silently; over the balance gives an error
            // naming the member. Example: remaining 50 and balance 30. An input of 60 fails the
            // first check even if the balance were 100. An input of 40 fails the balance check and
            // shows 30 and 40.
            val onConfirmLimited: (BigDecimal) -> Unit = onConfirm@{ inputAmount ->
                if (inputAmount > uiState.remainingAmount) {
                    CoreProminentNoticeManager.showError(
                        context.getString(
                            R.string.pos_member_payment_exceeds_remaining_format,
                            uiState.remainingAmount.toMemberPaymentCurrencyText(),
                        )
                    )
                    return@onConfirm
                }
                // A null balance means the fetch is still running or has failed, so the confirm is
                // dropped without a message.
                val balance = memberBalance ?: return@onConfirm
                if (!memberUsable || !uiState.memberUsable) {
                    return@onConfirm
                }
                // The member is named by memberText, or by the id string when memberText is blank.
                if (inputAmount > balance) {
                    CoreProminentNoticeManager.showError(
                        context.getString(
                            com.selvero.xyxpos.corebase.R.string.core_dynamic_member_has_insufficient_for_format,
                            uiState.memberText.ifBlank { uiState.memberId.toString() },
                            CoreMoneyFormatter.format(balance, true),
                            CoreMoneyFormatter.format(inputAmount, true),
                        )
                    )
                    return@onConfirm
                }
                onConfirm(inputAmount)
            }
            // The content gets displayUiState and the guarded confirm, never the caller's raw
            // onConfirm.
            OrderMemberPaymentDialogContent(
                uiState = displayUiState,
                onDismiss = onDismiss,
                onMemberClick = onMemberClick,
                onConfirm = onConfirmLimited,
            )
        }
    }
}

/**
 * 会员支付 Dialog 内容。
 *
 * 负责承接 pos 业务层的金额、会员和按钮状态，不直接依赖 ViewModel 或异步查询。
 */
@Composable
fun OrderMemberPaymentDialogContent(
    uiState: OrderMemberPaymentDialogUiState,
    onDismiss: () -> Unit,
    onMemberClick: () -> Unit,
    onConfirm: (BigDecimal) -> Unit,
) {
    // 输入金额只在弹窗内部维护；会员切换和余额更新由顶部 uiState 回调进入。
    val context = LocalContext.current
    // A negative remaining amount is raised to zero, so the input cap is never below zero.
    // Example: remaining -5 gives a cap of 0.
    val maxInputAmount = uiState.remainingAmount.coerceAtLeast(BigDecimal.ZERO)
    // The starting amount is clamped into zero..cap. Example: an initialAmount of 80 with 50
    // remaining starts as 50.
    val initialInputAmount = uiState.initialAmount.coerceIn(BigDecimal.ZERO, maxInputAmount)
    // This is remembered without a key, so recomposition keeps what the user typed. Outside
    // changes reach the text only through the effect below.
    var amountText by remember {
        mutableStateOf(initialInputAmount.toMemberPaymentInputText())
    }
    // This is set on the first key press and never reset in this function. After that, later
    // initialAmount or cap changes no longer overwrite the typed text.
    var hasUserEdited by remember { mutableStateOf(false) }

    // This re-derives the text from a new initialAmount or cap, but only while the user has not
    // typed.
    CoreLaunchedEffect(uiState.initialAmount, maxInputAmount) {
        if (!hasUserEdited) {
            amountText = uiState.initialAmount.coerceIn(BigDecimal.ZERO, maxInputAmount).toMemberPaymentInputText()
        }
    }

    // Text that cannot be parsed is treated as zero for availability and confirm.
    val amountValue = CoreMoneyInput.parse(amountText) ?: BigDecimal.ZERO
    val paymentAvailability = uiState.paymentAvailability(amountValue)
    // Only READY enables the confirm button. The availability comes from the merged uiState, which
    // includes the fetched balance.
    val canSubmit = paymentAvailability == MemberPaymentAvailability.READY
    val availableBalance = uiState.availableBalance
    // The shortfall is the amount minus the balance, floored at zero. Example: amount 40 and
    // balance 30 give 10, and amount 20 gives 0. With no balance known the text is empty.
    val shortfallText = if (availableBalance != null) {
        amountValue.subtract(availableBalance)
            .coerceAtLeast(BigDecimal.ZERO)
            .toMemberPaymentCurrencyText()
    } else {
        ""
    }
    val isInsufficient = paymentAvailability == MemberPaymentAvailability.INSUFFICIENT

    // UI 层只拼装展示文案。
    val memberName = when {
        uiState.memberId == null -> stringResource(R.string.pos_no_member_selected)
        uiState.memberText.isNotBlank() -> uiState.memberText
        else -> stringResource(com.selvero.xyxpos.core.R.string.core_common_member_format, uiState.memberId)
    }
    val titleText = uiState.titleResId?.let { stringResource(it) }
    // No member overrides everything with a select prompt. Next comes a resource id, which
    // includes pos_disabled for a disabled member. Last is the plain confirmButtonText.
    val confirmText = when {
        uiState.memberId == null -> stringResource(R.string.pos_please_select_a_member)
        uiState.confirmButtonTextResId != null -> stringResource(uiState.confirmButtonTextResId)
        else -> uiState.confirmButtonText
    }
    // Loading wins over a known balance. With neither, a placeholder dash pair is shown.
    val balanceText = when {
        uiState.memberLoading -> stringResource(R.string.pos_loading)
        availableBalance != null -> availableBalance.toMemberPaymentCurrencyText()
        else -> "--"
    }

    // Each key press builds the next text with reduceByMemberPaymentKey.
    // acceptMemberPaymentAmountInput then compares the previous and candidate text against the
    // cap, and its return value becomes the new text. onExceeded shows the cap as currency.
    val onKeyClick = { key: MemberPaymentKey ->
        hasUserEdited = true
        val previousAmountText = amountText
        val nextAmountText = amountText.reduceByMemberPaymentKey(key)
        amountText = acceptMemberPaymentAmountInput(
            current = previousAmountText,
            candidate = nextAmountText,
            remainingAmount = maxInputAmount,
            onExceeded = {
                CoreProminentNoticeManager.showError(
                    context.getString(
                        R.string.pos_member_payment_exceeds_remaining_format,
                        maxInputAmount.toMemberPaymentCurrencyText(),
                    )
                )
            },
        )
    }
    // No checks happen here. The parsed amount goes straight up to onConfirmLimited, which shows
    // its own errors.
    val onConfirmClick = {
        // 会员校验失败由顶部 wrapper 提示，输入层只负责回传金额。
        onConfirm(amountValue)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MemberPaymentPageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CoreDialogHeader(
            title = titleText ?: uiState.title,
            onClose = onDismiss,
            titleFontSize = 28f,
            titleFontWeight = FontWeight.SemiBold,
            dividerColor = MemberPaymentBorder,
        )
        // weight(1f) gives this body all the height left below the header.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(24.sdp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            MemberPaymentMemberCard(
                memberName = memberName,
                hasMember = uiState.memberId != null,
                balanceText = balanceText,
                isBalanceInsufficient = isInsufficient,
                onClick = onMemberClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.sdp),
            )
            Spacer(modifier = Modifier.height(18.sdp))
            // In portrait, the amount panel has a fixed 380 height above the keypad, and the
            // keypad takes the rest. In landscape, a 356-wide amount panel sits left of a keypad
            // that fills the remaining width. Both branches pass the same state and callbacks, so
            // a change to one must be mirrored in the other.
            if (LocalComposeWindowMetrics.current.isPortrait) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(18.sdp),
                    horizontalAlignment = Alignment.Start
                ) {
                    MemberPaymentAmountPanel(
                        remainingAmount = uiState.remainingAmount,
                        amountText = amountText,
                        availability = paymentAvailability,
                        shortfallText = shortfallText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(380.sdp),
                    )
                    MemberPaymentInputPanel(
                        confirmText = confirmText,
                        isEnabled = canSubmit,
                        onKeyClick = onKeyClick,
                        onConfirmClick = onConfirmClick,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(18.sdp),
                    verticalAlignment = Alignment.Top
                ) {
                    MemberPaymentAmountPanel(
                        remainingAmount = uiState.remainingAmount,
                        amountText = amountText,
                        availability = paymentAvailability,
                        shortfallText = shortfallText,
                        modifier = Modifier
                            .width(356.sdp)
                            .fillMaxHeight(),
                    )
                    MemberPaymentInputPanel(
                        confirmText = confirmText,
                        isEnabled = canSubmit,
                        onKeyClick = onKeyClick,
                        onConfirmClick = onConfirmClick,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/** 会员摘要卡，负责展示当前支付会员、可用余额和会员选择入口。 */
@Composable
private fun MemberPaymentMemberCard(
    memberName: String,
    hasMember: Boolean,
    balanceText: String,
    isBalanceInsufficient: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is clickable even when no member is set, which is how the user reaches member
    // selection. The border and fill are heavier when a member exists.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(14.sdp),
        color = if (hasMember) Color(0xFFFFF9F5) else Color.White,
        border = BorderStroke(
            width = if (hasMember) 1.5f.sdp else 1.sdp,
            color = if (hasMember) MemberPaymentAccent else MemberPaymentBorder
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.sdp, vertical = 16.sdp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(52.sdp)
                    .background(MemberPaymentAccent.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Outlined.Person,
                    contentDescription = null,
                    modifier = Modifier.size(27.sdp),
                    tint = MemberPaymentAccent
                )
            }
            Spacer(modifier = Modifier.width(14.sdp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.sdp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.pos_member_information),
                    color = MemberPaymentSecondaryText,
                    fontSize = 16.ssp,
                    fontWeight = FontWeight.Medium
                )
                // With no member, the name line shows the prompt in a separate colour. It is held
                // to one line with an ellipsis so a long name cannot push the balance column away.
                Text(
                    text = memberName,
                    color = if (hasMember) MemberPaymentPrimaryText else Color(0xFFD04A3A),
                    fontSize = 20.ssp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.width(20.sdp))
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(6.sdp)
            ) {
                Text(
                    text = stringResource(com.selvero.xyxpos.core.R.string.core_customer_display_available_balance),
                    color = MemberPaymentSecondaryText,
                    fontSize = 16.ssp
                )
                // The balance colour switches when availability is INSUFFICIENT.
                Text(
                    text = balanceText,
                    color = if (isBalanceInsufficient) Color(0xFFB42318) else MemberPaymentAccent,
                    fontSize = 20.ssp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(modifier = Modifier.width(12.sdp))
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(24.sdp),
                tint = Color(0xFF9EA3AE)
            )
        }
    }
}

/** 会员支付金额展示区，负责承接当前待收金额、输入金额和状态说明。 */
@Composable
private fun MemberPaymentAmountPanel(
    remainingAmount: BigDecimal,
    amountText: String,
    availability: MemberPaymentAvailability,
    shortfallText: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.sdp),
        color = Color(0xFFFFFBF8),
        border = BorderStroke(1.sdp, Color(0xFFFFE1CF))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.sdp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The header line formats the remaining amount as currency through the same helper
            // that onConfirmLimited uses in its error.
            Text(
                text = stringResource(
                    R.string.pos_still_need_to_pay_format,
                    remainingAmount.toMemberPaymentCurrencyText()
                ),
                modifier = Modifier.fillMaxWidth(),
                color = MemberPaymentSecondaryText,
                fontSize = 20.ssp,
                fontWeight = FontWeight.Medium,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Surface(
                    modifier = Modifier.size(58.sdp),
                    shape = CircleShape,
                    color = MemberPaymentSoftAccent
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.AccountBalanceWallet,
                            contentDescription = null,
                            modifier = Modifier.size(34.sdp),
                            tint = MemberPaymentAccent
                        )
                    }
                }
                Spacer(modifier = Modifier.height(22.sdp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 6.sdp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = CoreMoneyFormatter.currencySymbol(),
                        color = MemberPaymentAccent,
                        fontSize = 30.ssp,
                        fontWeight = FontWeight.Medium
                    )
                    // The typed amount is auto-sized between 48 and 28 ssp on a single line, so
                    // long inputs shrink before they are cut off.
                    CoreAutoSizeText(
                        text = amountText,
                        modifier = Modifier.padding(start = 12.sdp),
                        color = MemberPaymentPrimaryText,
                        maxFontSize = 48.ssp,
                        minFontSize = 28.ssp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The status note gets the availability state and the shortfall text computed in the
            // content.
            MemberPaymentStatusNote(
                status = availability,
                shortageText = shortfallText,
            )
        }
    }
}

/** 会员支付数字键盘，负责展示金额输入按钮并把按键点击转换成键回调。 */
@Composable
private fun MemberPaymentInputPanel(
    confirmText: String,
    isEnabled: Boolean,
    onKeyClick: (MemberPaymentKey) -> Unit,
    onConfirmClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.sdp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each row has weight 1, so the four rows split the keypad height equally.
            MEMBER_PAYMENT_KEYPAD_ROWS.forEach { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(10.sdp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A key's width weight is its columnSpan. Example: the last row's 00 and 0
                    // keys span two columns each and fill all four.
                    row.forEach { key ->
                        MemberPaymentKeyButton(
                            key = key,
                            modifier = Modifier
                                .weight(key.columnSpan.toFloat())
                                .fillMaxHeight(),
                            onClick = { onKeyClick(key) }
                        )
                    }
                    // 行内按键不足四列时用空白补齐，保持各行列宽一致。
                    val usedColumns = row.sumOf { it.columnSpan }
                    // Every row in MEMBER_PAYMENT_KEYPAD_ROWS already sums to four columns, so no
                    // spacers are added now. A row wider than four would get none, because repeat
                    // with a negative count does nothing.
                    repeat(MEMBER_PAYMENT_KEYPAD_COLUMN_COUNT - usedColumns) {
                        Spacer(modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight())
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(16.sdp))
        // When disabled, the button drops clicks through clickable(enabled = false) and uses the
        // disabled token colours.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(76f.sdp)
                .clip(CoreButtonTokens.pillShape)
                .background(
                    color = if (isEnabled) CoreButtonTokens.primaryContainer else CoreButtonTokens.disabledContainer,
                    shape = CoreButtonTokens.pillShape
                )
                .clickable(enabled = isEnabled, onClick = onConfirmClick),
            contentAlignment = Alignment.Center
        ) {
            CoreActionButtonText(
                text = confirmText,
                color = if (isEnabled) CoreButtonTokens.primaryContent else CoreButtonTokens.disabledContent,
                fontSize = 24.ssp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(horizontal = 20f.sdp),
            )
        }
    }
}

/** 单个金额键盘按钮，处理数字、退格和清空按钮的视觉差异。 */
@Composable
private fun MemberPaymentKeyButton(
    key: MemberPaymentKey,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.sdp))
            .background(key.backgroundColor, RoundedCornerShape(14.sdp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The labels "del" and "C" are matched as plain strings. They must stay in step with
        // MEMBER_PAYMENT_KEYPAD_ROWS and reduceByMemberPaymentKey. "C" shows a localized clear
        // label instead of its raw text.
        if (key.label == "del") {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.Backspace,
                contentDescription = stringResource(R.string.pos_backspace),
                modifier = Modifier.size(30.sdp),
                tint = key.textColor
            )
        } else {
            Text(
                text = if (key.label == "C") {
                    stringResource(R.string.pos_cash_float_clear)
                } else {
                    key.label
                },
                color = key.textColor,
                fontSize = 26.ssp,
                fontWeight = key.fontWeight
            )
        }
    }
}

/** 根据按键更新金额输入，退格只删除当前金额字符串尾部。 */
private fun String.reduceByMemberPaymentKey(key: MemberPaymentKey): String {
    // Worked cases: "C" gives "0". A del on "12.5" gives "12." and on "5" gives a blank that
    // becomes "0". A "." is ignored when no decimals are configured or a dot already exists.
    // Digits are appended. Every result then passes through CoreMoneyInput.filter with at most 10
    // integer digits, and a blank result falls back to "0".
    return when (key.label) {
        "C" -> "0"
        "del" -> dropLast(1).ifBlank { "0" }
        "." -> if (CoreMoneyFormatter.decimalPlaces() == 0 || contains('.')) this else "$this."
        else -> appendMemberPaymentNumber(key.label)
    }.let { nextText ->
        CoreMoneyInput.filter(nextText, maxIntegerDigits = 10)
            .ifBlank { "0" }
    }
}

/** 追加数字；当前为 "0" 时直接替换为输入的数字。 */
private fun String.appendMemberPaymentNumber(number: String): String {
    // Only the exact text "0" is replaced. "0." is different, so "0." plus "5" becomes "0.5".
    return if (this == "0") number else "$this$number"
}

/**
 * The output seeds amountText, which is later read by CoreMoneyInput.parse, so the format must be
 * one that parse accepts.
 */
private fun BigDecimal.toMemberPaymentInputText(): String {
    return CoreMoneyFormatter.formatNumber(this, true)
}

/**
 * Used for every amount shown in error messages, the balance, the shortfall and the remaining
 * header.
 */
private fun BigDecimal.toMemberPaymentCurrencyText(): String {
    return CoreMoneyFormatter.format(this, true)
}

/**
 * These colours are shared by the member card, the amount panel, the keypad keys and the page
 * background.
 */
private val MemberPaymentAccent = Color(0xFFFF5C00)
private val MemberPaymentSoftAccent = Color(0xFFFFF5EE)
private val MemberPaymentPageBackground = Color(0xFFF4F4F5)
private val MemberPaymentBorder = Color(0xFFE4E4E4)
private val MemberPaymentPrimaryText = Color(0xFF19191C)
private val MemberPaymentSecondaryText = Color(0xFF6C7278)
private val MemberPaymentKeyBackground = Color(0xFFF8F9FD)

/**
 * The width, in columns, that every keypad row is padded to.
 */
private const val MEMBER_PAYMENT_KEYPAD_COLUMN_COUNT = 4

/**
 * Four rows of keys. Their labels are the strings that reduceByMemberPaymentKey and
 * MemberPaymentKeyButton match on. The two delete and clear keys get their own backgrounds and a
 * SemiBold weight.
 */
private val MEMBER_PAYMENT_KEYPAD_ROWS = listOf(
    listOf(
        MemberPaymentKey("1", MemberPaymentKeyBackground, MemberPaymentPrimaryText),
        MemberPaymentKey("2", MemberPaymentKeyBackground, MemberPaymentPrimaryText),
        MemberPaymentKey("3", MemberPaymentKeyBackground, MemberPaymentPrimaryText),
        MemberPaymentKey("del", Color(0xFFFFF1EF), MemberPaymentAccent, FontWeight.SemiBold)
    ),
    listOf(
        MemberPaymentKey("4", MemberPaymentKeyBackground, MemberPaymentPrimaryText),
        MemberPaymentKey("5", MemberPaymentKeyBackground, MemberPaymentPrimaryText),
        MemberPaymentKey("6", MemberPaymentKeyBackground, MemberPaymentPrimaryText),
        MemberPaymentKey("C", Color(0xFFFFF7F2), MemberPaymentAccent, FontWeight.SemiBold)
    ),
    listOf(
        MemberPaymentKey("7", MemberPaymentKeyBackground, MemberPaymentPrimaryText),
        MemberPaymentKey("8", MemberPaymentKeyBackground, MemberPaymentPrimaryText),
        MemberPaymentKey("9", MemberPaymentKeyBackground, MemberPaymentPrimaryText),
        MemberPaymentKey(".", MemberPaymentKeyBackground, MemberPaymentPrimaryText)
    ),
    listOf(
        MemberPaymentKey("00", MemberPaymentKeyBackground, MemberPaymentPrimaryText, columnSpan = 2),
        MemberPaymentKey("0", MemberPaymentKeyBackground, MemberPaymentPrimaryText, columnSpan = 2)
    )
)
