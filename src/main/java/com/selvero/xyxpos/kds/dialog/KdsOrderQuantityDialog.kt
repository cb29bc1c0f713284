/*
 * Shows a dialog for choosing how many units of one order item to act on, then confirming a
 * rollback or advance action for that count. Every value shown comes from
 * KdsOrderQuantityDialogUiState, and the dialog keeps no quantity of its own. Changes leave only
 * through onQuantityChange, onConfirm and onDismiss, so the caller must supply a new state before
 * the shown count moves. While state.submittingAction is non-null, all buttons are disabled,
 * dismiss requests are dropped, and the action button of that type shows a spinner.
 */
package com.selvero.xyxpos.kds.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.icon.CoreQuantityActionIcon
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.bean.KdsCardActionType
import com.selvero.xyxpos.kds.bean.KdsOrderQuantityDialogUiState

/**
 * Lays out a header, note lines, a quantity stepper and a bottom action row. Which action buttons
 * appear depends on state.availableActions, and their enabled flags depend on
 * state.submittingAction.
 */
@Composable
fun KdsOrderQuantityDialog(
    state: KdsOrderQuantityDialogUiState,
    onDismiss: () -> Unit,
    onQuantityChange: (Int) -> Unit,
    onConfirm: (KdsCardActionType) -> Unit
) {
    // A non-null submittingAction means a submission is in flight; this flag gates every control
    // and the dismiss wrapper below.
    val isSubmittingAction = state.submittingAction != null
    // Dismissal is ignored while an action is being submitted.
    val dismiss = remember(isSubmittingAction, onDismiss) {
        { if (!isSubmittingAction) onDismiss() }
    }
    // The same guarded dismiss lambda is passed to both dialog layers, the close button and the
    // cancel button, so every way out respects the submission lock.
    AutoSizeDialog(
        onDismiss = dismiss
    ) {
        BaseDialog(
            onDismiss = dismiss,
            config = BaseDialogConfig(
                true,
                Color(0xB3121119),
                false,
                maxWidthDp = 820f,
                maxHeightDp = 620f,
                cornerRadiusDp = 16f,
                background = DialogBackground.ColorBackground(
                    color = Color.White
                )
            )
        ) {
            // Filling the full height, together with the weighted Spacer further down, pushes the
            // action row to the bottom of the dialog.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(36.sdp()),
                verticalArrangement = Arrangement.spacedBy(24.sdp())
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the item name all leftover width, so the order code, icon
                    // and close button stay packed at the right edge.
                    Text(
                        text = state.itemName,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF111827),
                        fontSize = 30.ssp(),
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = state.orderCode,
                        color = Color(0xFF6B7280),
                        fontSize = 20.ssp()
                    )
                    Spacer(modifier = Modifier.width(12.sdp()))
                    Icon(
                        painter = painterResource(R.drawable.ic_kds_time),
                        contentDescription = null,
                        modifier = Modifier.size(24.sdp()),
                        tint = Color(0xFF6B7280)
                    )
                    Spacer(modifier = Modifier.width(12.sdp()))
                    CoreDialogCloseButton(onClick = dismiss)
                }

                // Emits one Text per note line; an empty list adds no children and so no extra 24
                // gap from spacedBy.
                state.noteLines.forEach { note ->
                    Text(
                        text = note,
                        color = Color(0xFF6B7280),
                        fontSize = 20.ssp()
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(14.sdp())) {
                    Text(
                        text = stringResource(R.string.kds_qty),
                        color = Color(0xFF111827),
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.Medium
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.sdp())
                    ) {
                        // Decrease needs at least one available action and a count above 1, so the
                        // stepper cannot go below 1; for example, at 1/5 this is false.
                        val canDecrease = !isSubmittingAction &&
                            state.availableActions.isNotEmpty() &&
                            state.selectedQuantity > 1
                        // Keyed on the whole state so the lambda captures the current
                        // selectedQuantity; keyed on the callback alone it would keep sending a
                        // stale value. Example: at 3 it sends 2, and once the caller supplies
                        // state with 2, a new lambda sends 1.
                        val onDecrease = remember(onQuantityChange, state) {
                            { onQuantityChange(state.selectedQuantity - 1) }
                        }
                        QuantityStepButton(
                            increase = false,
                            enabled = canDecrease,
                            onClick = onDecrease
                        )
                        // Rendered as selected over max, e.g. 2/5.
                        Text(
                            text = "${state.selectedQuantity}/${state.maxQuantity}",
                            color = Color(0xFF111827),
                            fontSize = 40.ssp(),
                            fontWeight = FontWeight.SemiBold
                        )
                        // Increase stops at maxQuantity: at 5/5 this is false, while 4/5 allows
                        // one more step.
                        val canIncrease = !isSubmittingAction &&
                            state.availableActions.isNotEmpty() &&
                            state.selectedQuantity < state.maxQuantity
                        // Same state key as onDecrease, so after the caller moves 4 to 5, this
                        // lambda is rebuilt and the button disables on that recomposition.
                        val onIncrease = remember(onQuantityChange, state) {
                            { onQuantityChange(state.selectedQuantity + 1) }
                        }
                        QuantityStepButton(
                            increase = true,
                            enabled = canIncrease,
                            onClick = onIncrease
                        )
                    }
                }

                // Takes the remaining vertical space in the Column so the action row sits at the
                // bottom.
                Spacer(modifier = Modifier.weight(1f))

                // spacedBy with Alignment.End right-aligns the buttons, so cancel sits left of
                // whichever action buttons are present.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.sdp(), Alignment.End)
                ) {
                    // Cancel is disabled during submission as well as guarded by dismiss, so a tap
                    // does nothing twice over.
                    QuantityDialogAction(
                        text = stringResource(CoreR.string.core_common_cancel),
                        containerColor = Color.Transparent,
                        contentColor = Color(0xFF6B7280),
                        width = 180,
                        enabled = !isSubmittingAction,
                        onClick = dismiss
                    )
                    // The rollback button appears only when the state lists ROLLBACK; its label
                    // embeds selectedQuantity, so it changes as the stepper moves.
                    if (state.availableActions.contains(KdsCardActionType.ROLLBACK)) {
                        val rollbackLabel = stringResource(
                            R.string.kds_single_dish_rollback_quantity,
                            state.selectedQuantity
                        )
                        // Keyed only on onConfirm because the action type is fixed; the count is
                        // not passed, so the caller must read the selected quantity from its own
                        // state.
                        val onRollback = remember(onConfirm) {
                            { onConfirm(KdsCardActionType.ROLLBACK) }
                        }
                        QuantityDialogAction(
                            text = rollbackLabel,
                            containerColor = Color(0xFFFFF1E8),
                            contentColor = Color(0xFFFF7A1A),
                            width = 220,
                            enabled = !isSubmittingAction,
                            loading = state.submittingAction == KdsCardActionType.ROLLBACK,
                            onClick = onRollback
                        )
                    }
                    // The advance label comes from state.stageActionText rather than a fixed
                    // string, so it follows whatever text the state carries.
                    if (state.availableActions.contains(KdsCardActionType.ADVANCE)) {
                        val advanceLabel = state.stageActionText.resolve()
                        val onAdvance = remember(onConfirm) {
                            { onConfirm(KdsCardActionType.ADVANCE) }
                        }
                        // Both action buttons are disabled during any submission, but only the one
                        // whose type equals submittingAction shows loading.
                        QuantityDialogAction(
                            text = advanceLabel,
                            containerColor = Color(0xFFFF7A1A),
                            contentColor = Color.White,
                            width = 220,
                            enabled = !isSubmittingAction,
                            loading = state.submittingAction == KdsCardActionType.ADVANCE,
                            onClick = onAdvance
                        )
                    }
                }
            }
        }
    }
}

