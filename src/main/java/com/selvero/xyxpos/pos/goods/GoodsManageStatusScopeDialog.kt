/*
 * Shows a dialog that asks whether an enable or disable action applies to the whole item or to
 * just one variant. The action label is picked once from the current enabled state and shown on
 * both option cards. Tapping a card reports the chosen scope through onSelect. The close control
 * and the cancel pill both go to onDismiss. Picking a card does not dismiss the dialog here, so
 * the caller must close it after handling onSelect.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.goods.GoodsManageStatusScope
import com.selvero.xyxpos.pos.bean.goods.GoodsManageStatusScopeTargetUiState

/**
 * Holds no state of its own: everything shown comes from state, and the two callbacks are the only
 * outputs. Selection and dismissal are separate paths, so a caller that closes the dialog only in
 * onDismiss leaves it open after a choice.
 */
@Composable
fun GoodsManageStatusScopeDialog(
    state: GoodsManageStatusScopeTargetUiState,
    onSelect: (GoodsManageStatusScope) -> Unit,
    onDismiss: () -> Unit,
) {
    // The label names the action the user will take, which is the opposite of the current state:
    // with currentEnabled true the cards read as the disable string, and with false they read as
    // the enable string.
    val toggleText = stringResource(if (state.currentEnabled) R.string.pos_disable else R.string.pos_enable)
    AutoSizeDialog(onDismiss = onDismiss) {
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                dismissOnClickOutside = true,
                widthDp = 760f,
                cornerRadiusDp = 18f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            // The title, the close control and the cancel pill in actions have no link to a scope.
            // Leaving through any of them calls only onDismiss and never onSelect.
            CoreDialogScaffold(
                title = stringResource(R.string.pos_actions),
                onClose = onDismiss,
                showDivider = false,
                contentSpacing = 36.dp,
                bottomPadding = 24.dp,
                actions = {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(72.sdp())
                            .background(
                                color = Color(0xFFF0F1F4),
                                shape = RoundedCornerShape(28.sdp()),
                            )
                            .clickable(onClick = onDismiss),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(CoreR.string.core_common_cancel),
                            color = Color(0xFF5B5F66),
                            fontSize = 24.ssp(),
                            fontWeight = FontWeight.Medium,
                        )
                    }
                },
            ) {
                // Both cards use weight(1f), so they share the row width equally after the 20 sdp
                // gap. Top alignment keeps their edges level, since each card has a fixed height.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(20.sdp()),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The whole-item option is always clickable, so WHOLE_GOODS can be chosen
                    // whatever the variant flag says.
                    StatusScopeOption(
                        title = stringResource(CoreR.string.core_common_items),
                        value = state.goodsName,
                        toggleText = toggleText,
                        enabled = true,
                        modifier = Modifier.weight(1f),
                        onClick = { onSelect(GoodsManageStatusScope.WHOLE_GOODS) },
                    )
                    // When singleSpecificationEnabled is false, this card's clickable is turned
                    // off and it is drawn in greys. In that case onSelect can never receive
                    // SINGLE_SPECIFICATION from this dialog.
                    StatusScopeOption(
                        title = stringResource(CoreR.string.core_common_variant),
                        value = state.specificationName,
                        toggleText = toggleText,
                        enabled = state.singleSpecificationEnabled,
                        modifier = Modifier.weight(1f),
                        onClick = { onSelect(GoodsManageStatusScope.SINGLE_SPECIFICATION) },
                    )
                }
            }
        }
    }
}

/**
 * One scope card. The single enabled flag controls both tap handling and all four colour pairs:
 * background, border, value text and action text.
 */
@Composable
private fun StatusScopeOption(
    title: String,
    value: String,
    toggleText: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The clickable comes after height, so the whole 184 sdp card reacts to taps, not just its
    // text.
    Surface(
        modifier = modifier
            .height(184.sdp())
            .clickable(
                enabled = enabled,
                onClick = onClick,
            ),
        shape = RoundedCornerShape(16.sdp()),
        color = if (enabled) Color(0xFFFFF7F2) else Color(0xFFF3F4F6),
        border = BorderStroke(
            width = 1.sdp(),
            color = if (enabled) Color(0xFFFFB485) else Color(0xFFD9DCE2),
        ),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.sdp(), vertical = 18.sdp()),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                color = Color(0xFF30333A),
                fontSize = 20.ssp(),
                fontWeight = FontWeight.SemiBold,
            )
            // The name is limited to two lines at a 30 sp line height. Longer names are cut off
            // rather than making the fixed-height card grow.
            Text(
                text = value,
                color = if (enabled) Color(0xFF707682) else Color(0xFFA9AEB7),
                fontSize = 20.ssp(),
                textAlign = TextAlign.Center,
                lineHeight = 30.ssp(),
                maxLines = 2,
            )
            // Both cards show the same action text, so the card's title and name tell the user
            // where the action applies, and this line tells them what it does.
            Text(
                text = toggleText,
                color = if (enabled) Color(0xFFFF5C00) else Color(0xFFB8BDC7),
                fontSize = 24.ssp(),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Preview(widthDp = 1280, heightDp = 800, showBackground = true)
@Composable
private fun GoodsManageStatusScopeDialogPreview() {
    OrderSystemTheme {
        // The preview shows the restricted case: the variant card is greyed and cannot be tapped,
        // and with currentEnabled true both cards show the disable label.
        GoodsManageStatusScopeDialog(
            state = GoodsManageStatusScopeTargetUiState(
                goodsId = 1L,
                specificationId = 2L,
                allSpecificationIds = listOf(2L),
                currentEnabled = true,
                goodsName = "Garden-salad",
                specificationName = "默认规格",
                singleSpecificationEnabled = false,
            ),
            onSelect = {},
            onDismiss = {},
        )
    }
}
