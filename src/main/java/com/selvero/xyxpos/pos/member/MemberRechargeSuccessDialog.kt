/*
 * Shows the confirmation card that follows a successful member top-up, built only from a
 * MemberRechargeSuccessUiState and a confirm callback. The public entry wraps the private window
 * content in CoreDialogContentScope, and the content draws a dimmed full-screen backdrop with a
 * centred white card on it. The card stacks a green check badge, a title, a column of label/value
 * rows and a confirm pill. Each row goes through MemberRechargeSuccessField, which shows "--" for
 * blank values and sends highlighted amounts through CoreMoneyText. The bonus-points row appears
 * only when that text has content.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.CoreMoneyText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberRechargeSuccessUiState
import com.selvero.xyxpos.core.R as CoreR

/**
 * onConfirm is the only callback, and it is wired only to the confirm pill, so that pill is the
 * one action in this code that ends the dialog.
 */
@Composable
fun MemberRechargeSuccessDialog(
    uiState: MemberRechargeSuccessUiState,
    onConfirm: () -> Unit,
) {
    // The 520f given to the scope matches the card's 520.sdp() width below, so change both
    // together.
    CoreDialogContentScope(520f) {
        MemberRechargeSuccessDialogWindowContent(
            uiState = uiState,
            onConfirm = onConfirm,
        )
    }
}

@Composable
private fun MemberRechargeSuccessDialogWindowContent(
    uiState: MemberRechargeSuccessUiState,
    onConfirm: () -> Unit,
) {
    // The translucent dark fill covers the whole screen behind the card and has no click handler,
    // so taps on the backdrop trigger nothing here.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0x66221D1F)),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .width(520.sdp())
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(12.sdp()),
            color = Color.White,
            shadowElevation = 16.sdp(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 26.sdp(), vertical = 34.sdp()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 60-unit green circle with a 40-unit white check centred inside it.
                Box(
                    modifier = Modifier
                        .size(60.sdp())
                        .background(Color(0xFF45C61F), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(40.sdp()),
                        tint = Color.White,
                    )
                }
                Text(
                    text = stringResource(R.string.pos_top_up_complete),
                    modifier = Modifier.padding(top = 18.sdp()),
                    color = Color(0xFF19191C),
                    fontSize = 28.ssp(),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                // Rows are start-aligned with 24 units between them, and there are four or five
                // depending on bonus points.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 24.sdp()),
                    verticalArrangement = Arrangement.spacedBy(24.sdp()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Name and member number use the plain-text path, so they are end-aligned and
                    // shown as "--" when blank.
                    MemberRechargeSuccessField(stringResource(R.string.pos_member_name), uiState.memberName)
                    MemberRechargeSuccessField(stringResource(R.string.pos_member_number), uiState.memberCode)
                    // Both money rows pass highlight = true, which routes their values through
                    // CoreMoneyText instead of Text.
                    MemberRechargeSuccessField(
                        label = stringResource(R.string.pos_actual_top_up_amount),
                        value = uiState.actualAmountText,
                        highlight = true,
                    )
                    MemberRechargeSuccessField(
                        label = stringResource(R.string.pos_gift_amount),
                        value = uiState.giftAmountText,
                        highlight = true,
                    )
                    // Copying the property into a local lets the null check below smart-cast it to
                    // String for the call.
                    val bonusPointsText = uiState.bonusPointsText
                    // A null, empty or whitespace-only value removes the row entirely rather than
                    // showing "--". The preview passes null, so only four rows render there.
                    if (!bonusPointsText.isNullOrBlank()) {
                        MemberRechargeSuccessField(stringResource(R.string.pos_bonus_points), bonusPointsText)
                    }
                }
                // Modifier order matters here: the top padding comes before heightIn, so the gap
                // stays outside the button and its tap area. Clip comes before background and
                // clickable, so the fill and the ripple follow the pill shape. The inner padding
                // comes last, so the whole pill, padding included, is tappable.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 32.sdp())
                        .heightIn(min = 58.sdpAtLeast(44f))
                        .clip(CoreButtonTokens.pillShape)
                        .background(CoreButtonTokens.primaryContainer)
                        .clickable(onClick = onConfirm)
                        .padding(horizontal = 24.sdp(), vertical = 12.sdp()),
                    contentAlignment = Alignment.Center,
                ) {
                    CoreActionButtonText(
                        text = stringResource(CoreR.string.core_common_confirm),
                        color = CoreButtonTokens.primaryContent,
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * The label and the value each get weight 1f, so a row splits its width into two equal halves.
 */
@Composable
private fun MemberRechargeSuccessField(
    label: String,
    value: String,
    highlight: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color(0xFF626A78),
            fontSize = 16.ssp(),
        )
        // Blank input such as "" or "   " is displayed as "--", and any other text is shown
        // unchanged.
        val shownValue = value.ifBlank { "--" }
        // The plain Text branch sets TextAlign.End itself, while the CoreMoneyText call passes no
        // alignment, so the layout of highlighted values is left to that component.
        if (highlight) {
            CoreMoneyText(
                text = shownValue,
                modifier = Modifier.weight(1f),
                color = Color(0xFF19191C),
                fontSize = 20.ssp(),
                fontWeight = FontWeight.Medium,
            )
        } else {
            Text(
                text = shownValue,
                modifier = Modifier.weight(1f),
                color = Color(0xFF19191C),
                fontSize = 20.ssp(),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
            )
        }
    }
}

/**
 * Renders at 1920x1200 with bonusPointsText = null, which exercises the branch that hides the
 * bonus row.
 */
@Preview(name = "Member Top Up Success", widthDp = 1920, heightDp = 1200)
@Composable
private fun MemberRechargeSuccessDialogPreview() {
    OrderSystemTheme {
        MemberRechargeSuccessDialog(
            uiState = MemberRechargeSuccessUiState(
                memberName = "asdad",
                memberCode = "5644646",
                actualAmountText = "$4.00",
                giftAmountText = "$6.00",
                bonusPointsText = null,
            ),
            onConfirm = {},
        )
    }
}