/**
 * A pill-shaped button with a fixed width passed in sdp units. Loading adds a spinner and swaps
 * the label for the shared processing text, but it does not disable the click by itself, so
 * callers pass enabled as well.
 */
@Composable
private fun QuantityDialogAction(
    text: String,
    containerColor: Color,
    contentColor: Color,
    width: Int,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit
) {
    // Modifier order matters: clip comes before background so the fill follows the pill shape, and
    // clickable comes before padding so the padded area is also tappable.
    Box(
        modifier = Modifier
            .width(width.sdp())
            .heightIn(min = 64.sdp())
            .clip(CoreButtonTokens.pillShape)
            .background(containerColor)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.sdp(), vertical = 12.sdp()),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner uses contentColor so it matches the label on both the light and the
            // filled button colors.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.sdp()),
                    color = contentColor,
                    strokeWidth = 2.sdp()
                )
            }
            CoreActionButtonText(
                text = if (loading) stringResource(CoreR.string.core_common_processing) else text,
                color = contentColor,
                fontSize = 24.ssp(),
                minFontSize = 20.ssp(),
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                softWrap = false
            )
        }
    }
}

/**
 * A square stepper button whose fill and icon tint switch between two color pairs according to
 * enabled; increase picks the plus or minus form of CoreQuantityActionIcon.
 */
@Composable
private fun QuantityStepButton(
    increase: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // clip is applied before clickable with the same 14 corner radius as the Surface shape, so the
    // touch ripple stays inside the rounded corners.
    Surface(
        modifier = Modifier
            .size(64.sdp())
            .clip(RoundedCornerShape(14.sdp()))
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(14.sdp()),
        color = Color(if (enabled) 0xFFF5F5F7 else 0xFFE5E7EB)
    ) {
        Box(contentAlignment = Alignment.Center) {
            CoreQuantityActionIcon(
                isIncrease = increase,
                modifier = Modifier.size(34.sdp()),
                tint = Color(if (enabled) 0xFF111827 else 0xFF9CA3AF)
            )
        }
    }
}

@Preview(name = "KdsOrderQuantityDialog", showBackground = true, widthDp = 980, heightDp = 720)
@Composable
private fun KdsOrderQuantityDialogPreview() {
    OrderSystemTheme {
    }
}
