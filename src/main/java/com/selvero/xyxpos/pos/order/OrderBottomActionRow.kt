/*
 * Renders a fixed-height row of up to two order actions, the leading and trailing ones, and
 * reports taps through onAction. The row remembers the last tapped action so that, while a submit
 * runs, only that button shows a spinner. The ENTER_ADD_DISH button spins whenever an add-dish
 * request runs, whichever button was tapped. OrderBottomActionButton picks filled or outlined
 * styling, and OrderBottomActionText supplies the color, spinner or icon, and label.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.pos.R

/**
 * 点餐底部动作区。
 */
@Composable
fun OrderBottomActionRow(
    state: OrderBottomActionUiState,
    modifier: Modifier = Modifier,
    onAction: (OrderBottomActionType) -> Unit
) {
    // listOfNotNull drops absent slots, so the row holds zero, one or two buttons, and a lone
    // button takes the full width through its weight.
    val actions = listOfNotNull(state.leading, state.trailing)
    // The remembered value survives recomposition but is reset if this composable leaves the
    // composition.
    var activeAction by remember { mutableStateOf<OrderBottomActionType?>(null) }
    // Clear the tracked action once no request is running any more
    CoreLaunchedEffect(state.submitting, state.addDishRequesting) {
        // Both flags must be false. If submitting ends while addDishRequesting is still true, the
        // tapped action stays tracked until the second request also ends. The effect reruns only
        // when a key changes, so a tap that starts no request leaves the value set.
        if (!state.submitting && !state.addDishRequesting) {
            activeAction = null
        }
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(sdp(72)),
        contentAlignment = Alignment.TopStart
    ) {
        // With no actions, the Box still takes its 72 sdp height but draws nothing.
        if (actions.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(sdp(22)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                actions.forEach { actionState ->
                    val isLoading =
                        (state.submitting && activeAction == actionState.type) ||
                            (state.addDishRequesting && actionState.type == OrderBottomActionType.ENTER_ADD_DISH)
                    // activeAction is set before onAction runs, so a caller that flips submitting
                    // at once already sees the tapped button tracked.
                    OrderBottomActionButton(
                        state = actionState,
                        isLoading = isLoading,
                        onClick = {
                            activeAction = actionState.type
                            onAction(actionState.type)
                        },
                        modifier = Modifier.weight(actionState.layoutWeight)
                    )
                }
            }
        }
    }
}

@Composable
private fun OrderBottomActionButton(
    state: OrderBottomActionButtonUiState,
    isLoading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // While loading, the button keeps its enabled color but clickable is off, which blocks repeat
    // taps during a request.
    if (state.primary) {
        Box(
            modifier = modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(sdp(58)))
                .background(if (state.enabled || isLoading) Color(0xFFFF5C00) else Color(0xFFE4E4E4))
                .clickable(enabled = state.enabled && !isLoading, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            OrderBottomActionText(state = state, isPrimary = true, isLoading = isLoading)
        }
    } else {
        // The outlined variant draws its border with the same rounded shape as the clip, so the
        // outline follows the clipped corners.
        Box(
            modifier = modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(sdp(58)))
                .background(Color.White)
                .border(
                    border = BorderStroke(
                        sdp(1),
                        if (state.enabled || isLoading) Color(0xFFFF5C00) else Color(0xFFE4E4E4)
                    ),
                    shape = RoundedCornerShape(sdp(58))
                )
                .clickable(enabled = state.enabled && !isLoading, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            OrderBottomActionText(state = state, isPrimary = false, isLoading = isLoading)
        }
    }
}

@Composable
private fun OrderBottomActionText(
    state: OrderBottomActionButtonUiState,
    isPrimary: Boolean,
    isLoading: Boolean
) {
    // The same color also tints the spinner and the print icon, so all content in a button
    // switches between enabled and disabled together.
    val textColor = when {
        state.enabled || isLoading -> if (isPrimary) Color.White else Color(0xFFFF5C00)
        else -> Color(0xFF9C9C9C)
    }

    Row(
        modifier = Modifier.padding(horizontal = sdp(12), vertical = sdp(10)),
        horizontalArrangement = Arrangement.spacedBy(sdp(10)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner takes the icon's place while loading, and the label is shown in every state.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(sdp(24)),
                color = textColor,
                strokeWidth = sdp(2)
            )
        } else if (state.type == OrderBottomActionType.PRINT_PRE_CHECK) {
            Icon(
                painter = painterResource(id = R.drawable.ic_order_precheck_print),
                contentDescription = null,
                modifier = Modifier.size(sdp(28)),
                tint = textColor
            )
        }
        CoreActionButtonText(
            text = stringResource(state.type.labelResId),
            color = textColor,
            fontSize = ssp(24),
            fontWeight = FontWeight.Medium
        )
    }
}
