package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import com.selvero.xyxpos.core.data.member.MemberPromotionEntity
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberRechargeActivityAmountUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargePaymentMethodUiState
import com.selvero.xyxpos.pos.order.resolvePaymentMethodIconUrl
import com.selvero.xyxpos.pos.order.resolvePaymentMethodLabel
import com.selvero.xyxpos.pos.order.resolvePaymentMethodLabelResId
import com.selvero.xyxpos.pos.order.resolvePaymentMethodType
import java.math.BigDecimal
import java.util.Locale

@Composable
@Suppress("FunctionName")
fun MemberRechargeDashedDivider() {
    val strokeWidth = 1.sdp()
    Canvas(
        modifier = Modifier
            .fillMaxHeight()
            .width(1.sdp())
    ) {
        // The dash pattern is 8px on and 8px off in raw pixels, so unlike the stroke it does not
        // scale with sdp.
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

private fun ShopPayChannelEntity.memberRechargeChannelCode(
    payChannelMap: Map<Long, PayChannelEntity>
): String {
    // A null channelId or an unknown id gives "".
    return (channelId?.let(payChannelMap::get)?.code.orEmpty()).trim().uppercase(Locale.ROOT)
}

private fun MemberPromotionEntity.toRechargeActivityAmountUiState(): MemberRechargeActivityAmountUiState {
    // Blank or missing types count as "FIXED". Locale.ROOT keeps the uppercasing independent of
    // the device locale, so the "PERCENTAGE" checks below still match.
    val normalizedType = type.orEmpty().trim().uppercase(Locale.ROOT).ifBlank { "FIXED" }
    // The gift is previewed for a top-up of exactly the threshold, so currentAmount equals
    // standards.
    val giftAmount = calculateMemberRechargeGiftAmount(
        promotionType = normalizedType,
        topUpAmount = standards,
        rawGiftValue = value,
        currentAmount = standards
    )
    return MemberRechargeActivityAmountUiState(
        id = id.toString(),
        promotionId = id,
        type = normalizedType,
        topUpAmount = standards,
        rawGiftValue = value,
        titleFormatResId = if (normalizedType == "PERCENTAGE") {
            R.string.pos_top_up_any_amount
        } else {
            R.string.pos_top_up_amount_short_format
        },
        titleArgs = if (normalizedType == "PERCENTAGE") {
            emptyList()
        } else {
            listOf(standards.toRechargeAmountText())
        },
        subtitleFormatResId = if (normalizedType == "PERCENTAGE") {
            R.string.pos_get_format
        } else {
            R.string.pos_top_up_gift_value_format
        },
        subtitleArgs = if (normalizedType == "PERCENTAGE") {
            listOf(CoreMoneyFormatter.formatNumber(value, showSymbol = true))
        } else {
            listOf(giftAmount.toRechargeAmountText())
        }
    )
}

private fun ShopPayChannelEntity.toRechargePaymentMethodUiState(
    payChannelMap: Map<Long, PayChannelEntity>
): MemberRechargePaymentMethodUiState {
    val channel = channelId?.let(payChannelMap::get)
    // A blank resolved label falls back to the entity name, or to "" if that is null.
    val safeTitle = resolvePaymentMethodLabel(this, payChannelMap).ifBlank { name.orEmpty() }
    val methodType = resolvePaymentMethodType(this, payChannelMap)
    return MemberRechargePaymentMethodUiState(
        id = id,
        title = safeTitle,
        channelCode = channel?.code.orEmpty(),
        type = methodType,
        iconUrl = resolvePaymentMethodIconUrl(this, payChannelMap),
        fallbackTextResId = resolvePaymentMethodLabelResId(this, methodType) ?: when {
            safeTitle.isNotBlank() -> null
            else -> R.string.pos_top_up_method
        }
    )
}
