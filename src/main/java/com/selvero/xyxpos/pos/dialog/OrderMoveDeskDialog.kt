/*
 * Shows a dialog that lists candidate desks, lets the user pick one, and hands the pick to a
 * suspending confirm callback. OrderMoveDeskDialog holds the selection and a submitting flag.
 * MoveDeskTargetRow draws each desk and reports clicks back, and MoveDeskActionButton draws the
 * cancel and move buttons. Pressing move sets submitting, runs onConfirm inside
 * orderActionWithNotice on the composition's coroutine scope, closes the dialog only when the
 * result is true, and clears submitting afterwards. While submitting is true, every close path,
 * row click and button is disabled.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import com.selvero.xyxpos.pos.order.orderActionWithNotice

/**
 * 换桌目标选择弹窗，把已选择的桌台交给 onConfirm 执行换桌。
 */
@Composable
fun OrderMoveDeskDialog(
    desks: List<OrderMoveDeskUiState>,
    onDismiss: () -> Unit,
    onConfirm: suspend (OrderMoveDeskUiState) -> Boolean,
    submissionContext: String = ""
) {
    // Context is read during composition so the coroutine launched later can pass it to
    // orderActionWithNotice without reading composition locals from inside the coroutine.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // 提交中禁止重复点击和关闭弹窗。
    var submitting by remember { mutableStateOf(false) }
    // The first desk is preselected, so with a non-empty list the move button is usable at once.
    // With an empty list this is null and move stays disabled. remember has no key, so the stored
    // id survives later changes to desks.
    var selectedDeskId by remember { mutableStateOf(desks.firstOrNull()?.deskId) }
    // Selection is resolved by id on each recomposition. If the stored id is no longer in desks,
    // selected becomes null, no row is highlighted and move is disabled.
    val selected = desks.firstOrNull { it.deskId == selectedDeskId }
    // The same guarded lambda backs the outer dialog, back press, close button and cancel, so none
    // of them can close the dialog mid-submit. It reads submitting when it is called, so keying
    // remember only on onDismiss is enough.
    val dismissDialog: () -> Unit = remember(onDismiss) { { if (!submitting) onDismiss() } }

    AutoSizeDialog(dismissDialog) {
        BaseDialog(
            dismissDialog,
            config = BaseDialogConfig(
                dismissOnBackPress = true,
                scrimColor = Color(0xB3121119),
                widthDp = 680f,
                heightDp = 620f,
                cornerRadiusDp = 18f,
                background = DialogBackground.ColorBackground(Color.White)
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 34.sdp, vertical = 28.sdp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.pos_select_target_table),
                        color = Color(0xFF19191C),
                        fontSize = 30.ssp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    CoreDialogCloseButton(
                        onClick = dismissDialog,
                        enabled = !submitting,
                        modifier = Modifier.offset(x = 26.sdp, y = (-20).sdp)
                    )
                }
                Spacer(modifier = Modifier.height(22.sdp))
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.sdp)
                ) {
                    // deskId values must be unique, since LazyColumn rejects duplicate keys.
                    // Keying by id keeps each row's identity when the list reorders.
                    items(desks, key = { desk -> desk.deskId }) { desk ->
                        MoveDeskTargetRow(
                            state = desk,
                            selected = selected?.deskId == desk.deskId,
                            enabled = !submitting,
                            onClick = { selectedDeskId = desk.deskId }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(22.sdp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(18.sdp),
                    verticalAlignment = Alignment.Top
                ) {
                    MoveDeskActionButton(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                        primary = false,
                        modifier = Modifier.weight(1f),
                        enabled = !submitting,
                        onClick = dismissDialog
                    )
                    MoveDeskActionButton(
                        text = stringResource(
                            if (submitting) {
                                com.selvero.xyxpos.core.R.string.core_common_processing
                            } else {
                                R.string.pos_move
                            }
                        ),
                        primary = true,
                        modifier = Modifier.weight(1f),
                        enabled = selected != null && !submitting,
                        onClick = {
                            if (!submitting && selected != null) {
                                // Set before launching so the UI locks at once and the guard above
                                // rejects any repeat click.
                                submitting = true
                                coroutineScope.launchIsolated {
                                    try {
                                        // The action context joins the caller's submissionContext
                                        // with the target deskId. getOrDefault(false) makes a
                                        // failed result count as not moved, so the dialog stays
                                        // open.
                                        val moved = orderActionWithNotice(
                                            context = context,
                                            actionContext = "\u6362\u684c $submissionContext targetDeskId=${selected.deskId}",
                                            failureMessage = com.selvero.xyxpos.core.R.string.core_move_failed
                                        ) {
                                            // selected is the value captured when move was
                                            // pressed, so onConfirm gets the desk that was
                                            // highlighted at that moment, even if state changes
                                            // later.
                                            onConfirm(selected)
                                        }.getOrDefault(false)
                                        // 换桌成功后关闭弹窗。
                                        if (moved) {
                                            // Calls onDismiss directly rather than dismissDialog,
                                            // because submitting is still true here and the
                                            // guarded lambda would swallow the call.
                                            onDismiss()
                                        }
                                    } finally {
                                        // Placed in finally so the dialog unlocks after a false
                                        // result, a failure or a cancellation. The user can then
                                        // pick again or close.
                                        submitting = false
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * 换桌列表行，展示桌名、区域和选中态。
 */
@Composable
private fun MoveDeskTargetRow(
    state: OrderMoveDeskUiState,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // A selected row gets the tinted fill and the highlighted border. The semantics flag exposes
    // the same selected state to accessibility services. The click is disabled while a move is
    // submitting.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(74.sdp)
            .semantics { this.selected = selected }
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(14.sdp),
        color = if (selected) Color(0xFFFFF5EE) else Color.White,
        border = BorderStroke(1.sdp, if (selected) Color(0xFFFF690A) else Color(0xFFE5E7EB))
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 22.sdp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = state.name,
                color = Color(0xFF19191C),
                fontSize = 24.ssp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.width(14.sdp))
            // A blank area name, including one of only whitespace, falls back to the unpartitioned
            // label. In the preview, desk "03" has area "" and shows that label.
            val areaText = state.areaName.ifBlank {
                stringResource(R.string.pos_unpartitioned)
            }
            Text(
                text = areaText,
                color = Color(0xFF6B7280),
                fontSize = 20.ssp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.weight(1f))
            // Only the selected row shows the selected marker. It sits at the far right because
            // the weighted spacer before it takes the free width.
            if (selected) {
                Text(
                    text = stringResource(R.string.pos_selected),
                    color = Color(0xFFFF690A),
                    fontSize = 20.ssp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * 换桌底部按钮，按主次和可用状态切换配色。
 */
@Composable
private fun MoveDeskActionButton(
    text: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val height = 72.sdp
    val shape = RoundedCornerShape(36.sdp)
    // Branch order matters here: disabled is checked first, so a disabled move button shows the
    // grey fill instead of the primary fill.
    val background = when {
        !enabled -> Color(0xFFE5E7EB)
        primary -> Color(0xFFFF690A)
        else -> Color.White
    }
    // The text color follows the same order as the background, so disabled text is grey on both
    // the primary and secondary button.
    val contentColor = when {
        !enabled -> Color(0xFF9CA3AF)
        primary -> Color.White
        else -> Color(0xFF364153)
    }
    // heightIn sets only a minimum, so the button can grow past 72 sdp when its text needs more
    // room. Only the secondary button gets a border.
    Surface(
        modifier = modifier
            .heightIn(min = height)
            .clickable(enabled = enabled, onClick = onClick),
        shape = shape,
        color = background,
        border = if (primary) null else BorderStroke(1.sdp, Color(0xFFD1D5DC))
    ) {
        Box(contentAlignment = Alignment.Center) {
            CoreActionButtonText(
                text = text,
                modifier = Modifier.padding(horizontal = 10.sdp, vertical = 12.sdp),
                color = contentColor,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Previews three desks, with the first preselected and a confirm that returns true at once.
 * Pressing move therefore calls the empty onDismiss.
 */
@Preview
@Composable
private fun OrderMoveDeskDialogPreview() {
    OrderSystemTheme {
        OrderMoveDeskDialog(
            desks = listOf(
                OrderMoveDeskUiState(1L, "01", "大堂"),
                OrderMoveDeskUiState(2L, "02", "包房"),
                OrderMoveDeskUiState(3L, "03", "")
            ),
            onDismiss = {},
            onConfirm = { true }
        )
    }
}
